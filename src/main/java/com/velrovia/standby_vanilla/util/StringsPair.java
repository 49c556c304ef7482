/*
 * Holds two values of independent types A and B in public final fields.
 */
package com.velrovia.standby_vanilla.util;

/**
 * An immutable pair of values.
 */
public class StringsPair<A, B> {
    public final A first;
    public final B second;

    public StringsPair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
