/*
 * Declares User as a ValueMap subtype that adds no fields or methods.
 */
package com.gainsight.px.mobile;

public class User extends ValueMap {
}
