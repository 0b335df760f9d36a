package amazon.communication;

/**
 * Stand-in for the device communication library's MissingCredentialsException (not served by any registry here).
 */
public class MissingCredentialsException extends Exception {
    public MissingCredentialsException(String message) {
        super(message);
    }
}
