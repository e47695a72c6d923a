package com.evbetia.player.util;

import java.util.Arrays;

/**
 * Ring buffer with indexed access from the first element. It grows when an element is added to a
 * full ring; callers that keep a fixed size swap elements with popFirstAddLast.
 */
public class CircularArray<T> {
    private Object[] elements;
    private int head;
    private int size;

    public CircularArray(int capacity) {
        elements = new Object[Math.max(capacity, 1)];
    }

    public void addLast(T element) {
        if (size == elements.length) {
            grow();
        }
        elements[(head + size) % elements.length] = element;
        size++;
    }

    /**
     * index 0 is the first (oldest) element.
     */
    @SuppressWarnings("unchecked")
    public T get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return (T) elements[(head + index) % elements.length];
    }

    public T getLast() {
        return get(size - 1);
    }

    public int size() {
        return size;
    }

    /**
     * Removes the first element and adds element at the end in one step, so the size stays the
     * same. Returns the removed element.
     */
    public T popFirstAddLast(T element) {
        T first = get(0);
        elements[head] = null;
        head = (head + 1) % elements.length;
        elements[(head + size - 1) % elements.length] = element;
        return first;
    }

    /**
     * Replaces the content of target with the elements of this array, in the same order.
     */
    public void copy(CircularArray<T> target) {
        if (target.elements.length < size) {
            target.elements = new Object[size];
        }
        for (int i = 0; i < size; i++) {
            target.elements[i] = elements[(head + i) % elements.length];
        }
        Arrays.fill(target.elements, size, target.elements.length, null);
        target.head = 0;
        target.size = size;
    }

    private void grow() {
        Object[] grown = new Object[elements.length * 2];
        for (int i = 0; i < size; i++) {
            grown[i] = elements[(head + i) % elements.length];
        }
        elements = grown;
        head = 0;
    }
}
