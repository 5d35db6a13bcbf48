package pl.obratia.authnkey;

public final class AuthnkeyError$NotConnected extends AuthnkeyError {
        /**
         * Takes no arguments, so every instance carries the same message.
         */
        public AuthnkeyError$NotConnected() {
            super("Not connected");
        }
    }
