/*
 * Builds a settings page: an empty vertical LinearLayout inside a ScrollView, tagged with
 * screenGroupId so that code holding the view can tell which group the page shows.
 */
package com.belrebex.framework.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The page of one settings screen group, shown in SettingsTabsFragment's settingsScreen container.
 * It gives a scrollable page tagged with its screen group.
 */
public class FeralSettingsScreen extends Fragment
{
    public int screenGroupId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        // This is read when the view is built, so screenGroupId must be set before that; a field
        // left unset tags the page with 0.
        page.setTag(screenGroupId);
        scrollView.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }
}
