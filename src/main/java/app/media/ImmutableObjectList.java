/*
 * Immutable list backed by an array whose first length slots are the elements, starting at offset
 * 0. internalArray returns that array itself, and EMPTY is a shared zero-length instance.
 */
package app.media;

import java.util.Objects;

public final class ImmutableObjectList extends ImmutableListBase {
    public static final ImmutableObjectList EMPTY = new ImmutableObjectList(0, new Object[0]);
    public final transient Object[] elements;
    public final transient int length;

    public ImmutableObjectList(int length, Object[] elements) {
        super();
        this.elements = elements;
        this.length = length;
    }

    @Override
    public final int copyInto(int offset, Object[] destination) {
        // Copies exactly length elements to destination at offset and returns the next free index:
        // offset 3 with 4 elements returns 7.
        Object[] source = this.elements;
        int count = this.length;
        System.arraycopy(source, 0, destination, offset, count);
        return offset + count;
    }

    @Override
    public final int length() {
        return this.length;
    }

    @Override
    public final int getOffset() {
        return 0;
    }

    @Override
    public final Object get(int index) {
        IndexChecks.checkElementIndex(index, this.length);
        Object[] source = this.elements;
        Object element = source[index];
        // A null slot inside the range throws instead of being returned as a null element.
        Objects.requireNonNull(element);
        return element;
    }

    @Override
    public final Object[] internalArray() {
        return this.elements;
    }

    @Override
    public final int size() {
        return this.length;
    }
}
