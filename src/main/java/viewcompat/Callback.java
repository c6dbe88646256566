package viewcompat;

import android.view.View;

/** Stands for androidx's OnApplyWindowInsetsListener. */
public interface Callback {
    WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets);
}
