package pl.obratia.authnkey

import pl.obratia.etldx.PublicSuffixList

// By registrable domain, then subdomain (a bare domain first), then user name without case.
fun List<CredentialItem>.sortedByRegistrableDomain(list: PublicSuffixList): List<CredentialItem> {
    val keys = LinkedHashMap<String, DomainKey>()
    for (item in this) keys.getOrPut(item.rpId) {
        val name = list.decode(item.rpId)
        DomainKey(name?.label?.let { it + "." + name.publicSuffix }, name?.subdomain)
    }
    val byDomain = `CredentialSortingKt$sortedByRegistrableDomain$$inlined$thenBy$2`(1).also { it.`$this_thenBy` = keys }
    val bySubdomain = `CredentialSortingKt$sortedByRegistrableDomain$$inlined$thenBy$1`().also {
        it.`$keys$inlined` = keys
        it.`$this_thenBy` = byDomain
    }
    @Suppress("UNCHECKED_CAST")
    return sortedWith(`CredentialSortingKt$sortedByRegistrableDomain$$inlined$thenBy$2`(0).also { it.`$this_thenBy` = bySubdomain } as Comparator<CredentialItem>)
}
