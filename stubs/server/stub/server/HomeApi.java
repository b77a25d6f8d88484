// Stand-in for the wallet app's backend (which can't be had here): its home, account and verification calls.
package stub.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.server.State.Account;
import stub.server.State.Message;
import stub.server.State.Trx;
import stub.server.State.User;
import stub.server.WalletServer.Reply;

/**
 * Stand-in calls of the home, account and verification screens: home info (balances, accounts,
 * cards, status flags, banners), push token, opt-in, profile and photo, inbox, transaction
 * history with its spending analysis, investment overview, marketplace products, and the
 * verification uploads (eKYC face match, documents, parent of a minor).
 */
final class HomeApi {

    private HomeApi() {
    }

    static String avatarUrl(User u) {
        return u == null || u.avatar.isEmpty() ? "" : WalletServer.BASE + "upload/avatar/" + u.avatar;
    }

    static void register(WalletServer s) {
        // HomeFragment2.parseHomeInfo / checkAccountStatus, HomeActivity.loadPromotions, card tabs
        s.userApi("get_home_info_new", c -> {
            User u = c.user();
            State st = c.st;
            List<Object> balances = new ArrayList<>(), masters = new ArrayList<>(), enrolled = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO, totalMaster = BigDecimal.ZERO;
            for (Account a : st.accountsOf(u)) {
                Map<String, Object> j = Json.o("accountNo", a.accountNo, "amount", State.fmt(a.balance), "expDate", a.expDate,
                        "name", a.name, "masked_account_no", MoneyApi.mask(a.accountNo), "cvv_2", a.cvv,
                        "accountGroupID", a.groupId, "accountId", a.accountId, "accountType", a.typeName,
                        "accountTypeID", a.typeId, "accountGroupName", a.groupName, "close_loop", a.closeLoop);
                switch (a.groupId) {
                    case "1":
                        balances.add(j);
                        total = total.add(a.balance);
                        break;
                    case "2":
                        masters.add(j);
                        totalMaster = totalMaster.add(a.balance);
                        break;
                    default:
                        j.putAll(a.card);
                        enrolled.add(j);
                }
            }
            boolean verified = u.kycStatus.equals("1") || u.docStatus.equals("4");
            Map<String, Object> r = Json.o(
                    "uid", u.uid, "mobile_no", u.mobile, "name", u.name,
                    "KYCStatusLookup_id", u.kycStatus, "DocStatusLookup_id", u.docStatus,
                    "countrylookup_id", u.country.isEmpty() ? u.nationality : u.country,
                    "dob", u.dob.matches("\\d{8}") ? u.dob.substring(0, 4) + "-" + u.dob.substring(4, 6) + "-" + u.dob.substring(6) : u.dob, "id_no", u.idno, "avatar", avatarUrl(u),
                    "float_balance", State.fmt(st.floatBalance(u)),
                    "float_flag", st.floatBalance(u).signum() > 0 ? "1" : "0",
                    "unread_inbox_count", Integer.toString(st.unread(u)),
                    "overall_status", u.optIn, "occupation", u.occupation,
                    "accountverification_flag", verified ? "1" : u.docStatus.equals("1") || u.docStatus.equals("3") ? "2" : "0",
                    "occupation_flag", u.occupation.isEmpty() ? "1" : "0",
                    "address_flag", u.address.isEmpty() ? "1" : "0",
                    "event_id", st.setting("event_id"),
                    "first_reload_flag", hasCredit(st, u) ? "0" : "1",
                    "fundtransfer_en", st.setting("fundtransfer_en"),
                    "P2Pfundtransfer_en", st.setting("P2Pfundtransfer_en"),
                    "entertainment_module_flag", st.setting("entertainment_module_flag"),
                    "donation_module_flag", st.setting("donation_module_flag"),
                    "mpay_balance_list", balances, "mpay_master_card_list", masters, "enrolled_card_list", enrolled,
                    "total_acc_bal", State.fmt(total), "total_acc_bal_master", State.fmt(totalMaster),
                    "banner_array", st.data.get("banners"),
                    "promotion_array", Json.write(promotionUrls(st)));
            if (u.loan != null) {
                r.put("loan_info", MoneyApi.loanJson(u.loan));
            }
            return Reply.json(r);
        });
        s.userApi("set_gcm_token", c -> {
            c.user().gcmToken = c.p("gcm_token");
            return Reply.text("00");
        });
        // the reply text is shown in the "Update Successful!" dialog
        s.userApi("update_opt_in_status", c -> {
            c.user().optIn = "1";
            return Reply.text("Thank you. You have opted in to the updated terms of service.");
        });
        // HomeFragment4 / ProfileFragment: "00" = saved
        s.userApi("upload_profile", c -> {
            User u = c.user();
            byte[] img = AuthApi.decode(c.p("image_string"));
            if (img == null || img.length == 0) {
                return Reply.text("01");
            }
            u.avatar = u.uid + "_" + State.now("yyyyMMddHHmmss") + ".jpg";
            c.st.images.put("upload/avatar/" + u.avatar, img);
            return Reply.text("00");
        });
        // ProfileUpdateFragment: {status "00"}
        s.userApi("update_profile", c -> {
            User u = c.user();
            // an occupation-only update (its address section hidden) sends an empty address: the stored one stays
            boolean withAddress = c.p("job_level").isEmpty() || !c.p("address").trim().isEmpty();
            if (withAddress && (c.p("address").trim().isEmpty() || c.p("city").trim().isEmpty() || c.p("add_country").isEmpty())) {
                return Reply.json(Json.o("status", "01", "message", "Address, city and country are required"));
            }
            if (!c.p("job_level").isEmpty()) {
                u.jobLevel = c.p("job_level");
                u.jobSpecialization = c.p("job_specialization");
                u.employer = c.p("employer_name");
                u.occupation = AuthApi.occupation(c.st, u.jobSpecialization, u.jobLevel);
            }
            if (withAddress) {
                u.address = c.p("address");
                u.postcode = c.p("postcode");
                u.city = c.p("city");
                u.state = c.p("state");
                u.province = c.p("province");
                u.country = c.p("add_country");
            }
            return Reply.json(Json.o("status", "00", "message", "Profile updated"));
        });

        // ------------------------------------------------ inbox
        s.userApi("get_inbox_list", c -> {
            List<Object> out = new ArrayList<>();
            for (Message m : c.st.inbox) {
                if (m.uid.equals(c.user().uid)) {
                    out.add(Json.o("id", m.id, "title", m.title, "date", m.date, "unread", m.unread ? "1" : "0"));
                }
            }
            return Reply.json(out);
        });
        s.userApi("get_inbox_detail", c -> {
            Message m = message(c.st, c.user(), c.p("message_id"));
            if (m == null) {
                return Reply.status(404, "Message not found");
            }
            m.unread = false;
            return Reply.json(Json.o("id", m.id, "title", m.title, "stringDate", m.date, "content", m.content));
        });
        // message_id: one id or a JSON array of ids "[12,15]"
        s.userApi("delete_inbox_message", c -> {
            int n = 0;
            for (String id : c.p("message_id").replaceAll("[\\[\\]\"\\s]", "").split(",")) {
                Message m = message(c.st, c.user(), id);
                if (m != null) {
                    c.st.inbox.remove(m);
                    n++;
                }
            }
            return n == 0 ? Reply.status(404, "Message not found") : Reply.text("00");
        });

        // ------------------------------------------------ history
        s.userApi("get_recent_trx_list", c -> {
            Account a = c.st.own(c.user(), c.p("account_no"));
            if (a == null) {
                return Reply.status(404, "Account not found");
            }
            List<Object> rows = rows(c.st, a);
            return Reply.json(Json.o("trx_History_List", rows.subList(0, Math.min(10, rows.size()))));
        });
        s.userApi("get_trx_history_auth", c -> {
            Account a = c.st.own(c.user(), c.p("account_no"));
            if (a == null) {
                return Reply.status(404, "Account not found");
            }
            // the history screen's filter: from_date / to_date (dd-MM-yyyy, whole days) and a search text
            List<Object> rows = new ArrayList<>();
            for (Object o : rows(c.st, a)) {
                if (matches(Json.obj(o), c.p("from_date"), c.p("to_date"), c.p("search"))) {
                    rows.add(o);
                }
            }
            return Reply.json(Json.o("settled", rows, "authorized", pendingRows(c.st, a), "analytic", analytic(c.st, a)));
        });

        // ------------------------------------------------ investment (QuicKash deposits)
        s.userApi("investment_details", c -> {
            BigDecimal principal = BigDecimal.ZERO;
            for (Account a : c.st.accountsOf(c.user())) {
                for (Trx t : c.st.transactions) {
                    if (t.accountNo.equals(a.accountNo) && "Investment".equals(t.category) && t.debit != null) {
                        principal = principal.add(t.debit);
                    }
                }
            }
            BigDecimal interest = principal.multiply(new BigDecimal("0.01")).setScale(2, RoundingMode.HALF_UP);
            return Reply.json(Json.o("accountBalance", State.fmt(principal.add(interest)), "availableBalance", State.fmt(interest),
                    "frozenBalance", "0.00", "pendingPrincipal", State.fmt(principal), "pendingInterest", State.fmt(interest)));
        });
        s.userApi("investment_note", c -> Reply.json(c.st.data.getOrDefault("investment_notes", Json.a())));

        // HomeFragment2.fetchBuyMalaysiaInfo (GET, whole URL): products of the marketplace
        s.api("buymalaysia", c -> Reply.json(c.st.data.get("marketplace")));

        // ------------------------------------------------ verification (KYC)
        // SelfieVerificationFragment: {EKYC_id, status "00" / "03", message, OCR_data{address, nationality}}
        s.userApi("ekyc", c -> {
            User u = c.user();
            byte[] id = AuthApi.decode(c.p("idImgString"));
            byte[] selfie = AuthApi.decode(c.p("selfieImgString"));
            u.ekycId = "EKYC" + c.st.id();
            // the address "read" from the ID: street line(s), "postcode city", state name (UtilityVerificationFragment)
            Map<String, Object> ocr = Json.o("address", u.address.isEmpty() ? "" : u.address + "\n" + u.postcode + " " + u.city + "\n" + stateName(c.st, u.state),
                    "nationality", nationalityName(c.st, u.nationality));
            if (id == null || selfie == null || id.length == 0 || selfie.length == 0) {
                return Reply.json(Json.o("EKYC_id", u.ekycId, "status", "03", "message", "Both the ID photo and the selfie are needed", "OCR_data", ocr));
            }
            if (!AuthApi.facesMatch(id, selfie)) {
                u.docs.put("ekyc", "failed");
                return Reply.json(Json.o("EKYC_id", u.ekycId, "status", "03", "message", "The selfie does not match the ID photo. Please try again.", "OCR_data", ocr));
            }
            u.idImage = id;
            u.selfie = selfie;
            u.docs.put("ekyc", "passed");
            u.docs.put("idType", c.p("idType"));
            return Reply.json(Json.o("EKYC_id", u.ekycId, "status", "00", "message", "Matched", "OCR_data", ocr));
        });
        // RecaptchaFragment.submitRegistration: "File uploaded Successfully."
        s.userApi("uploadImg", c -> {
            User u = c.user();
            if (!c.st.humanTokens.remove(c.p("live_test_data"))) {
                return Reply.status(400, "Human check failed");
            }
            if (c.p("idImgString").isEmpty() || c.p("selfieImgString").isEmpty()) {
                return Reply.status(400, "Failed to upload id image.");
            }
            for (String k : new String[]{"idImageName", "utilityImageName", "selfieImageName"}) {
                String img = c.p(k.replace("ImageName", "ImgString"));
                if (!c.p(k).isEmpty() && !img.isEmpty()) {
                    c.st.documents.put(c.p(k), img);
                }
            }
            u.idImage = AuthApi.decode(c.p("idImgString"));
            u.selfie = AuthApi.decode(c.p("selfieImgString"));
            u.motherMaidenName = c.p("motherMaidenName");
            u.address = c.p("address");
            u.postcode = c.p("postcode");
            u.city = c.p("city");
            u.state = c.p("state");
            u.province = c.p("province");
            u.country = c.p("add_country").isEmpty() ? c.p("country") : c.p("add_country");
            boolean passed = "passed".equals(u.docs.get("ekyc")) && c.p("ekyc_id").equals(u.ekycId);
            u.docStatus = passed ? "4" : "1";
            u.kycStatus = passed ? "1" : "0";
            c.st.message(u, "Account verification", passed ? "Your account is verified. All services are now open to you."
                    : "We received your documents and will verify your account shortly.");
            return Reply.text("File uploaded Successfully.");
        });
        // ParentIdFragment: the parents known by this IC
        s.userApi("is_parent_id_exist", c -> {
            List<Object> out = new ArrayList<>();
            for (User p : c.st.users.values()) {
                if (p.idno.equals(c.p("idno").trim())) {
                    out.add(Json.o("email", p.username, "mobile_no", p.mobile, "name", p.name, "id_img_file", "",
                            "id", p.uid, "table_name", "user"));
                }
            }
            for (Map<String, String> p : c.st.parents) {
                if (p.get("parentIdNo").equals(c.p("idno").trim())) {
                    out.add(Json.o("email", p.get("parentEmail"), "mobile_no", p.get("parentMobileNo"), "name", p.get("parentName"),
                            "id_img_file", p.get("idImageName"), "id", p.get("id"), "table_name", "parent"));
                }
            }
            return Reply.json(out);
        });
        // ParentValidateFragment (existing parent, replaceFlag "1") / ParentVerificationFragment (new parent)
        s.userApi("upload_parent_doc", c -> {
            User u = c.user();
            Map<String, String> parent = new LinkedHashMap<>(c.params);
            if (c.p("parentIdNo").isEmpty() || c.p("parentName").isEmpty()) {
                return Reply.status(400, "Parent details required");
            }
            u.parent = parent;
            u.docStatus = "1";
            if ("1".equals(c.p("replaceFlag"))) {
                return Reply.text("Document updated successfully.");
            }
            if (c.p("idImgString").isEmpty()) {
                return Reply.status(400, "Failed to upload id image.");
            }
            parent.put("id", c.st.id());
            c.st.documents.put(c.p("idImageName"), c.p("idImgString"));
            parent.remove("idImgString");
            c.st.parents.add(parent);
            return Reply.text("File uploaded Successfully.");
        });
    }

    static boolean hasCredit(State st, User u) {
        for (Account a : st.accountsOf(u)) {
            for (Trx t : st.transactions) {
                if (t.accountNo.equals(a.accountNo) && t.credit != null) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<String> promotionUrls(State st) {
        List<String> urls = new ArrayList<>();
        for (Object o : Json.arr(st.data.getOrDefault("promotions", Json.a()))) {
            urls.add(WalletServer.BASE + o);
        }
        return urls;
    }

    static String stateName(State st, String id) {
        for (Map<String, Object> n : st.list("states")) {
            if (Json.s(n, "id").equals(id)) {
                return Json.s(n, "name");
            }
        }
        return id;
    }

    static String nationalityName(State st, String id) {
        for (Map<String, Object> n : st.list("nationalities")) {
            if (Json.s(n, "id").equals(id)) {
                return Json.s(n, "name");
            }
        }
        return "";
    }

    static Message message(State st, User u, String id) {
        for (Message m : st.inbox) {
            if (m.id.equals(id.trim()) && m.uid.equals(u.uid)) {
                return m;
            }
        }
        return null;
    }

    /** The account's settled rows, newest first. */
    static List<Object> rows(State st, Account a) {
        List<Object> out = new ArrayList<>();
        for (Trx t : st.transactions) {
            if (t.accountNo.equals(a.accountNo)) {
                out.add(Json.o("trx_id", t.trxId, "datetimecreated", t.dateTime.substring(0, 16), "trx_detail", t.detail,
                        "Currency", "MYR", "debit_amount", t.debit == null ? "" : State.fmt(t.debit),
                        "credit_amount", t.credit == null ? "" : State.fmt(t.credit), "trx_status_id", t.statusId));
            }
        }
        Collections.reverse(out);
        return out;
    }

    /** Whether a history row (datetimecreated yyyy-MM-dd HH:mm) is within the filter's days and has the search text. */
    static boolean matches(Map<String, Object> row, String from, String to, String search) {
        String day = Json.s(row, "datetimecreated").substring(0, 10);
        if (!from.trim().isEmpty() && day.compareTo(isoDay(from)) < 0) {
            return false;
        }
        if (!to.trim().isEmpty() && day.compareTo(isoDay(to)) > 0) {
            return false;
        }
        return search.trim().isEmpty()
                || Json.s(row, "trx_detail").toLowerCase().contains(search.trim().toLowerCase());
    }

    /** dd-MM-yyyy (or yyyy-MM-dd) as yyyy-MM-dd. */
    static String isoDay(String d) {
        String t = d.trim();
        return t.matches("\\d{2}-\\d{2}-\\d{4}") ? t.substring(6) + "-" + t.substring(3, 5) + "-" + t.substring(0, 2) : t;
    }

    /** Card payments not yet settled: none in this stand-in, every payment settles at once. */
    static List<Object> pendingRows(State st, Account a) {
        return new ArrayList<>();
    }

    /** This month's money in and out and the spending per category in percent. */
    static Map<String, Object> analytic(State st, Account a) {
        String month = State.now("yyyy-MM");
        BigDecimal in = BigDecimal.ZERO, out = BigDecimal.ZERO;
        Map<String, BigDecimal> byCat = new LinkedHashMap<>();
        for (Trx t : st.transactions) {
            if (!t.accountNo.equals(a.accountNo) || !t.dateTime.startsWith(month)) {
                continue;
            }
            if (t.credit != null) {
                in = in.add(t.credit);
            } else {
                out = out.add(t.debit);
                String cat = t.category == null || t.category.isEmpty() ? "Others" : t.category;
                byCat.merge(cat, t.debit, BigDecimal::add);
            }
        }
        List<Object> cats = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> e : byCat.entrySet()) {
            cats.add(Json.o("name", e.getKey(), "percentage",
                    e.getValue().multiply(new BigDecimal(100)).divide(out, 2, RoundingMode.HALF_UP).toPlainString()));
        }
        return Json.o("total_in", State.fmt(in), "total_out", State.fmt(out), "category", cats);
    }
}
