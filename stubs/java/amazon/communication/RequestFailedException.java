package amazon.communication;

/**
 * Stand-in for the device communication library's RequestFailedException (not served by any registry here).
 */
public class RequestFailedException extends Exception {
    public RequestFailedException(String message) {
        super(message);
    }
}
