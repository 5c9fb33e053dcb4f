/*
 * Text-entry dialog fragment configured through the InputDialogHost setters before it is shown.
 * onStart copies those settings into the EditText, so setter calls made later take effect only on
 * the next start. Edits flow through the TextWatcher methods: onTextChanged asks the listener for
 * a replacement and afterTextChanged applies it, while the replacing flag keeps the replacement's
 * own change from going back to the listener. Opening and dismissing are paired through
 * addDialogFocus(true) and addDialogFocus(false) on the activity that created the dialog.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.LanguageInputFilter;
import com.belrebex.railroads_android.R;

import java.util.ArrayList;

/**
 * Modal text entry: every change is sent to the listener (textInputUpdate), whose answer replaces
 * the text when it differs; Done (or Enter, unless ignoreKeyPress) submits and cancel, when
 * cancelAllowed, ends it without accepting (completeTextInput).
 */
public class ChoiceDialog extends BaseDialogFragment implements InputDialogHost, TextWatcher, TextView.OnEditorActionListener, View.OnKeyListener
{
    /**
     * Passed to setCancelable when the dialog is created, so it decides whether back or an outside
     * touch can cancel.
     */
    public boolean cancelAllowed;
    public boolean ignoreKeyPress;
    public TextInputListener listener;
    public EditText editText;
    public int inputType;
    public String text;
    public int maxLength;
    public boolean restrictInput;
    public LocaleList imeLocales;
    /**
     * The listener's replacement, applied once the change has been made.
     */
    private String replacement;
    /**
     * The activity that counted this dialog open; onDismiss can run after detaching.
     */
    private FeralGameActivity attachedActivity;
    /**
     * True only while afterTextChanged writes the replacement; it stops that change from reaching
     * the listener.
     */
    private boolean replacing;

    @Override
    public final void setImeLocales(LocaleList locales)
    {
        this.imeLocales = locales;
    }

    @Override
    public final void setRestrictInput(boolean restrict)
    {
        this.restrictInput = restrict;
    }

    @Override
    public final void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    @Override
    public final void setInputType(int type)
    {
        this.inputType = type;
    }

    @Override
    public final void setText(String text)
    {
        this.text = text;
    }

    @Override
    public final String getText()
    {
        // Refreshes the cached text from the view while the view exists, so text keeps the last
        // typed value after the view is gone.
        if (editText != null)
        {
            text = editText.getText().toString();
        }
        return text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity(), R.style.feralDialogTheme);
        // Forces the soft keyboard to show whenever the window exists.
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        setCancelable(cancelAllowed);
        attachedActivity = (FeralGameActivity) getActivity();
        // The host must be a FeralGameActivity or the cast throws; this call is balanced by
        // addDialogFocus(false) in onDismiss.
        attachedActivity.addDialogFocus(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.alert_textbox, container, false);
        view.findViewById(R.id.editTextLabel).setVisibility(View.GONE);
        editText = view.findViewById(R.id.editText);
        // Adds Done to the existing IME options so the keyboard's action key reaches
        // onEditorAction.
        editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_ACTION_DONE);
        editText.setImeHintLocales(imeLocales);
        editText.setOnEditorActionListener(this);
        editText.setOnKeyListener(this);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // An inputType of 0 keeps the type set by the layout.
        if (inputType != 0)
        {
            editText.setInputType(inputType);
        }
        ArrayList<InputFilter> filters = new ArrayList<>();
        // A maxLength of zero or less means no length limit.
        if (maxLength > 0)
        {
            filters.add(new InputFilter.LengthFilter(maxLength));
        }
        if (restrictInput)
        {
            filters.add(new LanguageInputFilter(inputType, imeLocales));
        }
        // Replaces any filters from the layout; with neither option set the array is empty and
        // input is unfiltered.
        editText.setFilters(filters.toArray(new InputFilter[0]));
        // The watcher is detached while the initial text is set, so loading it is not reported to
        // the listener. Removing it first also keeps a restart from adding it twice.
        editText.removeTextChangedListener(this);
        editText.setText(text);
        editText.addTextChangedListener(this);
        editText.requestFocus();
        // Selects the whole initial text, so the first keystroke replaces it.
        editText.selectAll();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if (!replacing && listener != null)
        {
            // Passes the full text plus the inserted slice. For example, typing "c" after "ab"
            // gives s "abc", slice "c", start 2, before 0, count 1.
            String answer = listener.textInputUpdate(s, s.subSequence(start, start + count), start, before, count);
            // Only an answer that differs from the current text is kept; a null or equal answer
            // leaves the edit as typed.
            replacement = (answer != null && !answer.contentEquals(s)) ? answer : null;
        }
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        if (replacement != null)
        {
            String answer = replacement;
            replacement = null;
            replacing = true;
            // Replacing the whole Editable fires the watcher again. The flag makes that pass skip
            // the listener, and because replacement is already null it is not applied twice.
            s.replace(0, s.length(), answer);
            replacing = false;
        }
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            submit(true);
            return true;
        }
        return false;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only key-up counts, so one Enter press submits once; the key-down is not consumed here
        // and goes on to the EditText.
        if (!ignoreKeyPress && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
        {
            submit(true);
            return true;
        }
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        if (listener != null)
        {
            // Cancel reports false without going through submit, so the text is not read back
            // first.
            listener.completeTextInput(false);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The null check and reset keep a second dismiss from releasing the dialog focus twice.
        if (attachedActivity != null)
        {
            attachedActivity.addDialogFocus(false);
            attachedActivity = null;
        }
    }

    /**
     * Ends the entry: the listener is told first, so it can still read the text.
     */
    private void submit(boolean accept)
    {
        // Caches the view's current text in text before the dialog is dismissed.
        getText();
        if (listener != null)
        {
            listener.completeTextInput(accept);
        }
        dismiss();
    }
}
