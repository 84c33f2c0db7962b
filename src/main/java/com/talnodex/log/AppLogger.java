package com.talnodex.log;

/**
 * The same logger under the name some handlers use.
 */
public class AppLogger extends Logger {
}
