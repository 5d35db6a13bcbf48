package pl.obratia.authnkey;

public final class AuthnkeyError$PinProtocolInitFailed extends AuthnkeyError {
        /**
         * Constant message; no cause or detail from the failed initialization.
         */
        public AuthnkeyError$PinProtocolInitFailed() {
            super("PIN protocol initialization failed");
        }
    }
