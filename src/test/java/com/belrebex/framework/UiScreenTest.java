/*
 * Checks the activity's on-screen fragments: the splash, the sliding overlay with its options
 * menu, the mouse cursor overlay and the notch calibration screen. Each test gets a freshly built
 * activity after QueuedDialogFragment's static queue state is reset. idle runs the tasks now due
 * on the main looper. settle also moves the clock 500 ms so timed animations finish. calls picks
 * named native calls out of EngineLog after a mark, so expected call order is compared as one
 * string.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.MouseCaptureFragment;
import com.belrebex.framework.fragments.QueuedDialogFragment;
import com.belrebex.framework.fragments.SettingsTabsFragment;
import com.belrebex.railroads_android.MainActivity;
import com.belrebex.railroads_android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Screens (issue 5): splash, overlay with the options menu, mouse cursor, notch calibration. */
@RunWith(RobolectricTestRunner.class)
public class UiScreenTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start()
    {
        // These statics are reset before each build so nothing an earlier test left can leak in.
        // The splash test depends on canShowDialogs starting false.
        QueuedDialogFragment.canShowDialogs = false;
        QueuedDialogFragment.pendingDialogs.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settle()
    {
        // Runs every main-looper task due within the next 500 ms, long enough for the overlay's
        // open and close animations in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The engine calls of FeralGameActivity's native methods named so, since the mark. */
    private static String calls(int mark, String... methods)
    {
        // The outer loop follows the log, so the result keeps call order. For example,
        // "FeralGameActivity.nativeOverlayUpdated(1)" with method "nativeOverlayUpdated" becomes
        // "nativeOverlayUpdated(1)". Matching up to the "(" stops one name from matching another
        // that merely starts with it.
        List<String> calls = new ArrayList<>();
        for (String call : EngineLog.since(mark))
            for (String method : methods)
                if (call.startsWith("FeralGameActivity." + method + "("))
                    calls.add(call.substring("FeralGameActivity.".length()));
        return calls.toString();
    }

    @Test
    public void splashShowsOnAttachAndHides()
    {
        Fragment splash = activity.getFragmentManager().findFragmentByTag("Loading");
        assertSame(activity.loadingScreen, splash);
        assertTrue(splash.isAdded());
        // canShowDialogs was reset to false before the build, so true here means showing the
        // splash turned it on.
        assertTrue("dialogs may show once the splash is up", QueuedDialogFragment.canShowDialogs);
        activity.hideLoadingScreen();
        idle();
        assertNull(activity.loadingScreen);
        assertFalse(splash.isAdded());
    }

    @Test
    public void overlayOpensTheOptionsMenuAndCloses()
    {
        FeralOverlay overlay = activity.getFeralOverlay();
        // Repeated calls return the same overlay and options menu instead of building new ones.
        assertSame(overlay, activity.getFeralOverlay());
        SettingsTabsFragment options = activity.getOptionsMenu();
        assertSame("one registered options menu", options, activity.getOptionsMenu());
        assertSame(options, overlay.getActiveSection());
        options.addEntry(10, R.string.GenericUI_MenuTitleGeneral, "general");
        options.addEntry(11, R.string.GenericUI_MenuTitleOptions, "options");
        int mark = EngineLog.mark();

        overlay.animateOpen(true);
        settle();
        assertTrue(overlay.isOverlayOpened());
        // A translation of 0 means the panel has slid fully into place.
        assertEquals(0.0f, overlay.contentView.getTranslationX(), 0.01f);
        assertTrue(options.isAdded());
        assertEquals(1, options.listView.getExpandableListAdapter().getGroupCount());
        assertEquals(2, options.listView.getExpandableListAdapter().getChildrenCount(0));
        // Position 0 is the group header, so the "general" entry is index 1 and the "options"
        // entry is index 2. Message 200 with "options" moves the selection to 2, the entry added
        // with screen 11.
        assertEquals("the header selects its first entry", 1, options.selectedIndex);
        options.handleMessage(200, "options");
        settle();
        assertEquals(2, options.selectedIndex);
        assertEquals(11, options.entries.get(2).screen.screenGroupId);

        activity.showAlertDialog("A", "B", null, new String[]{"OK"}, new int[]{1}, null, 0);
        settle();
        assertFalse("an alert closes the overlay first", overlay.isOverlayOpened());
        assertEquals(View.INVISIBLE, overlay.rootView.getVisibility());
        // The engine hears the overlay open (1) and then close (0), with the close caused by the
        // alert.
        assertEquals("[nativeOverlayUpdated(1), nativeOverlayUpdated(0)]", calls(mark, "nativeOverlayUpdated"));

        activity.onStop();
        // Stopping tears the overlay down: it is no longer initialized and its root view is
        // dropped.
        assertFalse(overlay.initialized);
        assertNull(overlay.rootView);
    }

    @Test
    public void resumeAfterAStopShowsTheOverlayOnceAndLeavesAClosedOneShut()
    {
        FeralOverlay overlay = activity.getFeralOverlay();
        SettingsTabsFragment options = activity.getOptionsMenu();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Counted before the restart, so the checks below measure only the panel the overlay adds
        // back.
        int views = content.getChildCount();
        controller.pause().stop().restart().start().resume();
        activity.getFeralOverlay();
        settle();
        assertTrue("the panel is built again and shown", overlay.isOverlayOpened());
        assertTrue(options.isAdded());
        // Exactly one panel was added back, not a second copy beside the first.
        assertEquals("one panel", views + 1, content.getChildCount());

        overlay.animateOpen(false);
        settle();
        // A closed overlay stays closed and hidden across a resume, and no extra view appears.
        controller.pause().resume();
        settle();
        assertFalse(overlay.isOverlayOpened());
        assertEquals(View.INVISIBLE, overlay.rootView.getVisibility());
        assertEquals(views + 1, content.getChildCount());
    }

    @Test
    public void mouseCursorShowsWhileAMouseIsConnected()
    {
        activity.setCursorIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0, 0, 8, 8);
        idle();
        // A cursor icon set while no mouse is connected is kept, but no overlay is shown.
        assertNull("no mouse, no cursor overlay", activity.mouseOverlay);

        int mark = EngineLog.mark();
        // The detector's device list is kept in step with each connect and disconnect call; 99 is
        // just some device id.
        activity.inputDeviceDetector.mouseDevices.add(99);
        activity.mouseConnected();
        idle();
        assertNotNull("a connected mouse shows the cursor set before", activity.mouseOverlay);
        activity.setCursorIconScale(2.0f);
        Bitmap cursor = activity.createCursor(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 4, 4);
        // With scale 2.0, the 4 by 4 source comes out 8 pixels wide.
        assertEquals(8, cursor.getWidth());
        activity.setCursorIcon(cursor, 0, 0, 8, 8);
        idle();
        MouseCaptureFragment host = activity.mouseOverlay;
        assertSame(host, activity.getFragmentManager().findFragmentByTag("MouseOverlay"));
        assertSame(cursor, host.captureView.cursorBitmap);
        activity.updateCursorIconLocation(5.0f, 6.0f);
        idle();
        assertEquals(5.0f, host.captureView.cursorX, 0.0f);
        // The location 5, 6 sets cursorX to 5 and moves the cursor rectangle's top to 6, keeping
        // its 8-pixel width.
        assertEquals(6, host.captureView.cursorRect.top);
        assertEquals(8, host.captureView.cursorRect.width());
        activity.setCursorClamp(true);
        idle();
        assertTrue(host.captureView.confineCursor);

        activity.inputDeviceDetector.mouseDevices.clear();
        activity.mouseDisconnected();
        idle();
        assertNull(activity.mouseOverlay);
        assertFalse(host.isAdded());
        assertEquals("[nativeOnMouseConnected(), nativeOnMouseDisconnected()]", calls(mark, "nativeOnMouseConnected", "nativeOnMouseDisconnected"));
    }

    @Test
    public void notchCalibrationSetsTheSizeAndConfirms()
    {
        activity.onRequestNotchCalibration();
        idle();
        // The tag is looked up exactly as the activity registers it. The seek bar is child 0 and
        // the confirm button child 1.
        Fragment screen = activity.getFragmentManager().findFragmentByTag("NotchCallibration");
        assertTrue(screen.isAdded());
        ViewGroup layout = (ViewGroup) screen.getView();
        SeekBar size = (SeekBar) layout.getChildAt(0);
        assertTrue(size.getMax() > 0);
        int mark = EngineLog.mark();
        size.setProgress(12);
        layout.getChildAt(1).performClick();
        idle();
        assertFalse(screen.isAdded());
        // Confirming sends the chosen size 12 first, then starts calibration with null, and
        // removes the screen.
        assertEquals("[nativeSetNotchSizeOverride(12), nativePerformNotchCalibration(null)]",
                calls(mark, "nativeSetNotchSizeOverride", "nativePerformNotchCalibration"));

        activity.setRenderUnderNotch(false);
        idle();
        // 0 and 1 are the platform's default and short-edges display cutout modes.
        assertEquals(0, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        activity.setRenderUnderNotch(true);
        idle();
        assertEquals(1, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertNotNull(activity.getPrefs());
    }
}
