/*
 * Abstract cipher type; its one shown subtype, None, adds no behaviour.
 */
package com.gainsight.px.mobile;

/**
 * The payload cipher. The one in use, None, keeps payloads as they are.
 */
public abstract class Crypto {

    public static class None extends Crypto {
    }
}
