package app.session;

import java.util.HashMap;

/** The session map under the name some screens use: the same object as {@link SessionStore#data}. */
public final class SessionData {

    private SessionData() {
    }

    public static final HashMap<String, String> values = SessionStore.data;
}
