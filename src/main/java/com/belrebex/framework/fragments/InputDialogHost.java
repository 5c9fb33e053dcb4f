/*
 * Lets DialogFactory configure and show either kind of input dialog through one set of setters,
 * then read the entered text back with getText.
 */
package com.belrebex.framework.fragments;

import android.app.FragmentManager;
import android.os.LocaleList;

public interface InputDialogHost {
    void setImeLocales(LocaleList imeLocales);

    void setRestrictInput(boolean restrictInput);

    void setMaxLength(int maxLength);

    void dismiss();

    void setInputType(int inputType);

    void setText(String text);

    void show(FragmentManager fragmentManager, String tag);

    String getText();
}
