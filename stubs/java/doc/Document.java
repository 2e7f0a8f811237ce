// Stand-in for the document model that messaging.MessengerRequest writes (origin not identified;
// not served): named values; copy() gives a document that changes apart from this one.
package doc;

import java.util.HashMap;
import java.util.Map;

import values.Value;

public class Document {
    public final Map<String, Value> fields = new HashMap<>();

    public Document copy() {
        Document copy = new Document();
        copy.fields.putAll(fields);
        return copy;
    }

    public void put(String name, Value value) {
        fields.put(name, value);
    }
}
