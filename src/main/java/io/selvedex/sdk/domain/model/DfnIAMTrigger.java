package io.selvedex.sdk.domain.model;

/**
 * An event that shows an in-app message; of several matching messages the highest priority wins.
 */
public class DfnIAMTrigger {
    public final String type;
    public final String event;
    public final int priority;

    public DfnIAMTrigger(String type, String event, int priority) {
        this.type = type;
        this.event = event;
        this.priority = priority;
    }

    @Override
    public String toString() {
        // equals and hashCode are not overridden, so two triggers compare by reference.
        return "DfnIAMTrigger{type='" + type + "', event='" + event + "', priority=" + priority + '}';
    }
}
