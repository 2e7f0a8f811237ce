// Stand-in for the Google configuration loader's source interface (not served): a source read
// whole into a key-value map.
package app.content;

public interface ReadableSource {
    Object readAsMap();
}
