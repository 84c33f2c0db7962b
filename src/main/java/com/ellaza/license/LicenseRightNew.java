package com.ellaza.license;

/**
 * Holder that License's native library fills with the rights read from the licence file
 * (passed to nativeGetRightNew).
 */
public class LicenseRightNew {
}
