/*
 * Holds a registrable domain and a subdomain string as final fields, with no checks on either
 * value.
 */
package pl.obratia.authnkey;

public final class DomainKey {
    public final String registrable;
    public final String subdomain;

    public DomainKey(String registrable, String subdomain) {
        this.registrable = registrable;
        this.subdomain = subdomain;
    }
}
