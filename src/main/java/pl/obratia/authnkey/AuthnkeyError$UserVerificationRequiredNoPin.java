package pl.obratia.authnkey;

public final class AuthnkeyError$UserVerificationRequiredNoPin extends AuthnkeyError {
        /**
         * Constant message; no constructor accepts a custom message or cause.
         */
        public AuthnkeyError$UserVerificationRequiredNoPin() {
            super("User verification required but no PIN set");
        }
    }
