package com.torrono.brainadventure.plugin;

/**
 * Domains of the game's own H5 pages: on these the overlay hands the back key to the page.
 * The page may set its test domain through Android.setUrlDomain.
 */
public class BaseConfig {
    public static String TESTDOMAIN = "test.h5.example";
    public static final String RELEASEDOMAIN = "h5.example";
}
