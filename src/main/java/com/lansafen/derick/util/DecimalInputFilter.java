package com.lansafen.derick.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    Pattern pattern;

    public DecimalInputFilter(int digits, int decimals) {
        // The limits are digits and decimals because filter checks the text as it would be after the edit.
        // A typed or pasted text is cut so that the result stays within digits and decimals.
        pattern = Pattern.compile("[-+]?[0-9]{0," + digits + "}+((\\.[0-9]{0," + decimals + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // null accepts the typed text unchanged. Otherwise the longest head of it that keeps the
        // result within the limits is kept, and "" rejects it.
        String before = dest.subSequence(0, dstart).toString();
        String after = dest.subSequence(dend, dest.length()).toString();
        for (int i = end; i > start; i--) {
            if (pattern.matcher(before + source.subSequence(start, i) + after).matches()) {
                return i == end ? null : source.subSequence(start, i);
            }
        }
        return "";
    }

}
