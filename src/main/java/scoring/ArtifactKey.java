/*
 * Four-part key compared in a fixed order: label, module, namespace, name. matchScore counts how
 * many leading parts match and stops at the first mismatch.
 */
package scoring;

public class ArtifactKey {
    public String name;
    public String namespace;
    public String module;
    public String label;

    public ArtifactKey(String name, String namespace, String module, String label) {
        this.name = name;
        this.namespace = namespace;
        this.module = module;
        this.label = label;
    }

    public int matchScore(ArtifactKey other) {
        int score = 0;

        // Only the label is compared case-insensitively; the other parts need exact equality. For
        // example, matching label and module with a different namespace scores 2, even if the
        // names are equal.
        if (label.equalsIgnoreCase(other.label)) {
            score = 1;
        }
        if (score == 1 && module.equals(other.module)) {
            score = 2;
        }
        if (score == 2 && namespace.equals(other.namespace)) {
            score = 3;
        }
        if (score == 3 && name.equals(other.name)) {
            score = 4;
        }

        return score;
    }

    @Override
    public String toString() {
        // Parts are joined in the same order they are compared, separated by semicolons.
        StringBuilder sb = new StringBuilder("");
        sb.append(label);
        sb.append(";");
        sb.append(module);
        sb.append(";");
        sb.append(namespace);
        sb.append(";");
        sb.append(name);

        return sb.toString();
    }
}
