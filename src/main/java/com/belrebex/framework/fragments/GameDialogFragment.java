/*
 * Shows a layout resource as a dialog for the game activity and reports how it ended.
 * onCreateDialog picks the full-screen or dialog theme and tells the activity that a dialog holds
 * focus. onCreateView inflates layoutId and walks its views so that every Button reports to this
 * fragment. A click and a cancel both go to completeCustomDialog with dialogId. onDismiss always
 * releases the focus again and, if finishOnDismiss is set, finishes the activity.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.railroads_android.R;

/**
 * Dialog showing the layout resource `layoutId`, chosen by name by the native code. A click on a
 * Button of the layout reports that button (its tag, else its id's name) with
 * completeCustomDialog and closes the dialog; a cancel reports an empty name.
 */
public class GameDialogFragment extends BaseDialogFragment implements View.OnClickListener
{
    public int layoutId;
    public FeralGameActivity activity;
    public int dialogId;
    public boolean cancelable;
    /**
     * The activity finishes when this dialog is dismissed.
     */
    public boolean finishOnDismiss;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // fullScreen is inherited. activity is used here without a null check, so it must be set
        // before the dialog is created.
        Dialog dialog = new Dialog(getActivity(), fullScreen ? R.style.feralAppTheme : R.style.feralDialogTheme);
        setCancelable(cancelable);
        activity.addDialogFocus(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(layoutId, container, false);
        listenToButtons(view);
        return view;
    }

    /**
     * Recurses depth-first; the search stops at a Button, and views that are neither a Button nor
     * a ViewGroup are left alone.
     */
    private void listenToButtons(View view)
    {
        if (view instanceof Button)
        {
            view.setOnClickListener(this);
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                listenToButtons(group.getChildAt(i));
            }
        }
    }

    /**
     * The name a view is reported by: its String tag, else the name of its id, else "".
     */
    public final String getComponentName(View view)
    {
        // A String tag wins over the id, so a tag can rename what a button reports.
        if (view.getTag() instanceof String)
        {
            return (String) view.getTag();
        }
        if (view.getId() != View.NO_ID)
        {
            return view.getResources().getResourceEntryName(view.getId());
        }
        return "";
    }

    @Override
    public final void onClick(View view)
    {
        activity.completeCustomDialog(dialogId, getComponentName(view));
        // The click is reported first and then the dialog is dismissed, which leads to onDismiss
        // releasing the focus.
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        activity.completeCustomDialog(dialogId, "");
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        activity.addDialogFocus(false);
        if (finishOnDismiss)
        {
            activity.finish();
        }
    }
}
