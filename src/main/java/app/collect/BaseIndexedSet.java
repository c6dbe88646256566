/*
 * Abstract Set base whose size() returns the subclass's count(). The int constructor ignores its
 * argument.
 */
package app.collect;

import java.util.AbstractSet;
import java.util.Set;

public abstract class BaseIndexedSet extends AbstractSet implements Set {
    public BaseIndexedSet() {}

    public BaseIndexedSet(int i) {}

    public abstract int count();

    @Override // java.util.AbstractCollection, java.util.Set, java.util.Collection
    public final int size() {
        return count();
    }
}
