package com.quasavo.sacontacts.utils;

/**
 * A span of text given by its start and its length.
 */
public class Range {
    /**
     * The span starts at location and ends before location + length.
     */
    public int location;
    public int length;

    public Range(int location, int length) {
        this.location = location;
        this.length = length;
    }
}
