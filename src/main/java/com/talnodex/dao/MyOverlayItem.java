/*
 * Declares a deprecated class with no fields or methods of its own.
 */
package com.talnodex.dao;

@Deprecated
public class MyOverlayItem {
}
