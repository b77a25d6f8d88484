// Part of the stand-in for the wallet app's backend (which can't be had here): its in-memory state.
package stub.server;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server's in-memory state: reference data from stubs/data/wallet-data.json and
 * everything the calls change. All access happens under the server's lock (synchronized on this
 * object); tests that read or prepare it from their own thread should do the same.
 */
public final class State {

    public static final String DATA_FILE = "wallet-data.json";
    public static final long OTP_STEP_MILLIS = 30_000L;

    /** Reference data (the data file's top-level keys: settings, banks, billers ...). */
    public final Map<String, Object> data;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();   // by accountId
    public final List<Trx> transactions = new ArrayList<>();
    public final Map<String, String> sessions = new HashMap<>();          // JSESSIONID -> username
    public final Map<String, Long> sessionSeen = new HashMap<>();         // JSESSIONID -> last call (ms)
    public final List<Map<String, String>> requests = new ArrayList<>();  // every request: path, method, params
    public final Map<String, String> smsCodes = new HashMap<>();          // mobile or userID -> code
    public final Map<String, Map<String, String>> pendingRegistrations = new HashMap<>(); // mobile -> details
    public final List<Map<String, String>> sentSms = new ArrayList<>();
    public final java.util.Set<String> verifiedMobiles = new java.util.HashSet<>();
    public final List<BankAccount> bankAccounts = new ArrayList<>();
    public final List<MoneyRequest> moneyRequests = new ArrayList<>();
    public final List<Message> inbox = new ArrayList<>();
    public final List<Voucher> vouchers = new ArrayList<>();
    public final Map<String, List<Map<String, String>>> reservations = new HashMap<>(); // reserve_id -> items
    public final Map<String, String> reservationOwner = new HashMap<>();
    public final List<Map<String, String>> addresses = new ArrayList<>();
    public final List<Map<String, String>> parcels = new ArrayList<>();
    public final List<Gift> gifts = new ArrayList<>();
    public final Map<String, Map<String, String>> paymentTokens = new HashMap<>(); // one-time tokens (card QR, MPASS)
    public final List<Map<String, String>> mpassRequests = new ArrayList<>();
    public final List<Map<String, String>> merchantPayments = new ArrayList<>();
    public final List<Map<String, String>> fpxPayments = new ArrayList<>();

    public final Map<String, BigDecimal> floats = new HashMap<>();               // uid -> float balance
    public final Map<String, String> documents = new LinkedHashMap<>();          // uploaded file name -> Base64
    public final List<Map<String, String>> billPayments = new ArrayList<>();
    public final Map<String, byte[]> images = new HashMap<>();                    // served path -> bytes (avatars)
    public final java.util.Set<String> humanTokens = new java.util.HashSet<>();   // tokens of the human-check page
    public final List<Map<String, String>> parents = new ArrayList<>();
    public final List<Map<String, String>> purchases = new ArrayList<>();
    public final Map<String, Map<String, String>> voucherTokens = new HashMap<>(); // redeem QR token -> serials
    public final Map<String, String> cardEnrolments = new HashMap<>();           // enrolment page token -> uid
    public final java.util.Set<String> fpxDone = new java.util.HashSet<>();       // online payments completed (by checksum)
    public final List<Map<String, String>> mytvOrders = new ArrayList<>();
    public final java.util.Set<String> usedTokens = new java.util.HashSet<>();     // one-time payment QR codes already scanned        // insurance, donations, entertainment

    private int nextId = 1000;

    // ------------------------------------------------------------------ model

    public static final class User {
        public String uid;
        public String username;          // the e-mail the app logs in with
        public String name;
        public String mobile;
        public String idno;
        public String nationality;       // country id, "130" = Malaysia
        public String dob;               // yyyyMMdd
        public String pin;               // the PIN as the app sent it at registration / reset / change
        public String secret;            // the OTP secret given to the app
        public String bioPin = "";       // the extra PIN given to biometric login ("" = off)
        public String kycStatus = "0";   // KYCStatusLookup_id: 0 not verified, 1 verified, 2 blocked
        public String docStatus = "0";   // DocStatusLookup_id: 0 none, 1 submitted, 2 resubmit, 4 approved, 5 rejected
        public String optIn = "1";       // overall_status ("0" asks for opt-in)
        public String occupation = "";
        public String jobLevel = "";
        public String jobSpecialization = "";
        public String employer = "";
        public String address = "";
        public String postcode = "";
        public String city = "";
        public String state = "";
        public String province = "";
        public String country = "";
        public String motherMaidenName = "";
        public String avatar = "";       // file name under upload/avatar/
        public String gcmToken = "";
        public String lastDevice = "";
        public boolean extraAuth;        // next login answers the selfie check
        public String extraAuthToken = "";
        public byte[] selfie;            // reference face (eKYC / document upload)
        public byte[] idImage;
        public String ekycId = "";
        public String marketingFlag = "1";
        public String resetStage = "";   // account reset: "info", "tac"
        public final Map<String, String> docs = new LinkedHashMap<>();
        public final List<String> recent = new ArrayList<>();  // uids sent to, newest first
        public Map<String, String> loan;  // QuickRedit loan or null
        public Map<String, String> parent; // parent of a minor
    }

    public static final class Account {
        public String accountId;
        public String accountNo;
        public String uid;
        public String groupId;          // 1 wallet balance, 2 prepaid MasterCard, 3 enrolled bank card
        public String groupName;
        public String typeId;
        public String typeName;
        public BigDecimal balance = BigDecimal.ZERO;
        public String expDate = "";
        public String name = "";
        public String cvv = "";
        public String closeLoop = "0";
        public String cardPin = "";
        public String serialNo = "";
        public final Map<String, String> card = new LinkedHashMap<>(); // group 3: bank_id, bank_name, ...
    }

    public static final class Trx {
        public String trxId;
        public String accountNo;
        public String dateTime;         // yyyy-MM-dd HH:mm:ss
        public String detail;
        public String category;
        public BigDecimal debit;        // null for a credit
        public BigDecimal credit;       // null for a debit
        public String statusId = "1";
        public BigDecimal balanceAfter;
    }

    public static final class BankAccount {
        public String bankinfoId;
        public String uid;
        public String bankId;
        public String bankName;
        public String accNo;
        public String accDesc;
        public String accTypeId;
        public String docStatusId = "1"; // 1 pending, 2 resubmit, 4 approved, 5 rejected
        public String docName = "";
    }

    public static final class MoneyRequest {
        public String id;
        public String requesterUid;
        public String requesterAccId;
        public String payerUid;
        public BigDecimal amount;
        public String reason;
        public String remark;
        public String created;
        public String expiry;
        public String status = "pending"; // pending, paid, deleted, ignored
    }

    public static final class Message {
        public String id;
        public String uid;
        public String title;
        public String content;
        public String date;
        public boolean unread = true;
    }

    public static final class Voucher {
        public String id;
        public String uid;
        public String serialNo;
        public String variantId;
        public String status = "1";     // 1 active, 2 redeemed, 3 expired
        public String redeemedAt = "";
    }

    public static final class Gift {
        public String id;
        public String typeId;            // event id: 3 Ang Pow, 4 Duit Raya
        public String senderUid;
        public String senderAcc;
        public String senderAlias;
        public String receiverUid;       // null for an invitation to a number not registered
        public String receiverMobile;
        public String receiverAcc;
        public BigDecimal amount;
        public String greeting;
        public String gifId;
        public String date;
        public String status;            // received side: 1 unopened, 2 opened; sent: 2 sent, 3 pending (invite)
        public String trxId = "";
    }

    // ------------------------------------------------------------------ loading

    private State(Map<String, Object> data) {
        this.data = data;
    }

    /** A fresh state from the data file (class path resource, else stubs/data/ under the cwd). */
    public static State load() {
        String text;
        try (InputStream in = State.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
            if (in != null) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } else {
                text = Files.readString(Path.of("stubs", "data", DATA_FILE));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        State s = new State(Json.obj(Json.parse(text)));
        s.seed();
        return s;
    }

    /** The data file's list under key (objects). */
    public List<Map<String, Object>> list(String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        Object v = data.get(key);
        if (v != null) {
            for (Object o : Json.arr(v)) {
                out.add(Json.obj(o));
            }
        }
        return out;
    }

    /** A setting of the data file ("" when missing). */
    public String setting(String key) {
        return Json.s(Json.obj(data.get("settings")), key);
    }

    private void seed() {
        for (Map<String, Object> u : list("users")) {
            User user = new User();
            user.uid = Json.s(u, "uid");
            user.username = Json.s(u, "username");
            user.name = Json.s(u, "name");
            user.mobile = Json.s(u, "mobile");
            user.idno = Json.s(u, "idno");
            user.nationality = Json.s(u, "nationality");
            user.dob = Json.s(u, "dob");
            user.pin = Json.s(u, "pin");
            user.secret = Json.s(u, "secret");
            user.kycStatus = Json.s(u, "kyc_status");
            user.docStatus = Json.s(u, "doc_status");
            user.occupation = Json.s(u, "occupation");
            user.address = Json.s(u, "address");
            user.postcode = Json.s(u, "postcode");
            user.city = Json.s(u, "city");
            user.state = Json.s(u, "state");
            user.country = user.nationality;
            users.put(user.username, user);
            if (!Json.s(u, "float_balance").isEmpty()) {
                floats.put(user.uid, money(Json.s(u, "float_balance")));
            }
            nextId = Math.max(nextId, Integer.parseInt(user.uid) + 1);
            for (Object o : Json.arr(u.getOrDefault("accounts", Json.a()))) {
                Map<String, Object> a = Json.obj(o);
                Account acc = new Account();
                acc.accountId = Json.s(a, "accountId");
                acc.accountNo = Json.s(a, "accountNo");
                acc.uid = user.uid;
                acc.groupId = Json.s(a, "accountGroupID");
                acc.groupName = Json.s(a, "accountGroupName");
                acc.typeId = Json.s(a, "accountTypeID");
                acc.typeName = Json.s(a, "accountType");
                acc.balance = money(Json.s(a, "amount"));
                acc.expDate = Json.s(a, "expDate");
                acc.name = user.name;
                acc.cvv = Json.s(a, "cvv_2");
                acc.cardPin = Json.s(a, "card_pin");
                for (String k : new String[]{"bank_id", "bank_name", "card_type_id", "bank_card_type", "remark",
                        "background_frontcard_url", "bank_logo_url", "visamc_logo_url"}) {
                    if (a.containsKey(k)) {
                        acc.card.put(k, Json.s(a, k));
                    }
                }
                accounts.put(acc.accountId, acc);
                nextId = Math.max(nextId, Integer.parseInt(acc.accountId) + 1);
            }
            for (Object o : Json.arr(u.getOrDefault("bank_accounts", Json.a()))) {
                Map<String, Object> b = Json.obj(o);
                BankAccount ba = new BankAccount();
                ba.bankinfoId = id();
                ba.uid = user.uid;
                ba.bankId = Json.s(b, "bank_id");
                ba.bankName = bankName(ba.bankId);
                ba.accNo = Json.s(b, "acc_no");
                ba.accDesc = Json.s(b, "acc_desc");
                ba.accTypeId = Json.s(b, "acctype_id");
                ba.docStatusId = Json.s(b, "doc_status_id");
                bankAccounts.add(ba);
            }
            for (Object o : Json.arr(u.getOrDefault("inbox", Json.a()))) {
                Map<String, Object> m = Json.obj(o);
                message(user, Json.s(m, "title"), Json.s(m, "content"));
            }
            if (u.get("loan") != null) {
                user.loan = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : Json.obj(u.get("loan")).entrySet()) {
                    user.loan.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            for (Object o : Json.arr(u.getOrDefault("history", Json.a()))) {
                Map<String, Object> h = Json.obj(o);
                Account acc = accountByNo(Json.s(h, "accountNo"));
                String amt = Json.s(h, "amount");
                Trx t = new Trx();
                t.trxId = "TRX" + id();
                t.accountNo = acc.accountNo;
                t.dateTime = Json.s(h, "date");
                t.detail = Json.s(h, "detail");
                t.category = Json.s(h, "category");
                if (amt.startsWith("-")) {
                    t.debit = money(amt.substring(1));
                } else {
                    t.credit = money(amt);
                }
                t.balanceAfter = acc.balance;
                transactions.add(t);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    public synchronized String id() {
        return Integer.toString(nextId++);
    }

    public static BigDecimal money(String s) {
        if (s == null || s.trim().isEmpty()) {
            return BigDecimal.ZERO.setScale(2);
        }
        return new BigDecimal(s.trim().replace(",", "").replace("RM", "").trim()).setScale(2, RoundingMode.HALF_UP);
    }

    /** An amount param, or null when it is not a positive number. */
    public static BigDecimal amount(String s) {
        try {
            BigDecimal b = money(s);
            return b.signum() > 0 ? b : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String fmt(BigDecimal b) {
        return b == null ? "" : b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String now() {
        return now("yyyy-MM-dd HH:mm:ss");
    }

    /** The date n days from now, dd-MM-yyyy. */
    public static String dateAfterDays(int n) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(System.currentTimeMillis() + n * 86_400_000L));
    }

    public BigDecimal floatBalance(User u) {
        return floats.getOrDefault(u.uid, BigDecimal.ZERO.setScale(2));
    }

    /** A pending request past its expiry date becomes "expired". */
    public void expire(MoneyRequest r) {
        try {
            Date end = new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(r.expiry);
            if (r.status.equals("pending") && end.getTime() + 86_400_000L < System.currentTimeMillis()) {
                r.status = "expired";
            }
        } catch (Exception e) {
            // a free-text expiry never expires
        }
    }

    public static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(WalletServer.RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    public static String last4(String s) {
        return s == null || s.length() < 4 ? (s == null ? "" : s) : s.substring(s.length() - 4);
    }

    public String bankName(String bankId) {
        for (Map<String, Object> b : list("banks")) {
            if (Json.s(b, "bank_id").equals(bankId)) {
                return Json.s(b, "bank_name");
            }
        }
        return "";
    }

    // ------------------------------------------------------------------ users and sessions

    public User user(String username) {
        return username == null ? null : users.get(username.trim().toLowerCase(Locale.ROOT));
    }

    public User userByUid(String uid) {
        for (User u : users.values()) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    /** The user whose mobile is the given number, matched on its digits without country prefix 0/6. */
    public User userByMobile(String mobile) {
        String m = normMobile(mobile);
        if (m.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (normMobile(u.mobile).equals(m)) {
                return u;
            }
        }
        return null;
    }

    static String normMobile(String m) {
        if (m == null) {
            return "";
        }
        String d = m.replaceAll("[^0-9]", "");
        if (d.startsWith("60")) {
            d = d.substring(2);
        }
        while (d.startsWith("0")) {
            d = d.substring(1);
        }
        return d;
    }

    /** The user of a session cookie; a session idle longer than settings.session_timeout_minutes ends. */
    public User sessionUser(String sessionId) {
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            return null;
        }
        long now = System.currentTimeMillis();
        String t = setting("session_timeout_minutes");
        long timeout = (t.isEmpty() ? 30 : Long.parseLong(t)) * 60_000L;
        Long seen = sessionSeen.get(sessionId);
        if (seen != null && now - seen > timeout) {
            sessions.remove(sessionId);
            sessionSeen.remove(sessionId);
            return null;
        }
        sessionSeen.put(sessionId, now);
        return user(sessions.get(sessionId));
    }

    public String newSession(User u) {
        String sid = Long.toHexString(WalletServer.RANDOM.nextLong()) + Long.toHexString(WalletServer.RANDOM.nextLong());
        sessions.put(sid.toUpperCase(Locale.ROOT), u.username);
        return sid.toUpperCase(Locale.ROOT);
    }

    /** A new OTP secret (base32 letters). */
    public static String newSecret() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(abc.charAt(WalletServer.RANDOM.nextInt(abc.length())));
        }
        return sb.toString();
    }

    /** The app's generateOtp(pin): HMAC-SHA1 TOTP, key = UTF-8 of secret + pin, 30 s steps, 6 digits. */
    public static String totp(String secret, String pin, long timeMillis) {
        byte[] key = ((secret == null ? "" : secret) + (pin == null ? "" : pin)).getBytes(StandardCharsets.UTF_8);
        if (key.length == 0) {
            key = new byte[]{0};
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / OTP_STEP_MILLIS).array());
            int off = hash[hash.length - 1] & 0x0f;
            int bin = ((hash[off] & 0x7f) << 24) | ((hash[off + 1] & 0xff) << 16) | ((hash[off + 2] & 0xff) << 8) | (hash[off + 3] & 0xff);
            return String.format(Locale.US, "%06d", bin % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The PIN (wallet PIN or biometric PIN) whose OTP this is, within a few steps of now; null if none. */
    public String otpPin(User u, String otp) {
        if (u == null || otp == null || otp.isEmpty()) {
            return null;
        }
        long now = System.currentTimeMillis();
        for (String pin : new String[]{u.pin, u.bioPin}) {
            if (pin == null || pin.isEmpty()) {
                continue;
            }
            for (int step = -4; step <= 2; step++) {
                if (totp(u.secret, pin, now + step * OTP_STEP_MILLIS).equals(otp.trim())) {
                    return pin;
                }
            }
        }
        return null;
    }

    public boolean otpMatches(User u, String otp) {
        return otpPin(u, otp) != null;
    }

    /**
     * Checks a payment token of the app (buildPaymentToken): sha256hex(otp|acc_type_id|accountId|
     * accountNo|ts) + ";" + accountNo masked ######xxxxxx#### + ";-;" + accountType + ";" + ts.
     * Returns the user's account it pays from, or null when it does not verify.
     */
    public Account verifyPaymentToken(User u, String token) {
        if (u == null || token == null) {
            return null;
        }
        String[] f = token.trim().split(";");
        if (f.length < 5) {
            return null;
        }
        String hash = f[0].trim();
        String masked = f[1].trim();
        String ts = f[f.length - 1].trim();
        long now = System.currentTimeMillis();
        try {
            long made = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(ts).getTime();
            if (now - made > 120_000L || made - now > 60_000L) {
                return null; // the QR / token is valid for a minute (plus clock skew)
            }
        } catch (Exception e) {
            return null;
        }
        for (Account a : accountsOf(u)) {
            String m = a.accountNo.length() >= 16 ? a.accountNo.substring(0, 6) + "xxxxxx" + a.accountNo.substring(12, 16) : a.accountNo;
            if (!m.equals(masked)) {
                continue;
            }
            for (String pin : new String[]{u.pin, u.bioPin}) {
                if (pin == null || pin.isEmpty()) {
                    continue;
                }
                for (int step = -6; step <= 2; step++) {
                    String otp = totp(u.secret, pin, now + step * OTP_STEP_MILLIS);
                    for (String type : new String[]{a.typeId, ""}) {
                        if (sha256(otp + "|" + type + "|" + a.accountId + "|" + a.accountNo + "|" + ts).equals(hash)) {
                            return a;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends ("texts") a new 6-digit code to a mobile number or user id and keeps it for the check. */
    public String sendCode(String to) {
        String code = digits(6);
        smsCodes.put(to, code);
        sentSms.add(new LinkedHashMap<>(Map.of("to", to, "code", code, "time", now())));
        return code;
    }

    /** The last code sent to this mobile number or user id (tests read it; the SMS never leaves). */
    public synchronized String lastCode(String to) {
        String c = smsCodes.get(to);
        if (c == null) {
            for (Map.Entry<String, String> e : smsCodes.entrySet()) {
                if (!normMobile(to).isEmpty() && normMobile(e.getKey()).equals(normMobile(to))) {
                    return e.getValue();
                }
            }
        }
        return c;
    }

    // ------------------------------------------------------------------ accounts and money

    public List<Account> accountsOf(User u) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.uid.equals(u.uid)) {
                out.add(a);
            }
        }
        return out;
    }

    public Account wallet(User u) {
        for (Account a : accountsOf(u)) {
            if (a.groupId.equals("1")) {
                return a;
            }
        }
        return null;
    }

    public Account accountByNo(String no) {
        if (no == null) {
            return null;
        }
        String n = no.replace(" ", "").trim();
        for (Account a : accounts.values()) {
            if (a.accountNo.equals(n)) {
                return a;
            }
        }
        return null;
    }

    /** One of the user's accounts, by accountId or accountNo; null when not theirs. */
    public Account own(User u, String idOrNo) {
        if (idOrNo == null || idOrNo.isEmpty()) {
            return null;
        }
        Account a = accounts.get(idOrNo.trim());
        if (a == null) {
            a = accountByNo(idOrNo);
        }
        return a != null && a.uid.equals(u.uid) ? a : null;
    }

    public Account newAccount(User u, String group, String groupName, String typeId, String typeName, String prefix) {
        Account a = new Account();
        a.accountId = id();
        a.accountNo = prefix + digits(16 - prefix.length());
        a.uid = u.uid;
        a.groupId = group;
        a.groupName = groupName;
        a.typeId = typeId;
        a.typeName = typeName;
        a.name = u.name;
        a.expDate = now("MM") + "/" + (Integer.parseInt(now("yy")) + 5);
        a.cvv = digits(3);
        accounts.put(a.accountId, a);
        return a;
    }

    /** Records one history row of an account (and returns it). */
    public Trx record(Account a, BigDecimal debit, BigDecimal credit, String detail, String category, String trxId) {
        Trx t = new Trx();
        t.trxId = trxId;
        t.accountNo = a.accountNo;
        t.dateTime = now();
        t.detail = detail;
        t.category = category;
        t.debit = debit;
        t.credit = credit;
        t.balanceAfter = a.balance;
        transactions.add(t);
        return t;
    }

    public String newTrxId() {
        return "TRX" + now("yyMMddHHmmss") + id();
    }

    /** Takes money from an account: false (and nothing changes) when the balance is too low. */
    public boolean debit(Account from, BigDecimal amount) {
        if (from.groupId.equals("3")) {
            return true; // an enrolled card of another bank is charged by that bank
        }
        if (from.balance.compareTo(amount) < 0) {
            return false;
        }
        from.balance = from.balance.subtract(amount);
        return true;
    }

    /** Pays a payment from an account with one history row; returns the row, or null when funds are short. */
    public Trx pay(Account from, BigDecimal amount, String detail, String category) {
        if (!debit(from, amount)) {
            return null;
        }
        return record(from, amount, null, detail, category, newTrxId());
    }

    /** Moves money between two accounts with a history row on each side; null when funds are short. */
    public Trx transfer(Account from, Account to, BigDecimal amount, String detailOut, String detailIn, String category) {
        if (!debit(from, amount)) {
            return null;
        }
        String id = newTrxId();
        to.balance = to.balance.add(amount);
        record(to, null, amount, detailIn, "Transfer In", id);
        return record(from, amount, null, detailOut, category, id);
    }

    public Message message(User u, String title, String content) {
        Message m = new Message();
        m.id = id();
        m.uid = u.uid;
        m.title = title;
        m.content = content;
        m.date = now("dd MMM yyyy hh:mm a");
        inbox.add(0, m);
        return m;
    }

    public int unread(User u) {
        int n = 0;
        for (Message m : inbox) {
            if (m.uid.equals(u.uid) && m.unread) {
                n++;
            }
        }
        return n;
    }

    /** Vouchers of a variant still for sale (the data file's stock less those sold). */
    public int stock(Map<String, Object> variant) {
        String s = Json.s(variant, "stock");
        int stock = s.isEmpty() ? 100 : Integer.parseInt(s);
        for (Voucher v : vouchers) {
            if (v.variantId.equals(Json.s(variant, "id"))) {
                stock--;
            }
        }
        return Math.max(stock, 0);
    }

    public Map<String, Object> find(String listKey, String field, String value) {
        for (Map<String, Object> m : list(listKey)) {
            if (Json.s(m, field).equals(value)) {
                return m;
            }
        }
        return null;
    }
}
