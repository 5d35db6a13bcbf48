/*
 * Domain rule made of a pattern, the section it belongs to and an exception flag. Equality and
 * hashing combine all three values.
 */
package pl.obratia.etldx;

public final class Rule {
    /**
     * Fallback rule with the wildcard pattern, no section and the exception flag off.
     */
    public static final Rule DEFAULT = new Rule("*", null, false);

    public final String pattern;
    public final Section section;
    public final boolean isException;

    public Rule(String pattern, Section section, boolean isException) {
        this.pattern = pattern;
        this.section = section;
        this.isException = isException;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Rule)) {
            return false;
        }
        Rule other = (Rule) o;
        // The pattern must be non-null or this throws. Sections are compared by reference, so two
        // null sections are equal.
        return pattern.equals(other.pattern) && section == other.section && isException == other.isException;
    }

    @Override
    public final int hashCode() {
        // Computes 31 * (31 * pattern hash + section hash) + flag hash, and a null section adds 0,
        // matching equals.
        int result = pattern.hashCode() * 31;
        Section section = this.section;
        result = (result + (section == null ? 0 : section.hashCode())) * 31;
        return Boolean.hashCode(isException) + result;
    }

    @Override
    public final String toString() {
        return "Rule(pattern=" + pattern + ", section=" + section + ", isException=" + isException + ")";
    }
}
