package pl.obratia.authnkey;

public final class AuthnkeyError$NotIsoDepTag extends AuthnkeyError {
        /**
         * The caller supplies the full message; nothing is prefixed or appended.
         */
        public AuthnkeyError$NotIsoDepTag(String message) {
            super(message);
        }
    }
