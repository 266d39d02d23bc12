package com.ralnotor.reader;

/**
 * Names shared by the whole reader.
 */
public class Defines {
    /** The settings section that holds the words of the user interface. */
    public static final String LANG = "lang";
}
