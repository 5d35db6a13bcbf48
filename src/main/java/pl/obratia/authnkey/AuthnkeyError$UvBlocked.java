package pl.obratia.authnkey;

public final class AuthnkeyError$UvBlocked extends AuthnkeyError {
        /**
         * Free-form caller message; this class adds no text or cause.
         */
        public AuthnkeyError$UvBlocked(String message) {
            super(message);
        }
    }
