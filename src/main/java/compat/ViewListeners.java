/*
 * Wraps a platform insets listener so the callback sees WindowInsetsCompat, and the platform
 * insets it returns go back to the view.
 */
package compat;

import android.view.View;

import viewcompat.Callback;
import viewcompat.WindowInsetsCompat;

/** Stands for androidx's ViewCompat.setOnApplyWindowInsetsListener. */
public final class ViewListeners {
    private ViewListeners() {
    }

    public static void attach(View view, Callback listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.applyInsets(v, new WindowInsetsCompat(insets)).platform.insets);
    }
}
