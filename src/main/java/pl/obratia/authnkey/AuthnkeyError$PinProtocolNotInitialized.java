package pl.obratia.authnkey;

public final class AuthnkeyError$PinProtocolNotInitialized extends AuthnkeyError {
        /**
         * Constant message shared by all instances; no arguments are accepted.
         */
        public AuthnkeyError$PinProtocolNotInitialized() {
            super("PIN protocol not initialized");
        }
    }
