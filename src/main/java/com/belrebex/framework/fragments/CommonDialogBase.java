/*
 * Base dialog fragment that shows a title, a message, an explanation, an optional custom view in a
 * scroll area, and up to three buttons. Texts, button configs and the custom view can be set
 * before the view exists; onCreateView applies them once the layout is inflated, and later setter
 * calls update the live widgets. updateLayout adjusts the paddings, and onLayoutChange moves the
 * buttons bar into the scroll content (compact mode) when space is tight, then moves it back when
 * space returns. A static registry maps dialogId to the live instance from construction until
 * dismissal.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.railroads_android.R;

public class CommonDialogBase extends BaseDialogFragment implements View.OnClickListener, View.OnLayoutChangeListener {
    protected static final int BUTTON_POSITIVE = 1;
    protected static final int BUTTON_NEGATIVE = 2;
    /**
     * Registry keyed by dialogId. The constructor adds each dialog; dismiss() removes it, and
     * onDismiss removes a dialog closed without dismiss().
     */
    public static final ArrayMap instances = new ArrayMap();
    public String title;
    public String message;
    public int horizontalPadding;
    /**
     * A fresh counter value for each instance is the key used in instances.
     */
    public int dialogId = Utilities.nextCounter();
    public TextView titleView;
    public TextView messageView;
    public String explanation;
    public int minimalPadding;
    public int scrollFocusable;
    public TextView explanationView;
    /**
     * Index 0 to 2 holds the configs for buttons 1 to 3; a null entry hides that button.
     */
    public final ButtonConfig[] buttonConfigs = new ButtonConfig[3];
    public FrameLayout customFrame;
    /**
     * Created in onCreateView. It stays null until then, so setButton only stores configs before
     * the view exists.
     */
    public Button[] buttons;
    public ViewGroup buttonsBar;
    public boolean compact = false;
    /**
     * The bottom edge recorded when the bar moved into the scroll content; a later layout with a
     * different oldBottom lets onLayoutChange move it back.
     */
    public int stickyBottom = -1;
    public View customView;
    public ScrollView scrollView;
    /**
     * The activity this dialog is attached to, kept for onDismiss, which can run after detaching.
     */
    public FeralGameActivity attachedActivity;

    public CommonDialogBase() {
        instances.put(dialogId, this);
    }

    public static CommonDialogBase getInstance(int dialogId) {
        // Returns null when no live dialog has that ID.
        return (CommonDialogBase) instances.getOrDefault(dialogId, null);
    }

    public static void setTextOrHide(TextView textView, String text) {
        if (text != null && !text.isEmpty()) {
            // Trimming, turning newlines into br tags and parsing as HTML decodes entities, and
            // toString then drops any styling. For example, "a\nb" becomes "a<br/>b" and is shown
            // as "a", a line break, "b".
            text = text.trim();
            text = text.replace("\n", "<br/>");
            text = Html.fromHtml(text, 0).toString();
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            // Null or empty text hides the view, which updateLayout then reads as content that is
            // absent.
            textView.setText(null);
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void dismiss() {
        // Removing before super.dismiss keeps getInstance from returning a closing dialog.
        instances.remove(this.dialogId);
        super.dismiss();
    }

    /**
     * Ignored when both labelId is 0 and label is empty. A non-null label takes precedence over
     * labelId, here and in onCreateView.
     */
    public final void setButton(int position, int labelId, int result, String label) {
        // Positions 1 to 3 map to indexes 0 to 2; any other position is ignored.
        int index = position - 1;
        if (index >= 0 && index < buttonConfigs.length) {
            if (labelId != 0 || (label != null && !label.isEmpty())) {
                ButtonConfig config = new ButtonConfig();
                config.label = label;
                config.labelRes = labelId;
                config.result = result;
                config.enabled = true;
                buttonConfigs[index] = config;

                // Once the view exists, the live button is updated at once; otherwise onCreateView
                // applies the stored config.
                if (buttons != null && buttons.length >= index) {
                    Button button = buttons[index];
                    button.setText(label != null ? label : button.getResources().getString(labelId));
                    button.setEnabled(true);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                }
            }
        }
    }

    public final void setCustomView(View view) {
        this.customView = view;

        // Before the view exists, only the field is set; onCreateView calls this again to attach
        // the stored view.
        if (this.customFrame != null) {
            this.customFrame.removeAllViews();
            if (this.customView != null) {
                this.customFrame.addView(this.customView);
                this.customFrame.setVisibility(View.VISIBLE);
            } else {
                this.customFrame.setVisibility(View.GONE);
            }

            updateLayout();
        }
    }

    public void updateLayout() {
        if (scrollView != null) {
            boolean hasMessage = (messageView != null) && (messageView.getVisibility() == View.VISIBLE);
            boolean hasExplanation = (explanationView != null) && (explanationView.getVisibility() == View.VISIBLE);
            boolean hasCustomView = (customFrame != null) && (customFrame.getVisibility() == View.VISIBLE);
            // This tests customView rather than hasCustomView, so the scroll area stays visible
            // whenever a custom view is set.
            boolean hideScrollView = !hasMessage && !hasExplanation && (customView == null);
            scrollView.setVisibility(hideScrollView ? View.GONE : View.VISIBLE);

            // Adjusts paddings. Takes into account the horizontal padding and compact state.
            int scrollViewPadding = horizontalPadding;
            // Compact mode uses the smaller padding. For example, with 24 normal and 8 minimal
            // padding, the explanation and custom frame get a bottom padding of 8, and the content
            // layout below gets a bottom padding of 0 instead of 24.
            if (compact) {
                scrollViewPadding = minimalPadding;
            }

            if (hasExplanation) {
                // Outside compact mode, the explanation keeps a bottom padding only when a custom
                // view follows; the custom frame then drops its top padding so the two do not
                // double the gap.
                int bottomPadding = hasCustomView || compact ? scrollViewPadding : 0;
                explanationView.setPadding(horizontalPadding, scrollViewPadding, horizontalPadding, bottomPadding);
            }

            if (hasCustomView) {
                int topPadding = hasExplanation ? 0 : scrollViewPadding;
                int bottomPadding = compact ? scrollViewPadding : 0;
                customFrame.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
            }

            LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);
            if (linearLayout != null) {
                int bottomPadding = (compact) ? 0 : horizontalPadding;
                linearLayout.setPadding(0, 0, 0, bottomPadding);
            }
        }
    }

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FeralGameActivity, and the reference is kept for
        // onDismiss.
        attachedActivity = (FeralGameActivity) context;
        horizontalPadding = (int) getResources().getDimension(R.dimen.feralLayoutPadding);
        minimalPadding = (int) getResources().getDimension(R.dimen.feralLayoutPaddingMinimal);
    }

    @Override
    public final void onClick(View v) {
        if (v instanceof Button) {
            Button button = (Button) v;
            // The Integer tag is set in onCreateView, which replaces the layout's string tag.
            int which = (Integer) button.getTag();

            if (which > 0 && which <= buttonConfigs.length) {
                int result = buttonConfigs[which - 1].result;
                // Passes the configured result to finish, which subclasses override to act on it.
                finish(which, result);
            }
        }
    }

    @NonNull
    @Override
    @CallSuper
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int themeId;
        // fullScreen uses the app theme and fills the screen; otherwise the dialog theme fills
        // only vertically and is centered.
        if (fullScreen) {
            themeId = R.style.feralAppTheme;
        } else {
            themeId = R.style.feralDialogTheme;
        }
        Dialog dialog = new Dialog(getActivity(), themeId);
        Window window = dialog.getWindow();

        if (window != null) {
            int gravity = Gravity.CENTER;

            if (fullScreen) {
                gravity |= Gravity.FILL;
            } else {
                gravity |= Gravity.FILL_VERTICAL;
            }

            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            window.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);

            window.setGravity(gravity);
        }

        FeralGameActivity activity = (FeralGameActivity) getActivity();
        // Paired with addDialogFocus(false) in onDismiss, so each created dialog adds once and
        // removes once.
        activity.addDialogFocus(true);
        return dialog;
    }

    @Override
    @CallSuper
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feral_commondialog, container, false);
        scrollView = view.findViewById(R.id.contentScroll);
        buttonsBar = view.findViewById(R.id.buttonsBar);
        titleView = view.findViewById(R.id.textTitle);
        messageView = view.findViewById(R.id.textMessage);
        explanationView = view.findViewById(R.id.textExplanation);
        customFrame = view.findViewById(R.id.viewCustom);

        // Applies the texts that were assigned before the view was created
        if (titleView != null) {
            setTextOrHide(titleView, title);
        }

        if (messageView != null) {
            setTextOrHide(messageView, message);
        }

        if (explanationView != null) {
            setTextOrHide(explanationView, explanation);
            // Run here because setTextOrHide may have just hidden or shown the explanation, which
            // changes the paddings.
            updateLayout();
        }

        // Attaches a custom view that was assigned before the frame existed, and runs updateLayout
        // again.
        setCustomView(this.customView);

        // Finds out what buttons have been tagged for this, and assigns them a common callback.
        // Buttons can be set GONE or not even exist, and then they will not get a callback.
        if (buttonsBar != null) {
            this.buttons = new Button[3];
            int childCount = buttonsBar.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View item = buttonsBar.getChildAt(i);

                if (item instanceof Button) {
                    Button button = (Button) item;
                    // The layout tags the buttons with the strings "1" to "3"; a tag that is
                    // missing or not numeric makes parseInt throw.
                    int which = Integer.parseInt((String) button.getTag());
                    boolean valid = (which > 0 && which <= buttonConfigs.length);

                    if (valid) {
                        int index = which - 1;
                        // The tag is replaced with an Integer, which onClick unboxes to find the
                        // button's config.
                        button.setTag(which);
                        valid = false;
                        ButtonConfig config = buttonConfigs[index];
                        if (config != null) {
                            // Replaces the button text and check its access is consistent with what the creator wants.
                            // Buttons without a configuration are hidden.
                            String text = config.label;
                            if (text == null) {
                                text = getActivity().getResources().getString(config.labelRes);
                            }

                            button.setText(text);
                            button.setEnabled(config.enabled);
                            button.setVisibility(View.VISIBLE);
                            button.setOnClickListener(this);
                            valid = true;
                        }

                        // Buttons with a valid tag are recorded even when hidden, so setButton can
                        // show them later.
                        buttons[index] = button;
                    }

                    if (!valid) {
                        button.setText(null);
                        button.setEnabled(false);
                        button.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Layout changes drive the compact-mode switch and the focusability update in
        // onLayoutChange.
        scrollView.addOnLayoutChangeListener(this);

        // Records the focusable mode of the content so it can be changed and restored whenever appropriate
        View scrollChild = scrollView.getChildAt(0);
        // The content's original focusable mode is recorded so onLayoutChange can decide
        // focusability from it. Unless it is auto, the content is made non-focusable and focus
        // goes to the scroll view instead.
        scrollFocusable = scrollChild.getFocusable();
        if (scrollFocusable != View.FOCUSABLE_AUTO) {
            scrollChild.setFocusable(false);
        }

        return view;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every close passes here, also the end of the activity, which skips dismiss().
        instances.remove(this.dialogId, this);

        FeralGameActivity activity = attachedActivity;

        if (activity != null) {
            activity.addDialogFocus(false);
        }
    }

    @Override
    @CallSuper
    public final void onLayoutChange(
            View v,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        // Is the layout too small for the content?
        final int boundsHeight = scrollView.getHeight();
        final int positionHeight = scrollView.getChildAt(0).getHeight();
        int minimalSize = (int) getActivity().getResources().getDimension(R.dimen.feralLayoutMinimumHeight);

        // Compact mode starts only when the content overflows and the viewport is below the
        // minimum height. For example, with a viewport of 200, content of 500 and a minimum of
        // 300, it goes compact; a viewport of 400 does not.
        if ((boundsHeight < positionHeight) && (boundsHeight < minimalSize)) {
            // Might need to reposition the buttons for a given layout configuration
            // Compact mode is setup to be as such
            // - Buttons are pushed at the bottom of the scrollable area
            // - Spacing is minimized
            if (buttonsBar.getTag() == null && buttonsBar.getParent() instanceof LinearLayout) {
                stickyBottom = bottom;
                ViewGroup parent = (ViewGroup) buttonsBar.getParent();
                ViewGroup child = (ViewGroup) scrollView.getChildAt(0);

                if (parent != null && child != null) {
                    buttonsBar.setTag(parent);
                    parent.removeView(buttonsBar);
                    child.addView(buttonsBar);
                    compact = true;
                    updateLayout();
                }
            }
        } else if (oldBottom != stickyBottom && buttonsBar.getTag() != null) {
            ViewGroup parent = (ViewGroup) buttonsBar.getTag();
            ViewGroup child = (ViewGroup) scrollView.getChildAt(0);

            if (parent != null && child != null) {
                buttonsBar.setTag(null);
                child.removeView(buttonsBar);
                parent.addView(buttonsBar);
                compact = false;
                updateLayout();
            }
        }

        // Unless the content is auto-focusable, the scroll view is focusable when the content was focusable
        // or when the content does not fit in it.
        if (scrollFocusable != View.FOCUSABLE_AUTO) {
            boolean canScroll = true;

            // Content that was focusable keeps the scroll view focusable. Content that was not
            // focusable makes the scroll view focusable only when the content overflows. For
            // example, with a height of 300, a child of 280 and paddings of 10 and 10, 300 < 300
            // is false, so the scroll view is not focusable.
            if (scrollFocusable == View.NOT_FOCUSABLE) {
                int boundsHeight2 = scrollView.getHeight();
                int positionHeight2 = scrollView.getChildAt(0).getHeight() + scrollView.getPaddingTop();
                canScroll = (boundsHeight2 < positionHeight2 + scrollView.getPaddingBottom());
            }

            scrollView.setFocusable(canScroll);
        }
    }

    @Override
    @CallSuper
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        if (window != null) {
            int themeId;
            if (fullScreen) {
                themeId = R.style.feralAppTheme;
            } else {
                themeId = R.style.feralDialogTheme;
            }
            // The theme's style resource is also passed as the window's animation style.
            window.setWindowAnimations(themeId);
        }

        // Each start shows the top of the content.
        scrollView.scrollTo(0, 0);
    }
}
