package app.auth;

/** Receives the reply of one server call made through app.api.ApiRequests. */
public interface StatusCallback {

    /** An error reply: the request's tag, the HTTP status and the reply body. */
    void onStatusUpdate(String tag, int code, String body);

    /** A successful reply: its body ("" when empty) and the request's tag. */
    void onMessage(String body, String tag);
}
