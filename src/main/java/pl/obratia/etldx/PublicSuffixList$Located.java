/*
 * Mutable result holder with a boundary index, a known-suffix flag and untyped rule and label
 * slots.
 */
package pl.obratia.etldx;

public final class PublicSuffixList$Located {
    public int boundary;
    public boolean isKnownSuffix;
    public final int $r8$classId;
    public Object rule;
    public Object labels;

    public PublicSuffixList$Located() {
        $r8$classId = 0;
    }
}
