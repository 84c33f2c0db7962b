package com.talnodex.userdefined.mime;

import java.io.Serializable;

/**
 * One month of the user's integral ranking: the month, its integral sum, the rank (-1: none) and
 * whether its certificate was received.
 */
public class IntegralCarrier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String month;
	private final int rankSum;
	private final int rank;
	private final int receiveStatus;

	public IntegralCarrier(String month, int rankSum, int rank, int receiveStatus) {
		this.month = month;
		this.rankSum = rankSum;
		this.rank = rank;
		this.receiveStatus = receiveStatus;
	}

	public String getMonth() {
		return month;
	}

	public int getRankSum() {
		return rankSum;
	}

	public int getRank() {
		return rank;
	}

	public int getReceiveStatus() {
		return receiveStatus;
	}
}
