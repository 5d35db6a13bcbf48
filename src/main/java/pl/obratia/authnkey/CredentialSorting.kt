/*
 * Sorts credentials for display, decoding each distinct rpId once into a DomainKey that the
 * chained comparators share.
 */
package pl.obratia.authnkey

import pl.obratia.etldx.PublicSuffixList

// By registrable domain, then subdomain (a bare domain first), then user name without case.
fun List<CredentialItem>.sortedByRegistrableDomain(list: PublicSuffixList): List<CredentialItem> {
    val keys = LinkedHashMap<String, DomainKey>()
    for (item in this) keys.getOrPut(item.rpId) {
        val name = list.decode(item.rpId)
        // A label "example" and a suffix "co.uk" give "example.co.uk"; an rpId that does not
        // decode gets a null domain and sorts first.
        DomainKey(name?.label?.let { it + "." + name.publicSuffix }, name?.subdomain)
    }
    val byDomain = CredentialComparator(1).also { it.captured = keys }
    val bySubdomain = SubdomainComparator().also {
        it.keys = keys
        it.byRegistrableDomain = byDomain
    }
    @Suppress("UNCHECKED_CAST")
    return sortedWith(CredentialComparator(0).also { it.captured = bySubdomain } as Comparator<CredentialItem>)
}
