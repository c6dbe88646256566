package platform;

import android.view.Window;

/** API 29 adds a contrast scrim behind transparent bars; the screens draw their own background. */
public final class WindowApi29 {
    private WindowApi29() {
    }

    public static void apply(Window window) {
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
