/*
 * Drives the game's dialogs through MainActivity's own entry points under Robolectric, then checks
 * their views, the id registry of CommonDialogBase, the activity's dialogFocusCount and the native
 * calls in the engine log. Each case starts from a freshly set-up activity with the static dialog
 * queue emptied and held back. It idles the main looper so queued work runs, and notes base, the
 * count of dialogs open after start-up. Engine calls are read by taking an EngineLog mark before
 * an action and matching the lines logged since, whole or by method name, so calls made during
 * start-up never count.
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
import android.content.Intent;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.belrebex.framework.fragments.CheckboxListAdapter;
import com.belrebex.framework.fragments.ChoiceDialog;
import com.belrebex.framework.fragments.CommonDialogBase;
import com.belrebex.framework.fragments.DialogListener;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.QueuedDialogFragment;
import com.belrebex.framework.fragments.TextInputDialog;
import com.belrebex.railroads_android.MainActivity;
import com.belrebex.railroads_android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Dialogs (issue 5), shown through the started game's own calls. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest
{
    /** Records the answers of a dialog the test listens to. */
    static class Recorder implements DialogListener
    {
        /**
         * Each answer is kept as which/result, so a confirm answered by its first button reads
         * 1/1.
         */
        final List<String> answers = new ArrayList<>();

        @Override
        public boolean onDialogComplete(FeralCommonDialog dialog, int which, int result, Object[] args)
        {
            answers.add(which + "/" + result);
            return false;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** Dialogs open once started (the missing-data notice of a machine without data files). */
    private int base;

    @Before
    public void start()
    {
        // The queue and its gate are static and survive the previous case, so they are reset
        // before the activity is built.
        QueuedDialogFragment.canShowDialogs = false;
        QueuedDialogFragment.pendingDialogs.clear();
        // setup() takes the activity through creation to resumed, and the idle that follows lets
        // the start-up dialogs open before base is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        base = activity.dialogFocusCount;
    }

    private static void idle()
    {
        // Runs every task queued on the main looper. Dialog steps queued there do not happen until
        // a case calls this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Up to 300 rounds of idling plus a 10 ms sleep, about three seconds, for answers sent
        // from another thread. The final assertion names what was awaited.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
        {
            idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private FeralCommonDialog alert(int id)
    {
        // Null when nothing is registered under the id, which is how the cases see that a dialog
        // was dismissed.
        return (FeralCommonDialog) CommonDialogBase.getInstance(id);
    }

    /** Engine calls of FeralGameActivity since the mark. */
    private static boolean called(int mark, String call)
    {
        // contains matches a whole logged call with its arguments, so the same call with any other
        // argument does not count.
        return EngineLog.since(mark).contains("FeralGameActivity." + call);
    }

    private static void assertCalled(int mark, String call)
    {
        assertTrue(call + " in " + EngineLog.since(mark), called(mark, call));
    }

    private static List<String> calls(int mark, String method)
    {
        // Keeps only the argument part of each matching call;
        // FeralGameActivity.nativeOverlayUpdated(1) becomes (1).
        List<String> calls = new ArrayList<>();
        // The opening parenthesis in the prefix keeps nativeDialogComplete from also matching
        // nativeDialogCompleteCustom.
        for (String call : EngineLog.since(mark))
            if (call.startsWith("FeralGameActivity." + method + "("))
                calls.add(call.substring(call.indexOf('(')));
        return calls;
    }

    @Test
    public void alertShowsUpdatesAndReportsButtonAndComponents()
    {
        // Three components in order: a text; two checkboxes, of which only the first has an id and
        // a label colour; and a text field limited to three characters.
        FeralCommonDialog.ComponentText text = new FeralCommonDialog.ComponentText();
        text.mText = "Pick one";
        FeralCommonDialog.ComponentCheckboxes boxes = new FeralCommonDialog.ComponentCheckboxes();
        boxes.mLabels = new String[]{"Music", "Plain"};
        boxes.mIDs = new String[]{"music", null};
        boxes.mValues = new boolean[]{false, false};
        boxes.mLabelColors = new long[]{0xFFFF0000L};
        FeralCommonDialog.ComponentTextInput field = new FeralCommonDialog.ComponentTextInput();
        field.mMaxLength = 3;
        // Two buttons answering 7 and 8, and a timeout of 0.
        int id = activity.showAlertDialog("Title", "Body", "More", new String[]{"OK", "Back"}, new int[]{7, 8},
                new FeralCommonDialog.Component[]{text, boxes, field}, 0);
        idle();
        FeralCommonDialog dialog = alert(id);
        assertTrue("shown under the id it was given", dialog.isAdded());
        assertEquals(id, dialog.dialogId);
        assertEquals("Title", dialog.titleView.getText().toString());
        assertEquals("More", dialog.explanationView.getText().toString());
        assertEquals("OK", dialog.buttons[0].getText().toString());
        // Only two labels were given, so the third button slot is gone.
        assertEquals(View.GONE, dialog.buttons[2].getVisibility());
        // Showing one alert raises the focus count by one.
        assertEquals(base + 1, activity.dialogFocusCount);

        activity.setAlertMessage(id, "New title", null, null);
        activity.setAlertProgress(id, null, "New body", 0.5f, 0);
        activity.setAlertDialogButton(id, 1, false);
        activity.setAlertComponentVisibility(id, 0, View.GONE, false);
        idle();
        assertEquals("New title", dialog.titleView.getText().toString());
        assertEquals("New body", dialog.messageView.getText().toString());
        // A progress of 0.5 shows as 500, so the bar runs on a scale of 1000.
        assertEquals(500, dialog.progressBar.getProgress());
        // Index 1 in setAlertDialogButton is buttons[0], so that index counts from one.
        assertFalse(dialog.buttons[0].isEnabled());
        // Component 0 is the text component, the first in the array given.
        assertEquals(View.GONE, text.view.getVisibility());

        // The first row of the checkbox view is the Switch for Music, coloured from the only entry
        // of mLabelColors.
        Switch music = (Switch) ((android.view.ViewGroup) boxes.view).getChildAt(0);
        assertEquals(0xFFFF0000, music.getCurrentTextColor());
        music.setChecked(true);
        assertTrue("the switch writes the component's value", boxes.mValues[0]);
        ((EditText) field.view).setText("abcd");

        // The mark is taken after typing, so only the answer to the click is matched.
        int mark = EngineLog.mark();
        // buttons[1] is the second button, whose result in the array is 8.
        dialog.buttons[1].performClick();
        // The checkbox argument is logged in the array's own string form, so the expected line is
        // built from the same array.
        idle();
        // button 2 answers its cancel index; the typed text is cut to its length
        assertCalled(mark, "nativeDialogComplete(" + id + ", 2, 8, [\"Pick one\", \"" + boxes.mValues + "\", \"abc\"])");
        assertNull("dismissing unregisters the id", alert(id));
        // Closing returns the focus count to what start-up left.
        assertEquals(base, activity.dialogFocusCount);
    }

    @Test
    public void selectableRowAndCancelEndTheAlert()
    {
        FeralCommonDialog.ComponentCheckboxes table = new FeralCommonDialog.ComponentCheckboxes();
        table.mLabels = new String[]{"Easy", "Hard"};
        table.mIDs = new String[]{"easy", "hard"};
        table.mValues = new boolean[2];
        // With selection allowed, a tap on a row selects that row alone and ends the dialog.
        table.mTableItemsAllowSelection = true;
        int id = activity.showAlertDialog(null, "Level?", null, new String[]{"Back"}, new int[]{3},
                new FeralCommonDialog.Component[]{table}, 0);
        idle();
        int mark = EngineLog.mark();
        TextView hard = (TextView) ((android.view.ViewGroup) table.view).getChildAt(1);
        hard.performClick();
        idle();
        // Tapping Hard sets mValues[1] and leaves Easy unset.
        assertTrue(table.mValues[1]);
        assertFalse(table.mValues[0]);
        // a row tap finishes with (-1, 1)
        assertCalled(mark, "nativeDialogComplete(" + id + ", -1, 1, [\"" + table.mValues + "\"])");

        // A second alert, with two buttons and no components.
        int second = activity.showAlertDialog(null, "Quit?", null, new String[]{"Yes", "No"}, new int[]{1, 2}, null, 0);
        idle();
        // Cancelled through the platform dialog rather than through a button.
        alert(second).getDialog().cancel();
        idle();
        // cancel answers as the last button
        assertCalled(mark, "nativeDialogComplete(" + second + ", 2, 2, [])");
        // Both alerts are closed, so the count is back at base.
        assertEquals(base, activity.dialogFocusCount);
    }

    @Test
    public void hideAndTimedCloseReportTheResult() throws Exception
    {
        int id = activity.showAlertDialog("A", "B", null, new String[]{"OK"}, new int[]{1}, null, 0);
        idle();
        int mark = EngineLog.mark();
        // Hiding reports which 0 with the given result, 42, from another thread, so the case waits
        // for the log line.
        activity.hideAlertDialog(id, 42);
        await("reported from the executor", () -> called(mark, "nativeDialogComplete(" + id + ", 0, 42, [])"));
        assertNull(alert(id));
        // Hiding an id that is already closed must not fail.
        activity.hideAlertDialog(id, 1);
        idle();

        // A timeout of 1.5 seconds; advancing the main looper's clock by 1600 ms carries it past.
        int timed = activity.showAlertDialog("A", "B", null, new String[]{"OK"}, new int[]{1}, null, 1.5f);
        idle();
        assertNotNull(alert(timed));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull("closed after its delay", alert(timed));
        await("a timed close answers 0", () -> called(mark, "nativeDialogComplete(" + timed + ", 0, 0, [])"));
    }

    @Test
    public void recycledSwitchRowLeavesItsOldItem()
    {
        FeralCommonDialog.ComponentCheckboxes boxes = new FeralCommonDialog.ComponentCheckboxes();
        boxes.mLabels = new String[]{"Music", "Sound"};
        boxes.mIDs = new String[]{"music", "sound"};
        boxes.mValues = new boolean[]{true, false};
        // The adapter is given the component directly, with no dialog around it.
        CheckboxListAdapter adapter = new CheckboxListAdapter(activity.getLayoutInflater(), boxes, null);
        LinearLayout parent = new LinearLayout(activity);
        // Row 0 is built fresh and then passed back as the view to reuse for row 1, so the Switch
        // must show Sound's unchecked value.
        Switch row = (Switch) adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertFalse(row.isChecked());
        // Rebinding must not write Sound's false into Music: the values stay true and false.
        assertEquals("[true, false]", Arrays.toString(boxes.mValues));
    }

    @Test
    public void dialogsAskedBeforeTheSplashWaitInOrder()
    {
        // Dialogs are held back, so each one asked for goes into the pending queue instead of
        // showing.
        QueuedDialogFragment.canShowDialogs = false;
        Recorder recorder = new Recorder();
        FeralCommonDialog first = FeralCommonDialog.showConfirmDialog(activity, recorder, "1", "first", "OK", null);
        FeralCommonDialog dropped = FeralCommonDialog.showConfirmDialog(activity, recorder, "2", "dropped", "OK", null);
        FeralCommonDialog third = FeralCommonDialog.showConfirmDialog(activity, recorder, "3", "third", "OK", null);
        idle();
        assertFalse(first.isAdded());
        // Dismissing a dialog still in the queue takes it out, leaving two.
        dropped.dismiss();
        assertEquals(2, QueuedDialogFragment.pendingDialogs.size());

        // Action 12 opens the gate: the queue is emptied and the two dialogs left in it are shown.
        new GameActivityAction(activity, 12).run();
        idle();
        assertTrue(QueuedDialogFragment.pendingDialogs.isEmpty());
        assertTrue(first.isAdded());
        assertTrue(third.isAdded());
        assertFalse("a dismissed queued dialog never shows", dropped.isAdded());
        // Two dialogs open at once count twice.
        assertEquals(base + 2, activity.dialogFocusCount);
        first.buttons[0].performClick();
        third.buttons[0].performClick();
        idle();
        // Each confirm's first button answers which 1 with result 1.
        assertEquals("[1/1, 1/1]", recorder.answers.toString());
        assertEquals(base, activity.dialogFocusCount);
    }

    @Test
    public void progressDialogIsReusedAndCancelled()
    {
        // Indeterminate progress (-1), no first-button label, and a cancel label answering 5, so
        // the first button is hidden.
        int id = activity.showProgressDialog(-1.0f, "Saving", "Wait", null, "Cancel", 5);
        idle();
        FeralCommonDialog dialog = activity.progressDialog;
        assertEquals(id, dialog.dialogId);
        assertTrue(dialog.progressBar.isIndeterminate());
        assertEquals(View.GONE, dialog.buttons[0].getVisibility());

        // A second call while the dialog is open updates it and returns the same id; the null
        // title leaves Saving in place.
        assertEquals("one dialog while it is open", id, activity.showProgressDialog(0.25f, null, "Half", "Play now", null, 0));
        idle();
        assertSame(dialog, activity.progressDialog);
        assertEquals(250, dialog.progressBar.getProgress());
        assertEquals("Saving", dialog.titleView.getText().toString());
        assertTrue("no empty title bar", dialog.getDialog().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("Half", dialog.messageView.getText().toString());
        assertEquals("Play now", dialog.buttons[0].getText().toString());
        assertEquals("a button given later shows", View.VISIBLE, dialog.buttons[0].getVisibility());
        assertTrue(dialog.buttons[0].hasOnClickListeners());
        // With every text argument null, only the progress changes.
        activity.showProgressDialog(0.5f, null, null, null, null, 0);
        idle();
        assertEquals(500, dialog.progressBar.getProgress());
        assertEquals("no button text keeps the button", "Play now", dialog.buttons[0].getText().toString());
        // With a string resource and no label, setButton takes its text from the resource; slot 1
        // again maps to buttons[0].
        dialog.setButton(1, R.string.GenericUI_Continue, 1, null);
        assertEquals("a label id without a label", activity.getString(R.string.GenericUI_Continue), dialog.buttons[0].getText().toString());

        int mark = EngineLog.mark();
        // buttons[1] is the cancel button, answering which 2 with the result 5 given at first.
        dialog.buttons[1].performClick();
        idle();
        assertCalled(mark, "nativeDialogComplete(" + id + ", 2, 5, [])");
        // Hiding clears the activity's reference to the dialog.
        activity.hideProgressDialog();
        idle();
        assertNull(activity.progressDialog);
    }

    @Test
    public void customDialogOpensItsLayoutAndReports()
    {
        // A layout name that is not found gives 0 and opens nothing.
        assertEquals("unknown layout", 0, activity.showCustomDialog("no_such_layout", true, false));
        // The layout name also becomes the fragment's tag.
        int id = activity.showCustomDialog("fragment_feral_commondialog", true, false);
        assertTrue(id != 0);
        idle();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("fragment_feral_commondialog");
        assertTrue(fragment.isAdded());
        assertEquals(base + 1, activity.dialogFocusCount);
        int mark = EngineLog.mark();
        // The pressed button is found by its tag, and that tag is the text the engine then
        // receives.
        Button button = fragment.getView().findViewById(R.id.buttonsBar).findViewWithTag("2");
        button.performClick();
        idle();
        assertFalse(fragment.isAdded());
        assertCalled(mark, "nativeDialogCompleteCustom(" + id + ", \"2\")");
        assertEquals(base, activity.dialogFocusCount);
        // This dialog was opened without the ending flag, so the game keeps running.
        assertFalse(activity.isFinishing());

        // With the third argument true, closing this dialog finishes the activity.
        int ending = activity.showCustomDialog("alert_textbox", true, true);
        idle();
        ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("alert_textbox")).getDialog().cancel();
        idle();
        // Cancelled without a button, it answers an empty string.
        assertCalled(mark, "nativeDialogCompleteCustom(" + ending + ", \"\")");
        assertEquals(base, activity.dialogFocusCount);
        assertTrue("a dialog that ends the session finishes the game", activity.isFinishing());
    }

    @Test
    public void textInputTypesSubmitsAndFallsBackToDefaultLabel()
    {
        // Only English input is allowed, which is why the Cyrillic letter below is refused.
        activity.setTextInputLocales(new String[]{"en"});
        int mark = EngineLog.mark();
        // The starting text abc already shows as ABC, so the case rule applies to the text the
        // engine gives as well.
        activity.showTextInputDialog(false, 0, 4, true, "", "abc", 6);
        idle();
        TextInputDialog input = (TextInputDialog) activity.textInputFragment.dialog;
        assertEquals("empty text shows the default label", activity.getString(R.string.text_input_label), input.message);
        assertEquals("ABC", input.editText.getText().toString());
        // Traced: a, b, the Cyrillic letter, then cdefgh becomes AB_CDEFGH, with capitals and the
        // refused letter turned into an underscore. The 6-character limit then leaves AB_CDE.
        input.editText.setText("ab\u0416cdefgh");
        assertEquals("caps, cut to 6, Cyrillic refused for en", "AB_CDE", input.editText.getText().toString());
        // The first button submits: result 1 with the filtered text.
        input.buttons[0].performClick();
        idle();
        assertNull(activity.textInputFragment);
        assertEquals("a non-modal entry raises the overlay and lowers it when done", "[(1), (0)]", calls(mark, "nativeOverlayUpdated").toString());
        assertEquals("[(1, \"AB_CDE\")]", calls(mark, "nativeTextInputComplete").toString());

        activity.showTextInputDialog(false, 0, 0, false, "Name", "kept", 0);
        idle();
        TextInputDialog back = (TextInputDialog) activity.textInputFragment.dialog;
        back.editText.setText("typed");
        // Cancel reports 0 with the starting text, kept, not the text typed since.
        back.getDialog().cancel();
        idle();
        assertNull("back ends the entry as Cancel does", activity.textInputFragment);
        assertEquals("[(1, \"AB_CDE\"), (0, \"kept\")]", calls(mark, "nativeTextInputComplete").toString());

        // This call opens a ChoiceDialog, and it leaves the overlay untouched.
        activity.showTextInputDialog(true, 0, 2, false, "", "x", 0);
        idle();
        ChoiceDialog choice = (ChoiceDialog) activity.textInputFragment.dialog;
        mark = EngineLog.mark();
        // Typing replaces the starting x: one character replaced at position 0 by five added, as
        // the update line shows.
        choice.editText.setText("hello");
        // Done on the keyboard submits just as a button does.
        choice.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertNull(activity.textInputFragment);
        assertFalse(choice.isAdded());
        // text, new part, start, replaced and added lengths
        assertEquals("[(\"hello\", \"hello\", 0, 1, 5)]", calls(mark, "nativeTextInputUpdate").toString());
        assertEquals("[(1, \"hello\")]", calls(mark, "nativeTextInputComplete").toString());
        assertTrue("a modal entry leaves the overlay alone", calls(mark, "nativeOverlayUpdated").isEmpty());

        activity.showTextInputDialog(true, 0, 2, false, "", "y", 0);
        idle();
        // Hiding an open entry clears the fragment and returns the focus count to base.
        activity.hideTextInputDialog();
        idle();
        assertNull(activity.textInputFragment);
        assertEquals(base, activity.dialogFocusCount);
    }

    @Test
    public void languageFilterKeepsSpansOfALaterRange()
    {
        SpannableString source = new SpannableString("xxabc");
        source.setSpan(new StyleSpan(1), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Filters characters 2 to 5 of xxabc, that is abc, with capitals. The span over source
        // 3..5 moves back by the start offset 2, to 1..3 of the result.
        CharSequence out = new LanguageInputFilter(android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS).filter(source, 2, 5, new SpannableString(""), 0, 0);
        assertEquals("ABC", out.toString());
        Spanned spanned = (Spanned) out;
        StyleSpan span = spanned.getSpans(0, 3, StyleSpan.class)[0];
        assertEquals(1, spanned.getSpanStart(span));
        assertEquals(3, spanned.getSpanEnd(span));
        // A null result from an InputFilter means the text is accepted as it is: a Russian locale
        // takes the Cyrillic letter, and with no flags nothing else changes.
        assertNull("unchanged text is kept", new LanguageInputFilter(0, android.os.LocaleList.forLanguageTags("ru")).filter("\u0416a", 0, 2, new SpannableString(""), 0, 0));
    }

    @Test
    public void reviewPromptStoresTheAnswerAndOpensTheStore()
    {
        // The first request returns true and shows the prompt.
        assertTrue(activity.onRequestPlaystoreReview());
        idle();
        FeralCommonDialog prompt = (FeralCommonDialog) activity.getFragmentManager().findFragmentByTag("FeralCommonDialog");
        assertTrue(prompt.message.contains(activity.getGameName()));
        // The first button records HasReviewed and starts the store's page for this package.
        prompt.buttons[0].performClick();
        idle();
        assertTrue(activity.getPrefs().getBoolean("HasReviewed", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
        assertFalse("asked once", activity.onRequestPlaystoreReview());
    }

    @Test
    public void clearUserDataDeletesTheSaveFoldersOnContinue()
    {
        // Each of the three save folders gets a subfolder, so the deletion checked below must
        // reach nested content.
        File backup = new File(activity.getFilesDir(), "feral_backup");
        File drive = new File(activity.getFilesDir(), "feral_drive");
        File support = activity.getExternalFilesDir("feral_app_support");
        assertTrue(new File(backup, "a").mkdirs() && new File(drive, "b").mkdirs() && new File(support, "c").mkdirs());
        activity.startupComplete = false;
        // The request returns a non-zero id, which the answer to the engine later carries.
        int request = activity.requestClearUserDataFolder();
        assertTrue(request != 0);
        // Action 21 shows the confirmation for the pending request.
        new GameActivityAction(activity, 21).run();
        idle();
        FeralCommonDialog ask = (FeralCommonDialog) activity.getFragmentManager().findFragmentByTag("FeralCommonDialog");
        assertEquals(activity.getString(R.string.GenericUI_Cancel), ask.buttons[1].getText().toString());
        int mark = EngineLog.mark();
        // Continue, the first button, deletes all three folders, clears the pending id and answers
        // 1.
        ask.buttons[0].performClick();
        idle();
        assertFalse(backup.exists() || drive.exists() || support.exists());
        assertEquals(0, activity.clearUserDataRequestId);
        assertCalled(mark, "nativeDialogCompleteCustom(" + request + ", \"1\")");
    }

    @Test
    public void cancelledClearKeepsTheFolders()
    {
        File backup = new File(activity.getFilesDir(), "feral_backup");
        assertTrue(new File(backup, "a").mkdirs());
        activity.startupComplete = false;
        int request = activity.requestClearUserDataFolder();
        new GameActivityAction(activity, 21).run();
        idle();
        FeralCommonDialog ask = (FeralCommonDialog) activity.getFragmentManager().findFragmentByTag("FeralCommonDialog");
        int mark = EngineLog.mark();
        // Cancelling keeps the folders but still clears the pending id, and it answers 2.
        ask.getDialog().cancel();
        idle();
        assertTrue(backup.exists());
        assertEquals(0, activity.clearUserDataRequestId);
        assertCalled(mark, "nativeDialogCompleteCustom(" + request + ", \"2\")");
    }

    @Test
    public void driveAndSignInNoticesResumeStartup()
    {
        // signInResolved is cleared first, so each notice must set it again when answered.
        activity.signInResolved = false;
        new GameActivityAction(activity, 9).run();
        idle();
        FeralCommonDialog drive = (FeralCommonDialog) activity.getFragmentManager().findFragmentByTag("FeralCommonDialog");
        assertEquals(activity.getString(R.string.GenericUI_No), drive.buttons[1].getText().toString());
        // No stores UseDriveSaveSync as false; the read's default of true shows the value was
        // really written.
        drive.buttons[1].performClick();
        idle();
        assertFalse(activity.getPrefs().getBoolean("UseDriveSaveSync", true));
        assertTrue(activity.signInResolved);

        activity.signInResolved = false;
        // Action 11 shows a notice with only one button.
        new GameActivityAction(activity, 11).run();
        idle();
        FeralCommonDialog notice = (FeralCommonDialog) activity.getFragmentManager().findFragmentByTag("FeralCommonDialog");
        assertEquals(View.GONE, notice.buttons[1].getVisibility());
        notice.buttons[0].performClick();
        idle();
        assertTrue(activity.signInResolved);
        // After its only button, the notice is gone from the registry.
        assertNull(CommonDialogBase.getInstance(notice.dialogId));
    }

    @Test
    public void dataNoticesAnswer()
    {
        // DelayedAction 2 shows a notice naming the game.
        new DelayedAction(activity, 2, 0).run();
        idle();
        FeralCommonDialog notice = (FeralCommonDialog) activity.getFragmentManager().findFragmentByTag("FeralCommonDialog");
        assertTrue(notice.message.contains(activity.getGameName()));
        notice.buttons[0].performClick();
        idle();
        assertFalse("Continue only closes the notice", notice.isAdded());

        // DelayedAction 1 asks for access, and granting it records RequestedRead.
        new DelayedAction(activity, 1, 0).run();
        idle();
        FeralCommonDialog ask = (FeralCommonDialog) activity.getFragmentManager().findFragmentByTag("FeralCommonDialog");
        assertEquals(activity.getString(R.string.GenericUI_GrantAccess), ask.buttons[0].getText().toString());
        ask.buttons[0].performClick();
        idle();
        assertTrue(activity.getPrefs().getBoolean("RequestedRead", false));
    }

    @Test
    public void registryAndFocusRules()
    {
        // No dialog is registered under a made-up id.
        assertNull("unknown id", CommonDialogBase.getInstance(-12345));
        // Start-up dialogs are dismissed first, so the counts below start from zero.
        for (Fragment open : activity.getFragmentManager().getFragments())
            if (open instanceof FeralCommonDialog)
                ((FeralCommonDialog) open).dismiss();
        idle();
        base = activity.dialogFocusCount;
        assertEquals("the start-up dialogs closed", 0, base);
        int mark = EngineLog.mark();
        Recorder recorder = new Recorder();
        // Shown under the caller's id, 9001, while showConfirmDialog assigns an id of its own.
        FeralCommonDialog a = FeralCommonDialog.show(9001, activity, recorder, "a", null, null, new String[]{"OK"}, null, null);
        FeralCommonDialog b = FeralCommonDialog.showConfirmDialog(activity, recorder, "b", null, "OK", "No");
        idle();
        assertSame(a, CommonDialogBase.getInstance(9001));
        assertSame(b, CommonDialogBase.getInstance(b.dialogId));
        assertEquals(base + 2, activity.dialogFocusCount);
        a.dismiss();
        idle();
        assertNull(CommonDialogBase.getInstance(9001));
        assertSame(b, CommonDialogBase.getInstance(b.dialogId));
        assertEquals(base + 1, activity.dialogFocusCount);
        // The second button of a confirm answers which 2 with result 2.
        b.buttons[1].performClick();
        idle();
        assertEquals("button 2 of a confirm answers 2", "[2/2]", recorder.answers.toString());
        assertEquals(base, activity.dialogFocusCount);
        assertEquals("the engine hears only the first open and the last close", "[(1), (0)]", calls(mark, "nativeSetDialogsOpen").toString());

        // A dialog with indeterminate progress and no buttons.
        FeralCommonDialog silent = FeralCommonDialog.newInstance(0, activity, recorder, -1.0f, null, "busy", null, null, 0);
        idle();
        assertFalse("a dialog without buttons cannot be cancelled", silent.isCancelable());
        silent.dismiss();
        idle();
        assertEquals(base, activity.dialogFocusCount);
        // Dismissing it sends no answer, so the recorder still holds one.
        assertEquals(1, recorder.answers.size());

        int open = activity.showAlertDialog("A", "B", null, new String[]{"OK"}, new int[]{1}, null, 0);
        idle();
        // Recreating the activity closes the dialog along with the old activity.
        controller.recreate();
        idle();
        assertNull("a dialog closed with its activity leaves the registry", alert(open));
    }
}
