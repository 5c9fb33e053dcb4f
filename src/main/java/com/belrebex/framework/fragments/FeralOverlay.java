/*
 * Owns a full-screen overlay added over the activity's content, showing one section fragment at a
 * time inside a panel with a generated id. initialize builds the views once per activity and reads
 * the width only after layout; only then is initialized set, and an open requested earlier through
 * targetVisible is replayed. onStop tears the views down so that initialize can run again, while
 * sections and activeTab survive.
 */
package com.belrebex.framework.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrebex.framework.DeferredActionRunnable;
import com.belrebex.framework.FeralGameActivity;

import java.util.Map;
import java.util.TreeMap;

/**
 * A panel over the game that slides in from the left and holds numbered sections (1 is the
 * options menu). The panel is contentView; slideOffset is how far it slides, its width. The
 * listener is told when it opens (true) and once it has closed (false).
 */
public class FeralOverlay
{
    private static final int BACKGROUND_COLOR = 0xF0202020;

    public OverlayListener listener;
    /**
     * Set once the overlay's activity is finishing: it is not bound to a new activity.
     */
    public boolean dismissed;
    public FeralGameActivity activity;
    public final Map<Integer, ScreenFragment> sections = new TreeMap<>();
    public boolean initialized;
    public boolean closing;
    public boolean targetVisible;
    public View contentView;
    public float slideOffset;
    public int activeTab = 1;
    public FrameLayout rootView;
    public int containerId;

    private FeralGameActivity host()
    {
        // Falls back to the listener when it is the activity, and later calls reuse the cached
        // value.
        if (activity == null && listener instanceof FeralGameActivity)
        {
            activity = (FeralGameActivity) listener;
        }
        return activity;
    }

    public ScreenFragment getActiveSection()
    {
        return sections.get(activeTab);
    }

    public boolean isOverlayOpened()
    {
        return targetVisible;
    }

    /**
     * Slides the panel in (true) or out (false) on the UI thread.
     */
    public void animateOpen(boolean show)
    {
        host().runOnUiThread(new DeferredActionRunnable(2, this, show));
    }

    /**
     * Adds the panel to the activity (out of sight) with the active section; once laid out, it
     * slides in if it is meant to be visible.
     */
    public void initialize()
    {
        FeralGameActivity act = host();
        // Returns early when the views already exist, so repeated calls build nothing twice; the
        // views are rebuilt only after onStop sets rootView to null.
        if (act == null || rootView != null)
        {
            return;
        }
        rootView = new FrameLayout(act);
        FrameLayout panel = new FrameLayout(act);
        containerId = View.generateViewId();
        panel.setId(containerId);
        panel.setBackgroundColor(BACKGROUND_COLOR);
        // Clickable, so touches on the panel are consumed and do not reach the game below.
        panel.setClickable(true);
        rootView.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView = panel;
        // The root starts invisible; resetAnimation makes it visible.
        rootView.setVisibility(View.INVISIBLE);
        act.addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // showTab needs rootView to be set, which is why it runs after the views are built.
        showTab(activeTab);

        // The width is only known after layout, so the offset is read in a posted runnable.
        rootView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // onStop may have removed the views before this runs.
                if (rootView == null)
                {
                    return;
                }
                // For example, a root 1080 pixels wide gives slideOffset 1080, and the panel
                // starts at -1080, just off the left edge.
                slideOffset = rootView.getWidth();
                contentView.setTranslationX(-slideOffset);
                initialized = true;
                if (targetVisible)
                {
                    // Runs directly, because posted runnables already run on the UI thread.
                    new DeferredActionRunnable(2, FeralOverlay.this, true).run();
                }
            }
        });
    }

    /**
     * Puts the panel back at its start, out of sight, ready to slide in.
     */
    public void resetAnimation()
    {
        closing = false;
        contentView.setTranslationX(-slideOffset);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Makes section tab the active one and shows it in the panel.
     */
    public void showTab(int tab)
    {
        activeTab = tab;
        ScreenFragment section = sections.get(tab);
        // Without views, only activeTab changes; initialize shows that tab later.
        if (section != null && rootView != null)
        {
            section.overlay = this;
            // commitAllowingStateLoss lets the switch happen even after the activity has saved its
            // state.
            host().getFragmentManager().beginTransaction().replace(containerId, section).commitAllowingStateLoss();
        }
    }

    /**
     * The activity stops: an open panel closes at once and the views are removed, to be built
     * again when the overlay is bound to a started activity.
     */
    public void onStop()
    {
        // Captured before the flags are reset, to decide whether the listener is told about a
        // close.
        boolean wasOpen = targetVisible && initialized;
        if (contentView != null)
        {
            // Stops any slide animation in progress before the views are dropped.
            contentView.animate().cancel();
        }
        ScreenFragment section = getActiveSection();
        if (section != null && section.isAdded())
        {
            host().getFragmentManager().beginTransaction().remove(section).commitAllowingStateLoss();
        }
        if (rootView != null && rootView.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        rootView = null;
        contentView = null;
        initialized = false;
        closing = false;
        targetVisible = false;
        // When host() is null, dismissed becomes false.
        dismissed = host() != null && host().isFinishing();
        if (wasOpen && listener != null)
        {
            // Only reported when the panel was open and laid out.
            listener.notifyOverlayUpdated(false);
        }
    }
}
