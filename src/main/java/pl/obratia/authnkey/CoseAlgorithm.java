/*
 * Wraps a numeric COSE algorithm identifier and gives the registered name for the listed
 * identifiers. Equality and hashing use only the id.
 */
package pl.obratia.authnkey;

public final class CoseAlgorithm {
    public int id;

    /**
     * Maps a known identifier to its name, for example -7 to "ES256" and -257 to "RS256"; any id
     * not listed, such as 0, returns null, so callers must handle a missing name.
     */
    public static final String nameOf(int id) {
        switch (id) {
            case -8:
                return "EdDSA";
            case -258:
                return "RS384";
            case -259:
                return "RS512";
            case -36:
                return "ES512";
            case -35:
                return "ES384";
            case -7:
                return "ES256";
            case -47:
                return "ES256K";
            case -65535:
                return "RS1";
            case -257:
                return "RS256";
            case -39:
                return "PS512";
            case -38:
                return "PS384";
            case -37:
                return "PS256";
            default:
                return null;
        }
    }

    /**
     * Goes through nameOf, so this is null for an unlisted id.
     */
    public final String getName() {
        return nameOf(id);
    }

    @Override
    public final boolean equals(Object o) {
        int id = this.id;
        return o instanceof CoseAlgorithm && id == ((CoseAlgorithm) o).id;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public final String toString() {
        return "CoseAlgorithm(id=" + id + ")";
    }
}
