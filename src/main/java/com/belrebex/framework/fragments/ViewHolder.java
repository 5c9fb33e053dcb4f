/*
 * A plain holder; position tells which adapter row the held views currently show.
 */
package com.belrebex.framework.fragments;

import android.widget.Switch;
import android.widget.TextView;

/**
 * Row views of a CheckboxListAdapter row and the position they show.
 */
public final class ViewHolder
{
    public TextView textView;
    public Switch switchView;
    public int position;
}
