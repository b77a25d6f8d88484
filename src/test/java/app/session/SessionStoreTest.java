package app.session;

import static app.session.SessionStore.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

import wallet.app.core.utils.PaymentData;

/** One session map under every name the screens use. */
public class SessionStoreTest {

    @After
    public void clear() {
        SessionStore.data.clear();
    }

    @Test
    public void valueWrittenUnderOneNameIsReadUnderAnother() {
        // registration step 1 writes `values`, step 2 reads `data`
        values.put("email", "ann@example.com");
        assertEquals("ann@example.com", SessionStore.data.get("email"));

        // account reset writes `sessionData`, the code screen reads `data`
        SessionStore.sessionData.put("from", "relogin_user");
        assertEquals("relogin_user", SessionStore.data.get("from"));

        // the insurance list writes the class SessionData.values, account selection reads SessionStore.SessionData
        SessionData.values.put("Amount", "12.50");
        assertEquals("12.50", SessionStore.SessionData.get("Amount"));

        // the entertainment screen writes PaymentData.params, the PIN screen reads `data`
        PaymentData.params.put("deno_code", "D10");
        assertEquals("D10", SessionStore.data.get("deno_code"));

        // vouchers use sessionMap
        SessionStore.data.put("VariantId", "7");
        assertEquals("7", SessionStore.sessionMap.get("VariantId"));

        // a removal under one name is seen under every other
        SessionStore.sessionMap.remove("email");
        assertNull(SessionData.values.get("email"));
    }
}
