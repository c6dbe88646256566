/*
 * Turns byte counts from a download into throttled progress messages that name the source. The
 * last reported percent is kept in a shared IntRef across calls.
 */
package update;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class DownloadProgressListener implements Function1 {
    public final long totalBytes;
    public final Ref.IntRef progressState;
    public final Function1 callback;
    public final String sourceName;

    public DownloadProgressListener(long totalBytes, Ref.IntRef progressState, Function1 callback, String sourceName) {
        this.totalBytes = totalBytes;
        this.progressState = progressState;
        this.callback = callback;
        this.sourceName = sourceName;
    }

    @Override
    public final Object invoke(Object obj) {
        long value = (Long) obj;
        // For 130000 of 2000000 bytes this gives 6, and an unknown total gives -1. If the last
        // report was 0, then 6 passes the test below and becomes the new mark, so the next message
        // needs at least 11.
        int percent = totalBytes > 0 ? Math.min(100, (int) (value * 100 / totalBytes)) : -1;
        // Report only in steps of at least five percent
        if (percent >= progressState.element + 5) {
            progressState.element = percent;
            StringBuilder builder = new StringBuilder();
            builder.append("正在从");
            builder.append(sourceName);
            builder.append(" 下载 · ");
            builder.append(percent);
            builder.append('%');
            callback.invoke(builder.toString());
        }
        return Unit.INSTANCE;
    }
}
