package amazon.communication;

/**
 * Stand-in for the device communication library's TimeoutException (not served by any registry here).
 */
public class TimeoutException extends Exception {
    public TimeoutException(String message) {
        super(message);
    }
}
