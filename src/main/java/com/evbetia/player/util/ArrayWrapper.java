/*
 * Growable typed array that keeps a logical size apart from the backing array's length and hands
 * out that array directly.
 */
package com.evbetia.player.util;

import java.lang.reflect.Array;

public class ArrayWrapper<T> {
    T[] data;
    int size;
    Class<T> type;

    public ArrayWrapper(int capacity, Class<T> arrayType) {
        type = arrayType;
        data = createArray(capacity);
        size = 0;
    }

    public T[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int newSize, boolean is_preserve) {
        ensureCapacity(newSize, is_preserve);
        // Shrinking only lowers size; elements past it stay in the array.
        size = newSize;
    }

    /**
     * Capacity doubles from the current length, or from 1 when empty: length 3 and a minimum of 10
     * give 3, 6, 12. Without preserve the new array starts empty.
     */
    public void ensureCapacity(int minCapacity, boolean is_preserve) {
        if (minCapacity > data.length) {
            int newCapacity = data.length > 0 ? data.length : 1;
            while (newCapacity < minCapacity) {
                newCapacity = newCapacity << 1;
            }
            if (is_preserve) {
                T[] prev = data;
                data = createArray(newCapacity);
                System.arraycopy(prev, 0, data, 0, prev.length);
            } else {
                data = createArray(newCapacity);
            }
        }
    }

    public T[] createArray(int size) {
        // Array.newInstance makes a real array of the stored class, so the unchecked cast holds.
        return (T[])Array.newInstance(type, size);
    }
}
