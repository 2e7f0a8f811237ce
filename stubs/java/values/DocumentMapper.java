// Stand-in for the function from a value to a document (origin not identified; not served).
package values;

import doc.Document;

public interface DocumentMapper {
    Document apply(Value value);
}
