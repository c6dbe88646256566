/*
 * Clears the light-bar appearance bits through the window's insets controller, so status and
 * navigation icons draw light. SystemBarsControllerApi35 inherits both methods unchanged.
 */
package compat;

import android.view.Window;
import android.view.WindowInsetsController;

import app.security.SystemBarsController;

/** From API 30 the window's insets controller holds the bar appearance. */
public class SystemBarsControllerApi30 extends SystemBarsController {

    public SystemBarsControllerApi30(Window window) {
        super(window);
    }

    @Override
    public void applyStatusBars() {
        // A value of 0 under this mask clears only the light-status bit and leaves other
        // appearance bits as they were.
        window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Override
    public void applyNavigationBars() {
        window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
