/*
 * Receives SMS broadcasts and checks each PDU on its own. When a message contains both "mpay" and
 * "tac", ignoring case, it extracts a six-character code. That code is rebroadcast inside the app
 * as the "tac" extra of an "SmsReceiver" intent. An exception is logged and stops processing of
 * the remaining PDUs.
 */
package mpay.apps.mpaywallet.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {
    public static final String TAG = SmsReceiver.class.getSimpleName();

    /**
     * Holds the most recently extracted code on this instance. It is returned again when a
     * matching message lacks "is ".
     */
    public String lastTac = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        try {
            if (bundle != null) {
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                for (Object value : pdusObj) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) value);
                    String phoneNumber = currentMessage.getDisplayOriginatingAddress();

                    String message = currentMessage.getDisplayMessageBody();

                    // Only the sender is logged, not the message body.
                    Log.e(TAG, "Received SMS, Sender: " + phoneNumber);

                    // ignore messages that are not TAC messages
                    if (!message.toLowerCase().contains("mpay") 
						|| !message.toLowerCase().contains("tac")) {
                        continue;
                    }

                    String tac = extractTac(message);
                    Log.e(TAG, "TAC received");

                    // broadcast the TAC to listeners
                    Intent i = new Intent("SmsReceiver");
                    // setPackage limits delivery of the code to this app's own receivers.
                    i.setPackage(context.getPackageName());
                    i.putExtra("tac", tac);
                    context.sendBroadcast(i);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Takes the six characters after the first "is ". For "Your mpay TAC is 123456 valid", indexOf
     * finds "is ", skips its three characters and returns "123456". When "is " is absent, the
     * previous lastTac is returned, which is null before any match.
     */
    public final String extractTac(String message) {
        String is = "is ";
        int iIs = message.indexOf(is);

        if (iIs != -1) {
            iIs += is.length();
            lastTac = message.substring(iIs, iIs + 6);
        }

        return lastTac;
    }
}
