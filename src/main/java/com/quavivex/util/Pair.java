package com.quavivex.util;

/**
 * Very simple name/value Pair Class.
 * 
 */
public class Pair {
    /** Convenience public member for better code*/ 
    public String key;
    /** Convenience public member for better code*/
    public Object value;
    
    public Pair(String n, Object v) {
        key = n;
        value = v;
    }
    /**
     * Only the name is shown, so lists of pairs display by name.
     */
    public String toString() {
        return key;
    }
}
