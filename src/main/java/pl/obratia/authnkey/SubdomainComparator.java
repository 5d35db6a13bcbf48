/*
 * A Comparator for CredentialItem values. byRegistrableDomain decides first, and only its ties are
 * settled by the subdomain that keys holds for each rpId. Both fields must be set before the first
 * compare.
 */
package pl.obratia.authnkey;

import java.util.Comparator;
import java.util.LinkedHashMap;

import kotlin.collections.MapsKt;

/**
 * Compares with byRegistrableDomain first, then by subdomain. Every compared rpId must be a key in
 * keys, because getValue throws for a missing key.
 */
public final class SubdomainComparator implements Comparator {
    public LinkedHashMap keys;
    public CredentialComparator byRegistrableDomain;

    @Override
    public final int compare(Object first, Object second) {
        int cmp = byRegistrableDomain.compare(first, second);
        if (cmp != 0) {
            return cmp;
        }
        // Same registrable domain: order by subdomain
        String firstSubdomain = ((DomainKey) MapsKt.getValue(keys, ((CredentialItem) first).rpId)).subdomain;
        String secondSubdomain = ((DomainKey) MapsKt.getValue(keys, ((CredentialItem) second).rpId)).subdomain;
        // Identical references, including two nulls, compare equal without calling compareTo.
        // A bare domain (null subdomain) sorts first.
        if (firstSubdomain == secondSubdomain) {
            return 0;
        }
        // For example, example.com against login.example.com gives -1, putting the bare domain
        // first; two non-null subdomains compare as strings, so "a" precedes "b", and equal text
        // gives 0.
        return firstSubdomain == null ? -1 : secondSubdomain == null ? 1
                : firstSubdomain.compareTo(secondSubdomain);
    }
}
