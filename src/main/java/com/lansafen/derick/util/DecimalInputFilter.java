package com.lansafen.derick.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    Pattern pattern;

    public DecimalInputFilter(int digits, int decimals) {
        // The limits are digits-1 and decimals-1 because filter checks the text before the edit.
        // One more typed character can then reach digits and decimals.
        pattern = Pattern.compile("[-+]?[0-9]{0," + (digits - 1) + "}+((\\.[0-9]{0," + (decimals - 1) + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning "" rejects the typed text, while null accepts it unchanged.
        if (!pattern.matcher(dest).matches()) {
            return "";
        }
        return null;
    }

}
