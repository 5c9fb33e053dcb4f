/*
 * Input filter that rewrites typed text. It replaces surrogate and other-symbol characters with
 * '_'. When a language list was given, it also replaces Korean, Japanese, Chinese or Cyrillic
 * block characters whose language is not in that list. When the input type requests capital
 * characters, it uppercases everything. Returning null tells Android to keep the source unchanged.
 */
package com.belrebex.framework;

import android.os.LocaleList;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public final class LanguageInputFilter implements InputFilter {
  public LanguageInputFilter(final int inputType) {
    // Only the cap-characters flag of the input type is read; other flags have no effect on the
    // filter.
    uppercase = ((inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0);
    allowedLanguages = null;
  }

  public LanguageInputFilter(final int inputType, final LocaleList languages) {
    uppercase = ((inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0);
    // A null or empty LocaleList leaves allowedLanguages null, which turns off the per-language
    // check entirely.
    allowedLanguages = languages != null && !languages.isEmpty() ? new ArrayList<>(languages.size()) : null;
    if (allowedLanguages != null) {
      for (int i = 0; i < languages.size(); i++) {
        allowedLanguages.add(languages.get(i).getLanguage());
      }
    }
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    StringBuilder builder = new StringBuilder(end - start);
    // set to builder once the text differs from the source
    StringBuilder filtered = null;
    for (int srcIdx = start; srcIdx < end; ++srcIdx) {
      char sourceChar = source.charAt(srcIdx);
      int sourceCharType = Character.getType(sourceChar);
      // Each half of a surrogate pair is tested separately, so one emoji made of a pair becomes
      // two underscores.
      if (sourceCharType != Character.SURROGATE && sourceCharType != Character.OTHER_SYMBOL) {
        if (allowedLanguages != null) {
          String language = null;
          // Blocks are tested in order. Hangul maps to "ko" and the kana blocks map to "ja". Any
          // block name starting with "CJK_" maps to "zh", including ideographs typed for Japanese.
          // Cyrillic blocks map to "ru".
          Character.UnicodeBlock uniBlock = Character.UnicodeBlock.of(sourceChar);
          if (uniBlock != null) {
            String uniBlockName = uniBlock.toString();
            if (uniBlockName.startsWith("HANGUL")) {
              language = Locale.KOREAN.getLanguage();
            } else if (uniBlock == Character.UnicodeBlock.HIRAGANA || uniBlock == Character.UnicodeBlock.KATAKANA || uniBlock == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS) {
              language = Locale.JAPANESE.getLanguage();
            } else if (uniBlockName.startsWith("CJK_")) {
              language = Locale.CHINESE.getLanguage();
            } else if (uniBlockName.startsWith("CYRILLIC")) {
              language = "ru";
            }
          }
          // Characters from other blocks, such as Latin, get no language and always pass. With
          // allowed ["en"], "aб" becomes "a_".
          if (language != null && !allowedLanguages.contains(language)) {
            filtered = builder;
            sourceChar = '_';
          }
        }
      } else {
        filtered = builder;
        sourceChar = '_';
      }
      // Uppercasing marks the text as changed for every character, so a new string is returned
      // even when nothing changed case.
      if (uppercase) {
        sourceChar = Character.toUpperCase(sourceChar);
        filtered = builder;
      }
      builder.append(sourceChar);
    }
    // Spans in the source range are copied onto the rewritten text, so styling survives the
    // replacement.
    if (filtered != null && source instanceof Spanned) {
      Spanned sourceSpanned = (Spanned)source;
      SpannableString copy = new SpannableString(builder);
      TextUtils.copySpansFrom(sourceSpanned, start, end, null, copy, 0);
      return copy;
    }
    // Null means the source is kept as is; otherwise the builder itself is returned as the
    // replacement text.
    return filtered;
  }

  public final boolean uppercase;
  public final ArrayList<String> allowedLanguages;
}
