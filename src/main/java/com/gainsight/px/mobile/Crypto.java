package com.gainsight.px.mobile;

/**
 * The payload cipher. The one in use, a, keeps payloads as they are.
 */
public abstract class Crypto {

    public static class a extends Crypto {
    }
}
