package app.security;

import android.view.Window;

/**
 * Stands for androidx's WindowInsetsControllerCompat, reduced to what ThemedActivity asks of it:
 * light status and navigation bar icons over the dark screens. One subclass per API range.
 */
public abstract class SystemBarsController {
    public final Window window;

    public SystemBarsController(Window window) {
        this.window = window;
    }

    /** Status bar icons light, for the dark background behind them. */
    public abstract void applyStatusBars();

    /** Navigation bar icons light, for the same reason. */
    public abstract void applyNavigationBars();
}
