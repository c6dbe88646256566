package viewcompat;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import graphics.Insets;

/**
 * Stands for androidx's WindowInsetsCompat: the platform insets, read through platform.getInsets
 * with androidx's type bits.
 */
public final class WindowInsetsCompat {
    public final Impl platform;

    public WindowInsetsCompat(WindowInsets insets) {
        this.platform = new Impl(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /**
         * From API 30 the type bits are the platform's own (androidx uses the same values).
         * Earlier, the system window insets (bars and keyboard) and the display cutout stand for
         * every type.
         */
        @SuppressWarnings("deprecation")
        public Insets getInsets(int typeMask) {
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets i = insets.getInsets(typeMask);
                return new Insets(i.left, i.top, i.right, i.bottom);
            }
            int left = insets.getSystemWindowInsetLeft();
            int top = insets.getSystemWindowInsetTop();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            DisplayCutout cutout = Build.VERSION.SDK_INT >= 28 ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                left = Math.max(left, cutout.getSafeInsetLeft());
                top = Math.max(top, cutout.getSafeInsetTop());
                right = Math.max(right, cutout.getSafeInsetRight());
                bottom = Math.max(bottom, cutout.getSafeInsetBottom());
            }
            return new Insets(left, top, right, bottom);
        }
    }
}
