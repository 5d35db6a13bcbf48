package pl.obratia.authnkey;

/**
 * Abstract and checked, so callers must catch or declare every subclass.
 */
public abstract class AuthnkeyError extends Exception {
    public AuthnkeyError(String message) {
        super(message);
    }
}
