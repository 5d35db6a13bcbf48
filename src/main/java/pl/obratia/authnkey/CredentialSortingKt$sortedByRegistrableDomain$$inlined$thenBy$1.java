package pl.obratia.authnkey;

import java.util.Comparator;
import java.util.LinkedHashMap;

import kotlin.collections.MapsKt;

/**
 * Compares with $this_thenBy first, then by subdomain. Every compared rpId must be a key in
 * $keys$inlined, because getValue throws for a missing key.
 */
public final class CredentialSortingKt$sortedByRegistrableDomain$$inlined$thenBy$1 implements Comparator {
    public LinkedHashMap $keys$inlined;
    public CredentialSortingKt$sortedByRegistrableDomain$$inlined$thenBy$2 $this_thenBy;

    @Override
    public final int compare(Object first, Object second) {
        LinkedHashMap domainKeys = $keys$inlined;
        int cmp = $this_thenBy.compare(first, second);
        if (cmp != 0) {
            return cmp;
        }
        // Same registrable domain: order by subdomain
        String firstSubdomain = ((DomainKey) MapsKt.getValue(domainKeys, ((CredentialItem) first).rpId)).subdomain;
        String secondSubdomain = ((DomainKey) MapsKt.getValue(domainKeys, ((CredentialItem) second).rpId)).subdomain;
        // Identical references, including two nulls, compare equal without calling compareTo; a
        // bare domain (null subdomain) sorts first.
        if (firstSubdomain == secondSubdomain) {
            return 0;
        }
        return firstSubdomain == null ? -1 : secondSubdomain == null ? 1
                : ((Comparable) firstSubdomain).compareTo((Object) secondSubdomain);
    }
}
