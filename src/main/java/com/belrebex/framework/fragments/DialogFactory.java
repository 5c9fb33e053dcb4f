/*
 * Builds the input dialog for one request: a ChoiceDialog when modal, otherwise a TextInputDialog
 * that shows the message. Both are configured through the InputDialogHost interface with an
 * Android input type, a restrict-input flag, a maximum length, IME locales and the initial text.
 * getInputType turns a content type code and a bit set of flags into InputType bits.
 */
package com.belrebex.framework.fragments;

import android.os.LocaleList;
import android.text.InputType;

public final class DialogFactory {
    public final BaseDialogFragment dialog;

    public DialogFactory(boolean modal, int textContentType, int flags, boolean restrictInput, String message, String text, int maxLength, LocaleList imeLocales) {
        InputDialogHost host;

        if (modal) {
            ChoiceDialog choiceDialog = new ChoiceDialog();
            host = choiceDialog;
            dialog = choiceDialog;

            // Flag bit 2 allows canceling; it also makes getInputType add multi-line and
            // no-suggestion bits.
            if ((flags & 2) != 0) {
                choiceDialog.cancelAllowed = true;
            }

            if ((flags & 0x10) != 0) {
                choiceDialog.ignoreKeyPress = true;
            }
        } else {
            TextInputDialog inputDialog = new TextInputDialog();
            host = inputDialog;
            dialog = inputDialog;

            // The message is stored for onCreateView; messageView exists only once the dialog's
            // view has been created.
            inputDialog.message = message;
            if (inputDialog.messageView != null) {
                CommonDialogBase.setTextOrHide(inputDialog.messageView, message);
            }
        }

        host.setInputType(DialogFactory.getInputType(textContentType, flags));
        host.setRestrictInput(restrictInput);
        host.setMaxLength(maxLength);
        host.setImeLocales(imeLocales);
        // A null text leaves the host's text unchanged.
        if (text != null) {
            host.setText(text);
        }
    }

    public static int getInputType(int textContentType, int flags) {
        int inputType;
        // Types 2 to 5 map to password, number, URI and email inputs; any other type gives text
        // whose capitalization comes from the flags.
        switch (textContentType) {
            case 2:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
            case 3:
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case 4:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case 5:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            default:
                if ((flags & 4) != 0) {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                } else {
                    inputType = InputType.TYPE_CLASS_TEXT;
                }
                // Sentence capitalization is added unless flag bit 8 is set, even when bit 4 has
                // already asked for all caps.
                if ((flags & 8) == 0) {
                    inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                }
                break;
        }

        // Either bit 1 or bit 2 makes the input multi-line. For example, type 0 with flags 6 gives
        // TEXT, CAP_CHARACTERS, CAP_SENTENCES, MULTI_LINE, NO_SUGGESTIONS and VISIBLE_PASSWORD.
        if ((flags & 3) != 0) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        if ((flags & 2) != 0) {
            inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }

        return inputType;
    }
}
