/*
 * Constants shared across the package: library version, a signing key part and log tag.
 */
package com.velteno.crystal;

public class Common {
    public static final String KCrystalVersion = "2.3";
    public static final String KSecretKey1 = "YOUR_SECRET_KEY_1";
    public static final String KLogTag = "Crystal";
}
