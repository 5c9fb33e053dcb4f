/*
 * Plain mutable holder; dialogs keep these in buttonConfigs, indexed by button position minus one.
 */
package com.belrebex.framework.fragments;

/**
 * One dialog button: label (or labelRes when label is null), result code and enabled state.
 */
public final class ButtonConfig
{
    public String label;
    public int labelRes;
    public int result;
    public boolean enabled;
}
