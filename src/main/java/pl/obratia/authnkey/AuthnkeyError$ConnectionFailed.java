package pl.obratia.authnkey;

public final class AuthnkeyError$ConnectionFailed extends AuthnkeyError {
        /**
         * Fixed message with no cause; the underlying failure is not attached.
         */
        public AuthnkeyError$ConnectionFailed() {
            super("Connection failed");
        }
    }
