/*
 * A ValueMap that holds a screen's name and class under fixed keys, set in the constructor and
 * read back as strings; a null argument reads back as null.
 */
package com.gainsight.px.mobile;

/**
 * The screen a screen event names: "screenName" and "screenClass".
 */
public class ScreenEventData extends ValueMap {

    public ScreenEventData(String screenName, String screenClass) {
        putValue("screenName", screenName);
        putValue("screenClass", screenClass);
    }

    public String screenName() {
        return getString("screenName");
    }

    public String screenClass() {
        return getString("screenClass");
    }
}
