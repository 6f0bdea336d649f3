/*
 * An immutable name and value pair whose final public fields are read directly.
 */
package com.bosch.kitchenexperience.droid.utils;

/**
 * A name and its value, used for request headers and URL query parameters. The value may be null.
 */
public class NameValuePair {

    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
