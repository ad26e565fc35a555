/**
 * Game's scene stacks and queues: a growable Object array. Index 0 is the bottom of a stack or
 * the head of a queue; removed slots are nulled so no stale scene stays reachable.
 */
public final class Stack {
    public int size;
    public Object[] items = new Object[8];

    public final void push(Object item) {
        if (size == items.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public final Object peek() {
        return items[size - 1];
    }

    public final int indexOf(Object item) {
        return indexOfFrom(item, 0);
    }

    public final int indexOfFrom(Object item, int start) {
        for (int i = start; i < size; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public final void removeAt(int index) {
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
