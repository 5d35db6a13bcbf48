/*
 * Orders CredentialItem lists in one of two modes set by classId. Mode 1 compares registrable
 * domains, looked up by rpId in the map held in captured. Mode 0 first asks the
 * SubdomainComparator in captured, which CredentialSorting builds around a mode 1 comparator, and
 * compares user names only on a tie. captured is set after construction and must hold the object
 * that the mode casts to.
 */
package pl.obratia.authnkey;

import java.util.Comparator;
import java.util.LinkedHashMap;

import kotlin.collections.MapsKt;

public final class CredentialComparator implements Comparator {
    /**
     * Holds the SubdomainComparator or the rpId map, depending on classId.
     */
    public Object captured;
    public final int classId;

    /**
     * classId picks the comparison. 0 chains through a SubdomainComparator held in captured; any
     * other value treats captured as the rpId-to-DomainKey map.
     */
    public CredentialComparator(int classId) {
        this.classId = classId;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (classId) {
            case 0:
                {
                    // Same domain: order by user name, falling back to display name
                    int cmp = ((SubdomainComparator) captured)
                            .compare(first, second);
                    // Names are only consulted when domain and subdomain tie. A missing user name
                    // falls back to the display name, then to "", so nameless credentials sort
                    // first.
                    if (cmp == 0) {
                        CredentialManagement.Credential firstCredential = ((CredentialItem) first).credential;
                        String firstUserName = firstCredential.userName;
                        if (firstUserName == null) {
                            firstUserName = firstCredential.userDisplayName;
                            if (firstUserName == null) firstUserName = "";
                        }
                        CredentialManagement.Credential secondCredential = ((CredentialItem) second).credential;
                        String secondUserName = secondCredential.userName;
                        if (secondUserName == null) {
                            secondUserName = secondCredential.userDisplayName;
                            if (secondUserName == null) secondUserName = "";
                        }
                        // The comparison ignores case, so "alice" and "Alice" compare equal.
                        cmp = String.CASE_INSENSITIVE_ORDER.compare(firstUserName, secondUserName);
                    }
                    return cmp;
                }
            default:
                {
                    // Order by registrable domain, nulls first
                    LinkedHashMap domainKeys = (LinkedHashMap) captured;
                    // getValue throws NoSuchElementException for an rpId missing from the map, so
                    // the map must cover every item being sorted.
                    String firstRegistrable = ((DomainKey) MapsKt.getValue(domainKeys, ((CredentialItem) first).rpId)).registrable;
                    String secondRegistrable = ((DomainKey) MapsKt.getValue(domainKeys, ((CredentialItem) second).rpId)).registrable;
                    // Credentials without a registrable domain sort ahead of all others, e.g. null
                    // against "example.com" gives -1.
                    return firstRegistrable == secondRegistrable ? 0
                            : firstRegistrable == null ? -1
                            : secondRegistrable == null ? 1
                            : firstRegistrable.compareTo(secondRegistrable);
                }
        }
    }
}
