package pl.obratia.authnkey;

public final class AuthnkeyError$PinBlocked extends AuthnkeyError {
        /**
         * The caller's message is passed to Exception unchanged, without a cause.
         */
        public AuthnkeyError$PinBlocked(String message) {
            super(message);
        }
    }
