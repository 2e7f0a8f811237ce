/*
 * Closed integer range with step 1, built on Kotlin's IntProgression. A range is empty when first
 * > last, and all empty ranges count as equal. equals and hashCode keep that rule together: empty
 * ranges share the hash -1, and other ranges hash from their two ends.
 */
package app.range;

import kotlin.ranges.IntProgression;

/** A range of values of type [Int]. */
public final class IntRange extends IntProgression {

    public static final IntRange NO_RANGE = null;

    /**
     * 1..0 is the standard empty range, since its first value is greater than its last.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IntRange) {
            // && binds before ||, so two empty ranges match whatever their bounds; e.g. 5..2
            // equals 1..0. Otherwise both ends must match.
            return isEmpty() && ((IntRange) o).isEmpty() || (getFirst() == ((IntRange) o).getFirst() && getLast() == ((IntRange) o).getLast());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: every empty range gives -1, and e.g. 3..7 gives 31 × 3 + 7 = 100.
        if (isEmpty())
            return -1;
        else
            return 31 * getFirst() + getLast();
    }

    @Override
    public String toString() {
        // An empty range prints its raw bounds, so EMPTY gives "1..0".
        return getFirst() + ".." + getLast();
    }
}
