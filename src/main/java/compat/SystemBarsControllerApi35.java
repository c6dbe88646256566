package compat;

import android.view.Window;

/** API 35 sets the appearance the same way as API 30. */
public final class SystemBarsControllerApi35 extends SystemBarsControllerApi30 {

    public SystemBarsControllerApi35(Window window) {
        super(window);
    }
}
