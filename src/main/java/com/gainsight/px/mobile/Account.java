/*
 * A ValueMap subtype that adds nothing; all its behaviour comes from ValueMap.
 */
package com.gainsight.px.mobile;

public class Account extends ValueMap {
}
