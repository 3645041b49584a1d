package com.jaltalor.utils;

import java.util.regex.Pattern;

public final class NetUtils {

    // Four dot-separated decimal numbers, each 0-255.
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");

    /**
     * True only for a dotted IPv4 address such as "192.168.1.20"; IPv6 addresses (with or
     * without a "%scope" suffix) and host names are rejected.
     */
    public static boolean isValidIpAddress(String ip) {
        return IPV4_PATTERN.matcher(ip).matches();
    }
}
