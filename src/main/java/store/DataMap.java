/*
 * Deprecated Extras implementation backed by a mutable, string-keyed HashMap that starts empty.
 */
package store;

import java.util.HashMap;

@Deprecated
public final class DataMap implements legacy.Extras {
    public final HashMap<String, Object> values;

    public DataMap() {
        this.values = new HashMap<>();
    }
}
