/*
 * Defines a checked exception hierarchy in which one abstract base holds the message and each
 * final nested subclass names one failure. Callers can catch the base for every failure or a
 * single subclass for one case.
 */
package pl.obratia.authnkey;

/**
 * Abstract, so only the nested subclasses can be thrown, and since it extends Exception callers
 * must handle or declare it.
 */
public abstract class AuthnkeyError extends Exception {
    public AuthnkeyError(String message) {
        super(message);
    }

    /**
     * Fixed-message subclasses build their text themselves, while the others pass along text
     * supplied by the thrower.
     */
    public static final class ConnectionFailed extends AuthnkeyError {
        public ConnectionFailed() {
            super("Connection failed");
        }
    }

    public static final class FidoAppletNotFound extends AuthnkeyError {
        public FidoAppletNotFound(String message) {
            super(message);
        }
    }

    public static final class NotConnected extends AuthnkeyError {
        public NotConnected() {
            super("Not connected");
        }
    }

    public static final class NotIsoDepTag extends AuthnkeyError {
        public NotIsoDepTag(String message) {
            super(message);
        }
    }

    /**
     * The PIN and user-verification blocked cases take a message so the thrower can add detail.
     */
    public static final class PinBlocked extends AuthnkeyError {
        public PinBlocked(String message) {
            super(message);
        }
    }

    public static final class PinProtocolInitFailed extends AuthnkeyError {
        public PinProtocolInitFailed() {
            super("PIN protocol initialization failed");
        }
    }

    public static final class PinProtocolNotInitialized extends AuthnkeyError {
        public PinProtocolNotInitialized() {
            super("PIN protocol not initialized");
        }
    }

    public static final class UserVerificationRequiredNoPin extends AuthnkeyError {
        public UserVerificationRequiredNoPin() {
            super("User verification required but no PIN set");
        }
    }

    public static final class UvBlocked extends AuthnkeyError {
        public UvBlocked(String message) {
            super(message);
        }
    }
}
