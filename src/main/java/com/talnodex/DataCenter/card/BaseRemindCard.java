package com.talnodex.DataCenter.card;

/** Base of the card builders. */
public abstract class BaseRemindCard {
}
