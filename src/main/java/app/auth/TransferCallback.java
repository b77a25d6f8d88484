package app.auth;

/** The home screen reports the user's greeting, profile and balance failure to its host. */
public interface TransferCallback {

    void onStarted(String username);

    void onCompleted(String avatarUrl, int count, boolean inProgress);

    void onFailed(String message);
}
