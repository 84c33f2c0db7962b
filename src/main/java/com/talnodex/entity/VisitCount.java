package com.talnodex.entity;

/**
 * The visit count of one organisation in the chosen period, as the visit report's count service
 * sends it.
 */
public class VisitCount implements java.io.Serializable {

	private String code;
	private String visitCount;
}
