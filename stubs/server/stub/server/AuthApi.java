// Stand-in for the wallet app's backend (which can't be had here): its start, sign-up and sign-in calls.
package stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

import stub.server.State.Account;
import stub.server.State.User;
import stub.server.WalletServer.Reply;

/**
 * Stand-in calls of start, sign-up and sign-in: version check, server time, registration with the
 * SMS code, login with the 6-digit PIN (and the selfie check), biometric PIN, PIN change, account
 * reset on a new device. Reply formats follow the calling code (IntroFragment, RegisterStep2/Tac,
 * WalletPinFragment, SecurityPinFragment, AccountResetFragment).
 */
final class AuthApi {

    private AuthApi() {
    }

    static void register(WalletServer s) {
        // IntroFragment.handleVersionResponse: {islatest "1"/"0", android_store_minimum}
        s.api("app_latest_vrersion", c -> {
            String latest = c.st.setting("latest_version");
            return Reply.json(Json.o(
                    "islatest", compareVersions(c.p("version"), latest) >= 0 ? "1" : "0",
                    "latest_version", latest,
                    "android_store_minimum", c.st.setting("android_store_minimum")));
        });
        // WalletApplication / SecurityPinFragment: {status "00", timeLong}
        s.api("sntpsvrtime", c -> Reply.json(Json.o("status", "00", "timeLong", Long.toString(System.currentTimeMillis()))));

        // RegisterStep1Fragment, ProfileUpdateFragment, UtilityVerificationFragment
        s.api("nationality_job_specialise_level", c -> Reply.json(Json.o(
                "nationality", c.st.data.get("nationalities"),
                "job_specialization", c.st.data.get("job_specializations"),
                "job_level", c.st.data.get("job_levels"))));
        s.api("state_list", c -> Reply.json(c.st.data.get("states")));

        // RegisterStep2Fragment: any body moves on; errors keep the user on the screen
        s.api("requestReg", c -> {
            for (String k : new String[]{"name", "nationality", "idno", "email", "mobileno", "dob"}) {
                if (c.p(k).trim().isEmpty()) {
                    return Reply.status(400, "Missing " + k);
                }
            }
            String taken = taken(c.st, c.p("email"), c.p("mobileno"), c.p("idno"));
            if (taken != null) {
                return Reply.status(400, taken);
            }
            Map<String, String> reg = new LinkedHashMap<>(c.params);
            reg.put("verified", "0");
            c.st.pendingRegistrations.put(State.normMobile(c.p("mobileno")), reg);
            return Reply.json(Json.o("status", "00", "message", "Registration request received"));
        });
        // "1": the SMS code screen comes next (setting tac_enabled)
        s.api("isTAC_enabled", c -> Reply.text(c.st.setting("tac_enabled")));

        // RegisterTacFragment: {message, serial_no}; the code itself goes out by "SMS" (kept here)
        s.api("requestTACReg", c -> {
            String mobile = c.p("mobile_no").trim();
            if (mobile.isEmpty()) {
                return Reply.status(400, "Mobile number required");
            }
            c.st.sendCode(mobile);
            return Reply.json(Json.o(
                    "message", "A TAC has been sent to your mobile number ending with " + State.last4(mobile) + ".",
                    "serial_no", State.digits(4)));
        });
        s.api("validateTACReg", c -> {
            String mobile = c.p("mobile_no").trim();
            String code = c.st.smsCodes.get(mobile);
            if (code == null || !code.equals(c.p("tac").trim())) {
                return Reply.text("0");
            }
            c.st.smsCodes.remove(mobile);
            Map<String, String> reg = c.st.pendingRegistrations.get(State.normMobile(mobile));
            if (reg != null) {
                reg.put("verified", "1");
            }
            c.st.verifiedMobiles.add(State.normMobile(mobile));
            return Reply.text("1");
        });

        // WalletPinFragment.registerNewUser: the body is the OTP secret; 400 shows the body
        s.api("reg_new_user", c -> {
            String mobile = c.p("mobileno");
            String email = c.p("email").trim().toLowerCase();
            if (email.isEmpty() || mobile.isEmpty() || c.p("idno").isEmpty() || c.p("name").isEmpty()) {
                return Reply.status(400, "Incomplete registration details");
            }
            if (!c.p("pincode").matches("\\d{6}")) {
                return Reply.status(400, "The PIN must be 6 digits");
            }
            if ("1".equals(c.st.setting("tac_enabled")) && !c.st.verifiedMobiles.contains(State.normMobile(mobile))) {
                return Reply.status(400, "Mobile number not verified");
            }
            String taken = taken(c.st, email, mobile, c.p("idno"));
            if (taken != null) {
                return Reply.status(400, taken);
            }
            User u = new User();
            u.uid = c.st.id();
            u.username = email;
            u.name = c.p("name");
            u.mobile = mobile;
            u.idno = c.p("idno");
            u.nationality = c.p("nationality");
            u.country = u.nationality;
            u.dob = c.p("dob");
            u.pin = c.p("pincode");
            u.secret = State.newSecret();
            u.employer = c.p("EmployerName");
            u.jobLevel = c.p("job_level");
            u.jobSpecialization = c.p("job_specialization");
            u.marketingFlag = c.p("marketingflag");
            u.occupation = occupation(c.st, u.jobSpecialization, u.jobLevel);
            c.st.users.put(u.username, u);
            c.st.pendingRegistrations.remove(State.normMobile(mobile));
            Account w = c.st.newAccount(u, "1", "MPay Balance", "13", "MPay Wallet", "888801");
            w.closeLoop = "0";
            c.st.message(u, "Welcome to MPay", "Dear " + u.name + ", your wallet account " + w.accountNo
                    + " is ready. Verify your account to use every service.");
            if (!c.p("promo_code").isEmpty()) {
                c.st.message(u, "Promo code", "Promo code " + c.p("promo_code") + " was noted with your registration.");
            }
            return Reply.text(u.secret).session(c.st.newSession(u));
        });

        // SecurityPinFragment / WalletPinFragment: "Authenticated", or JSON {msg, extraAuthToken}; 401 on a bad PIN
        s.api("login", c -> {
            User u = c.st.user(c.p("username"));
            if (u == null || !c.st.otpMatches(u, c.p("OTP"))) {
                return Reply.status(401, "Invalid Security Pin");
            }
            String device = device(c);
            if (u.extraAuth || (u.selfie != null && !u.lastDevice.isEmpty() && !u.lastDevice.equals(device))) {
                u.extraAuth = true;
                u.extraAuthToken = Long.toHexString(WalletServer.RANDOM.nextLong());
                return Reply.json(Json.o("msg", "Extra Authentication Required", "extraAuthToken", u.extraAuthToken));
            }
            u.lastDevice = device;
            return Reply.text("Authenticated").session(c.st.newSession(u));
        });

        // selfie check: {status "00" | other, msg}; compares the selfie with the reference photo
        s.api("faceverification", c -> {
            User u = c.st.user(c.p("username"));
            if (u == null) {
                return Reply.json(Json.o("status", "01", "msg", "Unknown user"));
            }
            byte[] selfie = decode(c.p("selfie_Base64"));
            byte[] reference = u.selfie != null ? u.selfie : u.idImage;
            if (selfie == null || selfie.length == 0) {
                return Reply.json(Json.o("status", "01", "msg", "No selfie received"));
            }
            if (reference == null) {
                return Reply.json(Json.o("status", "01", "msg", "No photo on record to compare with"));
            }
            if (!facesMatch(selfie, reference)) {
                return Reply.json(Json.o("status", "01", "msg", "Face does not match our record"));
            }
            u.extraAuth = false;
            u.lastDevice = "";
            return Reply.json(Json.o("status", "00", "msg", "Face verified"));
        });

        // the biometric PIN the app keeps to log in by fingerprint
        s.userApi("setbiologin", c -> {
            User u = c.user();
            u.bioPin = State.digits(6);
            return Reply.text(u.bioPin);
        });
        s.userApi("pinchallenge", c -> {
            User u = c.user();
            String pin = c.st.otpPin(u, c.p("otp"));
            return pin != null && pin.equals(u.pin) ? Reply.text("00") : Reply.status(401, "Invalid Security PIN");
        });
        // change the wallet PIN: otp of the old PIN
        s.userApi("set_TFA_pincode_reset", c -> {
            User u = c.user();
            if (!c.p("username").isEmpty() && c.st.user(c.p("username")) != u) {
                return Reply.status(400, "Wrong user");
            }
            String old = c.st.otpPin(u, c.p("otp"));
            if (old == null || !old.equals(u.pin)) {
                return Reply.status(401, "Invalid Security PIN");
            }
            if (!c.p("pincode").matches("\\d{6}") || !checksumOk(c, "TFAPincode")) {
                return Reply.status(400, "Invalid new PIN");
            }
            u.pin = c.p("pincode");
            u.bioPin = "";
            c.st.message(u, "Security PIN changed", "Your 6-digit security PIN was changed on " + State.now() + ".");
            return Reply.text("00");
        });

        // account reset on a new device (AccountResetFragment, RegisterTacFragment, WalletPinFragment)
        s.api("is_user_info_exist", c -> {
            User u = c.st.user(c.p("email"));
            if (u == null || !State.normMobile(u.mobile).equals(State.normMobile(c.p("mobileno")))
                    || !u.idno.equalsIgnoreCase(c.p("idno").trim())) {
                return Reply.text("0");
            }
            u.resetStage = "info";
            return Reply.text("1");
        });
        s.api("requestTAC", c -> {
            User u = c.st.user(c.p("userID"));
            if (u == null || u.resetStage.isEmpty()) {
                return Reply.status(400, "Unknown account");
            }
            c.st.sendCode(u.username);
            return Reply.json(Json.o(
                    "message", "A TAC has been sent to your mobile number ending with " + State.last4(u.mobile) + ".",
                    "serial_no", State.digits(4)));
        });
        s.api("validateTAC", c -> {
            User u = c.st.user(c.p("userID"));
            String code = u == null ? null : c.st.smsCodes.get(u.username);
            if (code == null || !code.equals(c.p("tac").trim()) || u.resetStage.isEmpty()) {
                return Reply.text("0");
            }
            c.st.smsCodes.remove(u.username);
            u.resetStage = "tac";
            return Reply.text("1");
        });
        s.api("set_TFA_pincode", c -> {
            User u = c.st.user(c.p("username"));
            boolean tacOn = "1".equals(c.st.setting("tac_enabled"));
            if (u == null || !(u.resetStage.equals("tac") || (!tacOn && u.resetStage.equals("info")))) {
                return Reply.status(403, "Account reset not verified");
            }
            if (!c.p("pincode").matches("\\d{6}") || !checksumOk(c, "TFAPincode")) {
                return Reply.status(400, "Invalid PIN");
            }
            u.pin = c.p("pincode");
            u.resetStage = "pin";
            return Reply.text("00");
        });
        s.api("reset_TFA_secret", c -> {
            User u = c.st.user(c.p("username"));
            if (u == null || !u.resetStage.equals("pin") || !checksumOk(c, "TFASecretReset")) {
                return Reply.status(403, "Account reset not verified");
            }
            u.secret = State.newSecret();
            u.bioPin = "";
            c.st.sessions.values().removeIf(name -> name.equals(u.username));
            return Reply.text(u.secret);
        });
        s.api("set_TFA_enabled", c -> {
            User u = c.st.user(c.p("username"));
            if (u == null || !u.resetStage.equals("pin") || !u.pin.equals(c.p("pincode")) || !checksumOk(c, "TFAEnabled")) {
                return Reply.status(403, "Account reset not verified");
            }
            u.resetStage = "";
            u.lastDevice = "";
            c.st.message(u, "Account reset", "Your account was set up on a new device on " + State.now() + ".");
            return Reply.text("00");
        });

        // test helper: the last SMS code sent to ?mobile= or ?userID=
        s.page("test/sms", c -> {
            String to = !c.p("mobile").isEmpty() ? c.p("mobile") : c.p("userID");
            String code = c.st.lastCode(to);
            return code == null ? Reply.status(404, "no code sent to " + to) : Reply.text(code);
        });
    }

    /** The fixed checksum the app sends (R.string.<name>_checksum), as the data file's settings hold it. */
    static boolean checksumOk(WalletServer.Call c, String name) {
        String expected = c.st.setting(name + "_checksum");
        return expected.isEmpty() ? !c.p("checksum").isEmpty() : expected.equals(c.p("checksum"));
    }

    static String device(WalletServer.Call c) {
        return c.p("platform") + "/" + c.p("os_version") + "/" + c.p("phone_model");
    }

    /** Why these details can't register again, or null. */
    static String taken(State st, String email, String mobile, String idno) {
        if (st.user(email) != null) {
            return "This e-mail is already registered";
        }
        if (st.userByMobile(mobile) != null) {
            return "This mobile number is already registered";
        }
        for (User u : st.users.values()) {
            if (u.idno.equalsIgnoreCase(idno.trim())) {
                return "This ID number is already registered";
            }
        }
        return null;
    }

    /** "specialisation-level" as the profile shows it; the app sends the level's name. */
    static String occupation(State st, String specId, String level) {
        String spec = "";
        for (Map<String, Object> m : st.list("job_specializations")) {
            if (Json.s(m, "id").equals(specId)) {
                spec = Json.s(m, "job_specialization_name");
            }
        }
        String lvl = level;
        for (Map<String, Object> m : st.list("job_levels")) {
            if (Json.s(m, "id").equals(level)) {
                lvl = Json.s(m, "job_level_name");
            }
        }
        return spec.isEmpty() ? lvl : spec + "-" + lvl;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().isEmpty() ? new String[0] : a.trim().split("\\.");
        String[] y = b.trim().isEmpty() ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0;
            int q = i < y.length ? num(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return x.length == 0 && y.length > 0 ? -1 : 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Base64 as Android sends it (line breaks allowed); null when it is not Base64. */
    static byte[] decode(String b64) {
        if (b64 == null || b64.isEmpty()) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(b64.replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The face match stand-in: two pictures match when their 16x16 grey thumbnails differ by less
     * than 12 % on average (same byte content also matches; undecodable pictures otherwise don't).
     */
    static boolean facesMatch(byte[] a, byte[] b) {
        if (java.util.Arrays.equals(a, b)) {
            return true;
        }
        int[] x = thumb(a);
        int[] y = thumb(b);
        if (x == null || y == null) {
            return false;
        }
        long diff = 0;
        for (int i = 0; i < x.length; i++) {
            diff += Math.abs(x[i] - y[i]);
        }
        return diff / (double) x.length < 255 * 0.12;
    }

    private static int[] thumb(byte[] img) {
        try {
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(img));
            if (in == null) {
                return null;
            }
            int n = 16;
            int[] out = new int[n * n];
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    int rgb = in.getRGB(x * in.getWidth() / n, y * in.getHeight() / n);
                    out[y * n + x] = (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255)) / 3;
                }
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
