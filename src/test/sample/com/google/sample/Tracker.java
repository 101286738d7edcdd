package com.google.sample;

/** Stands for a bundled library class. */
public class Tracker {
    /**
     * Its package matches the "com.google." library prefix, so this is not an entry point.
     */
    public static String tag(String event) {
        return "sample:" + event;
    }
}
