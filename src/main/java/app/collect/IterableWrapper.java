package app.collect;

import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;

/** Iterable whose source and iteration strategy are selected by {@code kind}. */
public final class IterableWrapper implements Sequence {
    public final int kind;
    public final Object source;

    public IterableWrapper(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        // Kind 0 iterates a List, kind 1 walks the lines of a CharSequence, and the default
        // walks a CharSequence's chars.
        switch (this.kind) {
            case 0:
                return ((List) this.source).iterator();
            case 1:
                return StringsKt.lineSequence((CharSequence) this.source).iterator();
            case 2:
                // Kind 2 returns the stored iterator itself. Later calls therefore resume where
                // earlier ones stopped.
                return (Iterator) this.source;
            default:
                return StringsKt.iterator((CharSequence) this.source);
        }
    }
}
