package app.badge;

/** A launcher badge count could not be delivered. */
public class BadgeException extends Exception {

    public BadgeException(String message) {
        super(message);
    }
}
