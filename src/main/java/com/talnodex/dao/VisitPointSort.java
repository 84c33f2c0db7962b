package com.talnodex.dao;

/**
 * Ranking of the enterprise in the visit summary: the same figures as the gray-point ranking.
 */
public class VisitPointSort extends GrayPointSort {
}
