// Stand-in for a value of the document model that messaging.MessengerRequest writes (origin not
// identified; not served).
package values;

public interface Value {
}
