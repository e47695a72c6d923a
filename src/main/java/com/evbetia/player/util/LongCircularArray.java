package com.evbetia.player.util;

/**
 * Ring buffer of primitive longs, used as a queue open at both ends. It grows when a value is
 * added to a full ring.
 */
public class LongCircularArray {
    private long[] elements;
    private int head;
    private int size;

    public LongCircularArray(int capacity) {
        elements = new long[Math.max(capacity, 1)];
    }

    public int size() {
        return size;
    }

    public void addLast(long value) {
        if (size == elements.length) {
            long[] grown = new long[elements.length * 2];
            for (int i = 0; i < size; i++) {
                grown[i] = elements[(head + i) % elements.length];
            }
            elements = grown;
            head = 0;
        }
        elements[(head + size) % elements.length] = value;
        size++;
    }

    /**
     * Removes and returns the first (oldest) value.
     */
    public long popFirst() {
        checkNotEmpty();
        long value = elements[head];
        head = (head + 1) % elements.length;
        size--;
        return value;
    }

    /**
     * Removes and returns the last added value.
     */
    public long popLast() {
        checkNotEmpty();
        size--;
        return elements[(head + size) % elements.length];
    }

    private void checkNotEmpty() {
        if (size == 0) {
            throw new IndexOutOfBoundsException("empty");
        }
    }
}
