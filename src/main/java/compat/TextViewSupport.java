package compat;

import android.widget.TextView;

/** API 28 TextView setting applied by ThemedActivity.makeLabel. */
public final class TextViewSupport {
    private TextViewSupport() {
    }

    /**
     * Keeps every line at the label's own line height even where a taller fallback font (such as
     * one for Chinese text) draws a glyph; makeLabel calls this only at font scales up to 1.1.
     */
    public static void applyApi28(TextView textView) {
        textView.setFallbackLineSpacing(false);
    }
}
