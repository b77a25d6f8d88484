/*
 * Tests that build raw SMS-DELIVER PDUs, hand them to SmsReceiver.onReceive in an SMS_RECEIVED
 * intent, and read back the broadcasts the application sent. deliverPdu encodes the sender in
 * swapped semi-octets and packs the text as 7-bit septets. The receiver is checked to broadcast
 * the code from a TAC text, including when it sits in the second PDU, and to broadcast nothing for
 * other texts with digits.
 */
package mpay.apps.mpaywallet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The code of the wallet's TAC text message is passed on to the code screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsReceiverTest {

    /** A GSM SMS-DELIVER PDU (no SMSC, 7-bit text of GSM letters, digits and punctuation). */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                 // no SMSC
        out.write(0x04);                 // SMS-DELIVER
        // The address length counts digits, not bytes: "60123456789" gives 11.
        out.write(from.length());        // sender: number of digits
        out.write(0x81);                 // unknown numbering, ISDN
        for (int i = 0; i < from.length(); i += 2) {
            int lo = from.charAt(i) - '0';
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            // Digits are packed two per byte with the second digit in the high nibble, and an odd
            // count is padded with F. "60123456789" becomes 06 21 43 65 87 F9.
            out.write((hi << 4) | lo);
        }
        out.write(0x00);                 // protocol id
        out.write(0x00);                 // 7-bit default alphabet
        // A fixed seven-byte time stamp; no assertion depends on it.
        out.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
        // The user data length counts septets, one per character. That is why only characters
        // whose low seven bits equal their GSM code (letters, digits, space, '.' and ',') are
        // used.
        out.write(text.length());        // septets
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            acc |= (text.charAt(i) & 0x7F) << bits;
            bits += 7;
            // Septets are packed least significant bit first. For "Yo", 0x59 and then 0x6F<<7 give
            // acc=0x37D9 after 14 bits, so 0xD9 is written and 6 bits (0x37) are left over.
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // The leftover bits, under 8, become the final byte, in the example 0x37.
        if (bits > 0) out.write(acc & 0xFF);
        return out.toByteArray();
    }

    @Test
    public void tacMessageIsBroadcastWithItsCode() {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{deliverPdu("60123456789", "Your MPay TAC is 482913. Do not share it.")});
        sms.putExtra("format", "3gpp");

        // The receiver is called directly, so the broadcast it sends is only recorded by the
        // application shadow.
        new SmsReceiver().onReceive(app, sms);

        Intent tac = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("SmsReceiver".equals(i.getAction())) tac = i;
        }
        assertNotNull("no TAC broadcast", tac);
        assertEquals(app.getPackageName(), tac.getPackage());
        // Only the six digits are passed on, not the surrounding text.
        assertEquals("482913", tac.getStringExtra("tac"));
    }

    /** A long text arrives in two parts; the code in the second part is still passed on. */
    @Test
    public void tacInTheSecondPartIsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{
                deliverPdu("60123456789", "Dear customer, thank you for registering."),
                deliverPdu("60123456789", "Your MPay TAC is 482913. Do not share it.")});
        sms.putExtra("format", "3gpp");

        new SmsReceiver().onReceive(app, sms);

        Intent tac = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("SmsReceiver".equals(i.getAction())) tac = i;
        }
        assertNotNull("no TAC broadcast", tac);
        assertEquals("482913", tac.getStringExtra("tac"));
    }

    @Test
    public void otherMessagesAreIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{deliverPdu("60123456789", "Your parcel is 123456 at the door.")});

        new SmsReceiver().onReceive(app, sms);

        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // "123456" is six digits too, yet no "SmsReceiver" broadcast may appear, so a code
            // alone does not trigger the receiver.
            assertTrue(!"SmsReceiver".equals(i.getAction()));
        }
    }
}
