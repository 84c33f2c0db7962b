/*
 * Carries one public integer, refresh, which starts at zero.
 */
package com.talnodex.messages;

public class ImRefresh {
    public int refresh = 0;
}
