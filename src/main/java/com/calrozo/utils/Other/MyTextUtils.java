package com.calrozo.utils.Other;

import android.content.res.Resources;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.text.HtmlCompat;

public class MyTextUtils {

    private static final String SEPARATOR = "; ";

    /**
     * A readable text for the exception: its message, or its class name when it has none. Accepts
     * null.
     */
    public static String getErrorMessageFromException(Throwable e) {
        if (e == null)
            return "Unknown error";

        String message = e.getLocalizedMessage();
        if (message == null || message.isEmpty())
            return e.getClass().getSimpleName();
        return message;
    }

    /**
     * Null when both are null, the other one when one is null, else both joined by a separator.
     */
    public static String appendStringSeparated(String first, String second) {
        if (first == null)
            return second;
        if (second == null)
            return first;
        return first + SEPARATOR + second;
    }

    /**
     * The parts joined as they are, with the part at coloredPartIndex drawn in the color.
     */
    public static CharSequence colorizeText(Resources resources, int color, int coloredPartIndex, String... parts) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            int start = builder.length();
            builder.append(parts[i]);
            if (i == coloredPartIndex) {
                builder.setSpan(new ForegroundColorSpan(color), start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Drops emoji and other pictographs from typed or pasted text.
     */
    public static InputFilter getEmojiInputFilter() {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            boolean removed = false;
            for (int i = start; i < end; ) {
                int codePoint = Character.codePointAt(source, i);
                i += Character.charCount(codePoint);

                int type = Character.getType(codePoint);
                if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE
                        || type == Character.PRIVATE_USE || codePoint == 0x200D || codePoint == 0xFE0F) {
                    removed = true;
                } else {
                    kept.appendCodePoint(codePoint);
                }
            }
            return removed ? kept.toString() : null;
        };
    }
}
