/*
 * Window over a range of an IndexedCollection. Each index maps to offset plus index in the source
 * and nothing is copied, so every get reads the source at call time.
 */
package app.collect;

import app.security.SecurityKt;
import java.util.List;
import java.util.RandomAccess;


public final class SubListView extends IndexedCollection implements RandomAccess {
    public final IndexedCollection source;
    public final int offset;
    public final int size;

    public SubListView(IndexedCollection indexedCollection, int fromIndex, int toIndex) {
        super(0);
        this.source = indexedCollection;
        this.offset = fromIndex;
        // The range is checked against the source's count before size is computed. source and
        // offset are assigned before the check runs.
        SecurityKt.checkRangeBounds(fromIndex, toIndex, indexedCollection.count());
        this.size = toIndex - fromIndex;
    }

    @Override // app.collect.IndexedCollection
    public final int count() {
        return this.size;
    }

    @Override // app.collect.IndexedCollection
    public final Object get(int index) {
        int i = this.size;
        if (index < 0 || index >= i) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + i);
        }
        // For offset 2 and size 5, get(0) reads source index 2 and get(4) reads source index 6.
        // get(5) throws before the source is touched.
        return this.source.get(this.offset + index);
    }

    @Override // app.collect.IndexedCollection
    public final List subList(int fromIndex, int toIndex) {
        SecurityKt.checkRangeBounds(fromIndex, toIndex, this.size);
        int i = this.offset;
        // Nested views point at the original source with offsets added, so lookups never chain
        // through views. For offset 2, subList(1, 3) becomes a view of source indices 3 to 5, with
        // offset 3 and size 2.
        return new SubListView(this.source, fromIndex + i, toIndex + i);
    }
}
