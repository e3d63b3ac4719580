/*
 * Builds random strings from 62 letters and digits using one shared java.util.Random, which is not
 * a cryptographic generator.
 */
package com.lanvelor.common.bgp2.utils;

import java.util.Random;

public class StringUtil {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    /**
     * Returns n random characters from [a-zA-Z0-9].
     */
    public static String getRandomString(int n) {
        // n of 0 returns "". A negative n throws NegativeArraySizeException from the StringBuilder
        // constructor.
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
