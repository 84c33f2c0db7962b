package com.talnodex.DataCenter.DataModel;

/**
 * A work-circle event of a type that has no card of its own; it shows the base fields only.
 */
public class DefaultEventData extends WorkEventData {
}
