/*
 * Holds two mutable public ints, set together by the constructor.
 */
package com.gartadex.app.djmix.vip.models;

public class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
