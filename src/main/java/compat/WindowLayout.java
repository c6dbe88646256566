package compat;

import android.view.View;
import android.view.Window;

/** Stands for androidx's WindowCompat.setDecorFitsSystemWindows(window, false). */
public final class WindowLayout {
    private WindowLayout() {
    }

    public static void applyApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    @SuppressWarnings("deprecation")
    public static void applyApi30(Window window) {
        // API 30 and 34 still read the stable-layout flag next to the window setting.
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setDecorFitsSystemWindows(false);
    }
}
