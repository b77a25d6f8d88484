package wallet.app.core.utils;

import java.util.HashMap;

import app.session.SessionStore;

/** The session map under the name the entertainment screen uses: the same object as SessionStore.data. */
public final class PaymentData {

    private PaymentData() {
    }

    public static final HashMap<String, String> params = SessionStore.data;
}
