package com.renmelor.download;

public class Constants {
    /**
     * Default buffer size in bytes, 8192 = 8 KiB.
     */
    public final static int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Build metadata kept as strings, not parsed values.
     */
    public final static String ADC_BUILD_LOCAL = "false";
    public final static String ADC_BUILD_TIME = "04/25/2012 06:09 AM";
    public final static String ADC_BUILD_VERSION = "1.1.9";

    /**
     * Where the game's data package is downloaded from; the system property
     * "drawrace2.download.url" points a run elsewhere.
     */
    public static String downloadUrl() {
        return System.getProperty("drawrace2.download.url", "http://download.renmelor.example/drawrace2/data.zip");
    }
}
