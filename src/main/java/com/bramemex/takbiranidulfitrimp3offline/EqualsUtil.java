/*
 * Null-tolerant equality: two nulls are equal, null and non-null are not, otherwise equals
 * decides.
 */
package com.bramemex.takbiranidulfitrimp3offline;

/**
 * Null-safe equality for field-by-field comparisons.
 */
final class EqualsUtil {

    private EqualsUtil() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
