package compat;

import android.os.Build;
import android.widget.TextView;

/** Stands for the part of androidx's ViewCompat that ThemedActivity uses on titles. */
public final class ViewSupport {
    private ViewSupport() {
    }

    /** Marks a screen or sheet title as a heading for screen readers (API 28 and later). */
    public static void styleTitle(TextView textView) {
        if (Build.VERSION.SDK_INT >= 28) {
            textView.setAccessibilityHeading(true);
        }
    }
}
