package ui;

import android.app.Activity;
import android.widget.ScrollView;

/**
 * Posted after a page is rebuilt: puts the new ScrollView back at the offset the old one had.
 * Kind 1 is AssistantUpdateActivity's render, the only one.
 */
public final class ScrollRestorer implements Runnable {
    public final ScrollView scrollView;
    public final int scrollY;

    public ScrollRestorer(Activity activity, ScrollView scrollView, int scrollY, int kind) {
        this.scrollView = scrollView;
        this.scrollY = scrollY;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, scrollY);
    }
}
