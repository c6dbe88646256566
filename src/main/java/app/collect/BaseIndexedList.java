/*
 * Abstract List base whose size() returns the subclass's count() and whose remove(int) returns
 * elementAt(int). Subclasses supply both methods, and the int constructor ignores its argument.
 */
package app.collect;

import java.util.AbstractList;
import java.util.List;

public abstract class BaseIndexedList extends AbstractList implements List {
    public BaseIndexedList() {}

    public BaseIndexedList(int i) {}

    public abstract int count();

    public abstract Object elementAt(int index);

    @Override // java.util.AbstractList, java.util.List
    public final Object remove(int index) {
        return elementAt(index);
    }

    @Override // java.util.AbstractCollection, java.util.List, java.util.Collection
    public final int size() {
        return count();
    }
}
