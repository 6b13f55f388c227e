/*
 * Compares by equals, with two nulls equal and null against non-null unequal.
 */
package com.weldania.lgucirebonanofln;

/** Null-safe equality for the fields that playlists compare. */
final class EqualsHelper
{
    private EqualsHelper()
    {
    }

    static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
