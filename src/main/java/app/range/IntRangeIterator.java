/*
 * Iterator that yields start, then start + step, and so on up to end inclusive, tracking
 * exhaustion in a flag. It stops only when the current value equals end, so end must be reachable
 * from start in whole steps, as IntProgression's last element is.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {

    public final int step;

    public boolean hasNext;
    public int next;
    public final int end;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        // A positive step needs start <= end, while a zero or negative step needs start >= end.
        // For an empty run, next is set to end, so the first nextInt hits the end check and
        // throws.
        this.hasNext = step > 0 ? start <= end : start >= end;
        this.next = hasNext ? start : end;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Reaching end returns it once and clears hasNext, and the next call throws. E.g. (1, 3,
        // 1) returns 1, 2, 3 and then throws.
        if (value == end) {
            if (!hasNext)
                throw new NoSuchElementException();
            hasNext = false;
        } else {
            next += step;
        }
        return value;
    }
}
