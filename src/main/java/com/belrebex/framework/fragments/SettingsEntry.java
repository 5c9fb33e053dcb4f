/*
 * A plain mutable holder; every field starts at its default, so screen is null until it is
 * assigned.
 */
package com.belrebex.framework.fragments;

/**
 * One row of the options list: a header, or an entry with its screen group and key.
 */
public final class SettingsEntry
{
    public boolean header;
    public int titleRes;
    public int screenGroupId;
    public String key;
    public FeralSettingsScreen screen;
}
