/*
 * Stand-in for JACOB's Variant (the COM bridge cannot run here): a plain holder of the value that
 * the device stand-ins in com.jacob.activeX hand back.
 */
package com.jacob.com;

public class Variant {

    private final Object value;

    public Variant(String value) {
        this.value = value;
    }

    public Variant(int value) {
        this.value = value;
    }

    public Variant(Object value) {
        this.value = value;
    }

    /**
     * An empty value reads as 0, a flag as 1 or 0, text as its number.
     */
    public int getInt() {
        // JACOB's getInt throws unless it holds an int.
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        return Integer.parseInt(value.toString().trim());
    }

    public String getString() {
        return value == null ? "" : value.toString();
    }
}
