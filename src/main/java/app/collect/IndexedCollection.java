package app.collect;

import kotlin.collections.AbstractList;

/**
 * Stands for kotlin.collections.AbstractList and its AbstractCollection in one: subclasses
 * give count(), which is the real class's size.
 */
public abstract class IndexedCollection extends AbstractList {
    public IndexedCollection(int i) {
    }

    public abstract int count();

    @Override
    public final int getSize() {
        return count();
    }
}
