package pl.obratia.authnkey;

public final class AuthnkeyError$FidoAppletNotFound extends AuthnkeyError {
        /**
         * The message comes entirely from the caller and is stored unchanged.
         */
        public AuthnkeyError$FidoAppletNotFound(String message) {
            super(message);
        }
    }
