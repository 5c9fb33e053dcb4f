/*
 * Holds five public constant int arrays for use elsewhere. Arrays stay writable even when final,
 * so callers must not change their entries.
 */
package com.belrebex.framework;

public abstract class StyleableAttributes
{
    public static final int[] attrsA = {2130969059};
    public static final int[] attrsB = {2130969070, 2130969071};
    public static final int[] attrsC = {16842964};
    public static final int[] attrsD = {2130969178};
    public static final int[] attrsE = {2130969051, 2130969052, 2130969053, 2130969177, 2130969179, 2130969180};
}
