/*
 * Static factories build a dialog through create, fill in its texts, buttons and progress fields,
 * then present it on the activity's fragment manager. Button state lives in buttonConfigs from
 * CommonDialogBase, indexed by position minus one, and the update methods can change texts,
 * buttons and progress while the dialog is shown. onCreateView assembles the components and the
 * progress bar into contentLayout and hands it to the base class as the custom view before the
 * base view is built. Every ending goes through finish, which collects component values before
 * dismissing, so edit fields are read while their views still exist.
 */
package com.belrebex.framework.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;

/**
 * The framework's common dialog: texts, up to three buttons, optional components (native alerts)
 * and an optional progress bar. Ending it, by a button, a row tap or cancel, tells the listener
 * the button position, its result and the values of the components.
 */
public class FeralCommonDialog extends CommonDialogBase
{
    /**
     * Steps of the progress bar; progress is a fraction from 0 to 1.
     */
    private static final int PROGRESS_STEPS = 1000;

    public DialogListener listener;
    /**
     * Built by the caller; null entries are skipped both when building views and when reading
     * values.
     */
    public Component[] components;
    /**
     * True once the dialog shows a progress bar: progress dialogs, and alerts given progress.
     */
    public boolean hasProgress;
    /**
     * Negative progress shows an indeterminate bar.
     */
    public float progress = -1.0f;
    public ProgressBar progressBar;
    public LinearLayout contentLayout;

    // Alert dialogs: three texts, buttons with their result codes and components.

    public static FeralCommonDialog show(int dialogId, FeralGameActivity activity, DialogListener listener, String title, String message, String explanation, String[] buttonLabels, int[] buttonResults, Component[] components)
    {
        FeralCommonDialog dialog = create(dialogId, listener, title, message, explanation);
        dialog.components = components;
        if (buttonLabels != null)
        {
            // Labels beyond the available button slots are ignored.
            for (int i = 0; i < buttonLabels.length && i < dialog.buttonConfigs.length; i++)
            {
                // A missing result falls back to the position: labels {"OK","Cancel"} with null
                // results give results 1 and 2.
                int result = (buttonResults != null && i < buttonResults.length) ? buttonResults[i] : i + 1;
                dialog.setButton(i + 1, 0, result, buttonLabels[i]);
            }
        }
        dialog.present(activity);
        return dialog;
    }

    public static FeralCommonDialog showDialog(int dialogId, FeralGameActivity activity, DialogListener listener, String title, String message, String explanation, String[] buttonLabels, int[] buttonResults, Component[] components)
    {
        return show(dialogId, activity, listener, title, message, explanation, buttonLabels, buttonResults, components);
    }

    public static FeralCommonDialog showChoiceDialog(int dialogId, FeralGameActivity activity, DialogListener listener, String title, String message, String explanation, String[] buttonLabels, int[] buttonResults, Component[] components)
    {
        return show(dialogId, activity, listener, title, message, explanation, buttonLabels, buttonResults, components);
    }

    // Confirm dialogs: title, message and one or two buttons whose results are 1 and 2.

    public static FeralCommonDialog showConfirmDialog(FeralGameActivity activity, DialogListener listener, String title, String message, String button1, String button2)
    {
        // Id 0 keeps the dialog's own generated id, and no explanation or components are shown.
        return show(0, activity, listener, title, message, null, new String[]{button1, button2}, new int[]{1, 2}, null);
    }

    public static FeralCommonDialog showDialog(FeralGameActivity activity, DialogListener listener, String title, String message, String button1, String button2)
    {
        return showConfirmDialog(activity, listener, title, message, button1, button2);
    }

    public static FeralCommonDialog showChoiceDialog(FeralGameActivity activity, DialogListener listener, String title, String message, String button1, String button2)
    {
        return showConfirmDialog(activity, listener, title, message, button1, button2);
    }

    // Progress dialogs: a progress bar, an optional accept button and an optional reject button
    // with its own result code.

    public static FeralCommonDialog newInstance(int dialogId, FeralGameActivity activity, DialogListener listener, float progress, String title, String message, String acceptLabel, String rejectLabel, int rejectResult)
    {
        FeralCommonDialog dialog = create(dialogId, listener, title, message, null);
        dialog.hasProgress = true;
        dialog.progress = progress;
        // The accept button's result is always DialogInterface.BUTTON_POSITIVE; only the reject
        // result is chosen by the caller.
        dialog.setButton(BUTTON_POSITIVE, 0, DialogInterface.BUTTON_POSITIVE, acceptLabel);
        dialog.setButton(BUTTON_NEGATIVE, 0, rejectResult, rejectLabel);
        dialog.present(activity);
        return dialog;
    }

    public static FeralCommonDialog showProgressDialog(int dialogId, FeralGameActivity activity, DialogListener listener, float progress, String title, String message, String acceptLabel, String rejectLabel, int rejectResult)
    {
        return newInstance(dialogId, activity, listener, progress, title, message, acceptLabel, rejectLabel, rejectResult);
    }

    /**
     * A non-zero id becomes the dialog's id and its key in the registry; 0 keeps the dialog's own
     * unique id.
     */
    private static FeralCommonDialog create(int dialogId, DialogListener listener, String title, String message, String explanation)
    {
        FeralCommonDialog dialog = new FeralCommonDialog();
        if (dialogId != 0)
        {
            // The entry under the generated id is removed first, so the dialog is registered only
            // under the caller's id.
            instances.remove(dialog.dialogId);
            dialog.dialogId = dialogId;
            instances.put(dialogId, dialog);
        }
        dialog.listener = listener;
        dialog.title = title;
        dialog.message = message;
        dialog.explanation = explanation;
        return dialog;
    }

    /**
     * A dialog with buttons can be cancelled, which answers as its last button.
     */
    private void present(FeralGameActivity activity)
    {
        boolean hasButton = false;
        // Any non-null config counts, whatever its label.
        for (ButtonConfig config : buttonConfigs)
        {
            hasButton |= (config != null);
        }
        // A dialog without buttons cannot be cancelled, since onCancel would find no button and
        // never call finish.
        setCancelable(hasButton);
        show(activity.getFragmentManager(), "FeralCommonDialog");
    }

    /**
     * Null texts stay as they are. A non-zero resultCode becomes the result of the second button.
     */
    public final void updateProgress(String title, String message, float progress, int resultCode)
    {
        if (title != null)
        {
            this.title = title;
            if (titleView != null)
            {
                setTextOrHide(titleView, title);
            }
        }
        if (message != null)
        {
            this.message = message;
            if (messageView != null)
            {
                setTextOrHide(messageView, message);
            }
        }
        // Index 1 is the second button, the one that progress dialogs use for reject.
        if (resultCode != 0 && buttonConfigs[1] != null)
        {
            buttonConfigs[1].result = resultCode;
        }

        this.hasProgress = true;
        this.progress = progress;
        // A dialog whose customFrame exists but has no bar gets one now. Before that, hasProgress
        // alone makes onCreateView add the bar.
        if (customFrame != null && progressBar == null)
        {
            addProgressBar();
        }
        // applyProgress does nothing while there is no bar, so the stored progress is applied when
        // the bar is created.
        applyProgress();
        updateLayout();
    }

    /**
     * Null labels keep their buttons; texts stay. A non-zero rejectResult becomes the result of the
     * second button.
     */
    public final void updateStatus(String acceptLabel, String rejectLabel, float progress, int rejectResult)
    {
        if (acceptLabel != null)
        {
            setButton(BUTTON_POSITIVE, 0, DialogInterface.BUTTON_POSITIVE, acceptLabel);
        }
        // The reject label is only replaced on a dialog that already has a second button, and that
        // button keeps its current result. A new result, if any, is set by updateProgress below.
        if (rejectLabel != null && buttonConfigs[1] != null)
        {
            setButton(BUTTON_NEGATIVE, 0, buttonConfigs[1].result, rejectLabel);
        }
        updateProgress(null, null, progress, rejectResult);
    }

    /**
     * The colour is an ARGB value.
     */
    public final void applyLabelColor(TextView textView, long labelColor)
    {
        // The cast keeps the low 32 bits, so 0xFF00FF00L becomes the int 0xFF00FF00.
        textView.setTextColor((int) labelColor);
    }

    /**
     * Changes a component (by its index) once the dialog exists; the view follows when built.
     */
    public final void setComponentVisibility(int componentId, int visibility, boolean editable)
    {
        // Out-of-range ids and null slots are ignored without any error.
        if (components != null && componentId >= 0 && componentId < components.length && components[componentId] != null)
        {
            Component component = components[componentId];
            component.mVisibility = visibility;
            component.mIsEditable = editable;
            // Before the view is built, applyState does nothing; onCreateView applies the stored
            // state once it creates the view.
            component.applyState();
        }
    }

    /**
     * Each component's value, by index: text, typed text or the checked states.
     */
    public final Object[] getComponentValues()
    {
        if (components == null)
        {
            return new Object[0];
        }
        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; i++)
        {
            values[i] = (components[i] != null) ? components[i].getValue() : null;
        }
        return values;
    }

    /**
     * Closes the dialog, then reports the button position, its result and the component values.
     */
    @Override
    public void finish(int which, int result)
    {
        // Read before dismiss, so edit fields still have their views.
        Object[] args = getComponentValues();
        dismiss();
        if (listener != null)
        {
            // The listener runs after the dismiss call, so this dialog is already closing when it
            // is told.
            listener.onDialogComplete(this, which, result, args);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Searches from the last position down. With buttons at positions 1 and 2, a cancel
        // answers as (2, result of button 2); with no buttons, nothing is reported.
        for (int which = buttonConfigs.length; which > 0; which--)
        {
            ButtonConfig config = buttonConfigs[which - 1];
            if (config != null)
            {
                finish(which, config.result);
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // All components go into one vertical layout, which becomes the custom view.
        if (components != null && components.length > 0)
        {
            contentLayout = new LinearLayout(getActivity());
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            for (Component component : components)
            {
                if (component != null)
                {
                    View view = component.createView(inflater, this, contentLayout);
                    // The view is stored before applyState so the stored visibility and editable
                    // state reach it.
                    component.view = view;
                    contentLayout.addView(view);
                    component.applyState();
                }
            }
            setCustomView(contentLayout);
        }
        // The bar goes below any components, in the same layout.
        if (hasProgress)
        {
            addProgressBar();
        }
        // Built after setCustomView, so the custom view is already set when the base class builds
        // its view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void addProgressBar()
    {
        // Reuses the component layout when there is one; otherwise makes a layout just for the
        // bar.
        if (contentLayout == null)
        {
            contentLayout = new LinearLayout(getActivity());
            contentLayout.setOrientation(LinearLayout.VERTICAL);
        }
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        // 1000 steps turn the 0 to 1 fraction into an integer position.
        progressBar.setMax(PROGRESS_STEPS);
        contentLayout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        applyProgress();
        // Sets the custom view only when it is not already contentLayout, as it is after
        // components were added.
        if (customView != contentLayout)
        {
            setCustomView(contentLayout);
        }
    }

    private void applyProgress()
    {
        if (progressBar != null)
        {
            // Written as !(progress >= 0) so that NaN, like any negative value, gives an
            // indeterminate bar.
            boolean indeterminate = !(progress >= 0.0f);
            progressBar.setIndeterminate(indeterminate);
            if (!indeterminate)
            {
                // Values above 1 are capped: 0.25 gives 250 and 1.5 gives 1000.
                progressBar.setProgress(Math.round(Math.min(progress, 1.0f) * PROGRESS_STEPS));
            }
        }
    }

    /**
     * Content of a native alert, built by the native code. mVisibility (a View visibility) and
     * mIsEditable can be changed while the dialog is shown.
     */
    public static class Component
    {
        public int mVisibility = View.VISIBLE;
        public boolean mIsEditable = true;
        public View view;

        public View createView(LayoutInflater inflater, FeralCommonDialog dialog, ViewGroup parent)
        {
            // The base component shows an empty view, and getValue returns null for it.
            return new View(dialog.getActivity());
        }

        public Object getValue()
        {
            return null;
        }

        /**
         * Subclasses extend this with their own state and call it first.
         */
        public void applyState()
        {
            if (view != null)
            {
                view.setVisibility(mVisibility);
                view.setEnabled(mIsEditable);
            }
        }
    }

    /**
     * A line of text.
     */
    public static class ComponentText extends Component
    {
        public String mText;

        @Override
        public View createView(LayoutInflater inflater, FeralCommonDialog dialog, ViewGroup parent)
        {
            TextView textView = new TextView(dialog.getActivity());
            setTextOrHide(textView, mText);
            return textView;
        }

        @Override
        public Object getValue()
        {
            return mText;
        }
    }

    /**
     * An edit field; its value is the typed text. mMaxLength above 0 limits the length.
     */
    public static class ComponentTextInput extends Component
    {
        public String mText;
        public String mHint;
        public int mMaxLength;

        @Override
        public View createView(LayoutInflater inflater, FeralCommonDialog dialog, ViewGroup parent)
        {
            EditText editText = new EditText(dialog.getActivity());
            editText.setSingleLine(true);
            if (mMaxLength > 0)
            {
                // The length filter is only added for a positive limit.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
            }
            editText.setHint(mHint);
            editText.setText(mText);
            return editText;
        }

        @Override
        public Object getValue()
        {
            // Reads the live text while the view exists; after that, the last value read is
            // returned.
            if (view instanceof EditText)
            {
                mText = ((EditText) view).getText().toString();
            }
            return mText;
        }

        @Override
        public void applyState()
        {
            super.applyState();
            if (view != null)
            {
                // A non-editable field also cannot take focus, so it cannot be typed into.
                view.setFocusable(mIsEditable);
                view.setFocusableInTouchMode(mIsEditable);
            }
        }
    }

    /**
     * A list of switches (items with an ID), texts, or selectable texts when
     * mTableItemsAllowSelection is set; its value is mValues.
     */
    public static class ComponentCheckboxes extends Component
    {
        public String[] mLabels;
        public String[] mIDs;
        public boolean[] mValues;
        public boolean[] mIsDisabled;
        public long[] mLabelColors;
        public boolean mTableItemsAllowSelection;

        public void onCheckedChanged(int position, boolean checked)
        {
            // position indexes mValues directly, so mValues must be at least as long as the list
            // of rows.
            mValues[position] = checked;
        }

        @Override
        public View createView(LayoutInflater inflater, FeralCommonDialog dialog, ViewGroup parent)
        {
            // Rows are added directly: a list inside the dialog's scroll view would show one row.
            LinearLayout rows = new LinearLayout(dialog.getActivity());
            rows.setOrientation(LinearLayout.VERTICAL);
            CheckboxListAdapter adapter = new CheckboxListAdapter(inflater, this, dialog);
            adapter.changeListener = this;
            for (int i = 0; i < adapter.getCount(); i++)
            {
                // Each row is built once, with no view to recycle.
                rows.addView(adapter.getView(i, null, rows));
            }
            return rows;
        }

        @Override
        public Object getValue()
        {
            // Returns the live array, not a copy, so later changes to the rows alter what a caller
            // holds.
            return mValues;
        }

        @Override
        public void applyState()
        {
            super.applyState();
            if (view instanceof ViewGroup)
            {
                ViewGroup rows = (ViewGroup) view;
                for (int i = 0; i < rows.getChildCount(); i++)
                {
                    // A missing or short mIsDisabled array leaves those rows enabled; a disabled
                    // row stays off even when the component is editable.
                    boolean disabled = mIsDisabled != null && i < mIsDisabled.length && mIsDisabled[i];
                    rows.getChildAt(i).setEnabled(mIsEditable && !disabled);
                }
            }
        }
    }
}
