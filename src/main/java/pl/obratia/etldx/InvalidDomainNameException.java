/*
 * Unchecked exception for a string that is not a domain name, quoting that string in its message.
 */
package pl.obratia.etldx;

public final class InvalidDomainNameException extends IllegalArgumentException {
    public InvalidDomainNameException(String name) {
        super("not a domain name: '" + name + "'");
    }
}
