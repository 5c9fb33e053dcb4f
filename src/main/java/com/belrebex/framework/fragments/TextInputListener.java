/*
 * Has three callbacks: textInputUpdate returns a String for each edit, and the two complete
 * methods receive whether the input was accepted.
 */
package com.belrebex.framework.fragments;

/**
 * Receives what is typed into a text input dialog and how it ended.
 */
public interface TextInputListener
{
    String textInputUpdate(CharSequence text, CharSequence newText, int start, int before, int count);

    void completeTextInput(boolean accept);

    void completeTextInputOverlay(boolean accept);
}
