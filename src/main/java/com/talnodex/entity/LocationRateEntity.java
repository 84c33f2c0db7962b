package com.talnodex.entity;

/**
 * Location rate row of one employee, as the location report's rate service sends it.
 */
public class LocationRateEntity extends LocationPoint {




}
