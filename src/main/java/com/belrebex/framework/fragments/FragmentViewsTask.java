// Runs a fragment's view step on the UI thread, chosen by (target, selector): 7 binds a FeralOverlay
// to its (new) activity again by building its views, 9 marks the selected entry of a
// SettingsTabsFragment in its list.
package com.belrebex.framework.fragments;

import android.widget.ListView;

import java.util.Map;

public final class FragmentViewsTask implements Runnable
{
    public final Object target;
    public final int selector;

    public FragmentViewsTask(Object target, int selector)
    {
        this.target = target;
        this.selector = selector;
    }

    @Override
    public final void run()
    {
        // Any selector other than 7 takes the list branch below, so the target must then be a
        // SettingsTabsFragment or the cast fails.
        if (selector == 7)
        {
            FeralOverlay overlay = (FeralOverlay) target;
            // Building is skipped once initialized is set, so a second run does not build the
            // views again.
            if (!overlay.initialized)
            {
                overlay.initialize();
            }
            return;
        }
        SettingsTabsFragment fragment = (SettingsTabsFragment) target;
        ListView listView = fragment.listView;
        // If the list does not exist yet, nothing is marked.
        if (listView != null)
        {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            for (int i = 0; i < listView.getCount(); i++)
            {
                Object item = listView.getItemAtPosition(i);
                // Only Map rows whose ENTRY_ID equals selectedIndex as an Integer match, and the
                // first match wins. For example, selectedIndex 3 checks the first row whose map
                // holds ENTRY_ID 3.
                if (item instanceof Map && Integer.valueOf(fragment.selectedIndex).equals(((Map) item).get("ENTRY_ID")))
                {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }
    }
}
