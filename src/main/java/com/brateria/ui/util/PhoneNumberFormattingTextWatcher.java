package com.brateria.ui.util;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.brateria.util.PhoneNumberUtils;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats a phone number as it is typed, for the region of the given PhoneNumberUtils. Like the
 * platform's watcher it stops formatting once the user types or deletes a separator himself, and
 * starts again when the field is emptied or restartFormatting is called.
 */
public class PhoneNumberFormattingTextWatcher implements TextWatcher {

    private final AsYouTypeFormatter formatter;
    private boolean selfChange = false;
    private boolean stopFormatting = false;
    private Editable lastText;

    public PhoneNumberFormattingTextWatcher(PhoneNumberUtils phoneNumberUtils) {
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(phoneNumberUtils.getTelephonyRegionCode());
    }

    /**
     * Formats the whole current text again, e.g. after it was replaced with setText.
     */
    public void restartFormatting() {
        stopFormatting = false;
        if (lastText != null) {
            afterTextChanged(lastText);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (selfChange || stopFormatting) return;
        if (count > 0 && hasSeparator(s, start, count)) stopFormatting();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (selfChange || stopFormatting) return;
        if (count > 0 && hasSeparator(s, start, count)) stopFormatting();
    }

    @Override
    public void afterTextChanged(Editable s) {
        lastText = s;
        if (stopFormatting) {
            stopFormatting = s.length() != 0;
            return;
        }
        if (selfChange) return;

        String formatted = reformat(s, Selection.getSelectionEnd(s));
        if (formatted != null) {
            int rememberedPos = formatter.getRememberedPosition();
            selfChange = true;
            s.replace(0, s.length(), formatted, 0, formatted.length());
            // Another watcher may have changed the text again; then the position means nothing.
            if (formatted.equals(s.toString())) {
                Selection.setSelection(s, rememberedPos);
            }
            selfChange = false;
        }
    }

    /**
     * Feeds every dialable character to the formatter, remembering the one left of the cursor.
     */
    private String reformat(CharSequence s, int cursor) {
        int curIndex = cursor - 1;
        String formatted = null;
        formatter.clear();
        char lastNonSeparator = 0;
        boolean hasCursor = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (android.telephony.PhoneNumberUtils.isNonSeparator(c)) {
                if (lastNonSeparator != 0) {
                    formatted = inputDigit(lastNonSeparator, hasCursor);
                    hasCursor = false;
                }
                lastNonSeparator = c;
            }
            if (i == curIndex) hasCursor = true;
        }
        if (lastNonSeparator != 0) {
            formatted = inputDigit(lastNonSeparator, hasCursor);
        }
        return formatted;
    }

    private String inputDigit(char c, boolean hasCursor) {
        return hasCursor ? formatter.inputDigitAndRememberPosition(c) : formatter.inputDigit(c);
    }

    private void stopFormatting() {
        stopFormatting = true;
        formatter.clear();
    }

    private static boolean hasSeparator(CharSequence s, int start, int count) {
        for (int i = start; i < start + count; i++) {
            if (!android.telephony.PhoneNumberUtils.isNonSeparator(s.charAt(i))) return true;
        }
        return false;
    }
}
