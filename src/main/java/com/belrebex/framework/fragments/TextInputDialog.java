/*
 * Single-line text entry dialog built on CommonDialogBase, with its own text box layout as the
 * custom view and Continue and Cancel buttons. The setters only store values; onCreateView wires
 * the edit field, and onStart applies the input type, filters and initial text. Every way of
 * closing (a button, Done on the keyboard, back or a tap outside) goes through finish, which saves
 * the text on success and reports to the activity before dismissing.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.LanguageInputFilter;
import com.belrebex.railroads_android.R;

import java.util.ArrayList;

public class TextInputDialog extends CommonDialogBase implements InputDialogHost, TextView.OnEditorActionListener {

	public boolean restrictInput;
	/**
	 * Notified by finish when it is not null; nothing in this class assigns it.
	 */
	public FeralGameActivity activity;
	public EditText editText;
	public int inputType;
	public String text;
	public int maxLength;
	public LocaleList imeLocales;
	/**
	 * Set by the first onStart; a later start (a return from another app) keeps the typed text.
	 */
	public boolean textApplied;

	public TextInputDialog() {
	}

	@Override
	public final void setImeLocales(LocaleList locales) {
		this.imeLocales = locales;
	}

	@Override
	public final void setRestrictInput(boolean restrict) {
		this.restrictInput = restrict;
	}

	@Override
	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public final void setInputType(int type) {
		this.inputType = type;
	}

	@Override
	public final void setText(String text) {
		this.text = text;
	}

	@Override
	public final void finish(int which, int result) {
		// Only DialogInterface.BUTTON_POSITIVE counts as success; the button number in which is
		// ignored.
		boolean success = result == DialogInterface.BUTTON_POSITIVE;

		if (success) {
			// The text is saved before the activity is notified, so getText returns the edited
			// value during completeTextInputOverlay. On failure the earlier text is kept.
			this.text = editText.getText().toString();
		}

		FeralGameActivity activity = this.activity;
		if (activity != null) {
			activity.completeTextInputOverlay(success);
		}

		this.dismiss();
	}

	/**
	 * Back, or a tap outside, ends the entry as the Cancel button does.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		finish(BUTTON_NEGATIVE, DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public final String getText() {
		return this.text;
	}

	@Override
	public final void updateLayout() {
		super.updateLayout();
		// In compact mode the message moves into the hint, matching the layout with less space.
		editText.setHint(this.compact ? this.message : null);
	}

	@NonNull
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		if (dialog.getWindow() != null) {
			// Keeps the keyboard visible without resizing the window; space is handled by the
			// compact mode in onLayoutChange.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		return dialog;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alert_textbox, container, false);
		// The frame does not exist yet, so this only stores the view for super.onCreateView to
		// attach.
		setCustomView(view);
		setButton(BUTTON_POSITIVE, R.string.GenericUI_Continue, DialogInterface.BUTTON_POSITIVE, null);
		setButton(BUTTON_NEGATIVE, R.string.GenericUI_Cancel, DialogInterface.BUTTON_NEGATIVE, null);
		view.findViewById(R.id.editTextLabel).setVisibility(View.GONE);
		// editText must be assigned before super.onCreateView, which calls updateLayout and
		// therefore this class's override that uses editText.
		editText = view.findViewById(R.id.editText);
		editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_ACTION_DONE);
		editText.setImeHintLocales(this.imeLocales);
		editText.setShowSoftInputOnFocus(true);
		editText.setOnEditorActionListener(this);

		// Returns the base dialog layout, with this text box inside it as the custom content.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean done = false;

		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// Done counts as success, as the Continue button does; returning true consumes the
			// action.
			finish(0, DialogInterface.BUTTON_POSITIVE);
			done = true;
		}

		return done;
	}

	@Override
	public final void onStart() {
		super.onStart();
		if (inputType != 0) {
			editText.setInputType(inputType);
		}

		// The filters are rebuilt on each start and replace any earlier ones; a maxLength of 0 or
		// less sets no limit.
		ArrayList<InputFilter> filters = new ArrayList<>();
		if (maxLength > 0) {
			InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
			filters.add(lengthFilter);
		}
		if (restrictInput) {
			filters.add(new LanguageInputFilter(inputType, imeLocales));
		}
		editText.setFilters(filters.toArray(new InputFilter[0]));
		if (!textApplied) {
			textApplied = true;
			// Shows the initial text with all of it selected, so typing replaces it.
			editText.setText(text);
			editText.requestFocus();
			editText.selectAll();
		}
	}
}
