/*
 * Keeps a fixed-capacity history with a movable cursor for undo/redo-style navigation. `pointer`
 * counts pushes without wrapping and maps to a slot by `pointer % history.length`. `bottomPointer`
 * and `topPointer` bound the still-held range. `prev` and `next` move the cursor with no bounds
 * check, so `isPrevAvailable` and `isNextAvailable` gate them.
 */
package org.privetro.util;

@SuppressWarnings("WeakerAccess, unused")
public final class CircularQueue<T> {

    private int pointer = -1;

    private int bottomPointer = 0;
    private int topPointer = 0;
    private final T[] history;

    public CircularQueue(int size) {
        history = (T[]) new Object[size];
    }

    public void clear() {
        pointer = -1;
        bottomPointer = 0;
        topPointer = 0;
    }

    public boolean isEmpty() {
        return pointer == -1;
    }

    public T prev() {
        pointer--;
        return get(pointer);
    }

    public T next() {
        pointer++;
        return get(pointer);
    }

    public T get(int pointer) {
        return history[pointer % history.length];
    }

    private void set(int pointer, T state) {
        history[pointer % history.length] = state;
    }

    public int getCurrentIndex() {
        return pointer % history.length;
    }

    public void push(T item) {
        pointer++;
        set(pointer, item);

        // Setting the top to the cursor drops every entry after it, so pushing after `prev`
        // discards the redo path.
        topPointer = pointer;
        // With capacity 3, the fourth push gives top 3 and 3-0+1=4>3, so bottom becomes 1 and slot
        // 0 now holds the new item.
        if (topPointer - bottomPointer + 1 > history.length) {
            bottomPointer = topPointer - history.length + 1;
        }
    }

    public boolean isPrevAvailable() {
        return pointer > bottomPointer;
    }

    public boolean isNextAvailable() {
        return pointer >= 0 && pointer < topPointer;
    }

    public T current() {
        return get(pointer);
    }
}
