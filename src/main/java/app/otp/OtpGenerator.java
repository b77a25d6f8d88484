package app.otp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pieces of the payment token (SecurityPinFragment.buildPaymentToken): the token's time stamp and
 * the hash that binds the PIN's one-time password to the paying account and that time stamp.
 */
public final class OtpGenerator {

    private OtpGenerator() {
    }

    /** The time stamp of a payment token: the current UTC time as yyyyMMddHHmmss. */
    public static String generateOtp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Lower-case hex SHA-256 of otp, accTypeId, accountId, accountNo and dateTime joined with "|"
     * (a null part counts as "").
     */
    public static String buildPayload(String otp, String accTypeId, String accountId, String accountNo, String dateTime) {
        String joined = String.join("|", nz(otp), nz(accTypeId), nz(accountId), nz(accountNo), nz(dateTime));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(joined.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
