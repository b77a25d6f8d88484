// Stand-in for the wallet app's backend (which can't be had here): its calls that move money.
package stub.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stub.server.State.Account;
import stub.server.State.BankAccount;
import stub.server.State.MoneyRequest;
import stub.server.State.Trx;
import stub.server.State.User;
import stub.server.WalletServer.Call;
import stub.server.WalletServer.Reply;

/**
 * Stand-in calls that move money: account lists, transfers (own, other user, QR, bank, QuicKash,
 * float), payment and money requests, bank accounts, merchant QR / MPASS payments, top-ups, bills,
 * QuickRedit repayment. Every move changes balances and leaves history rows. Field names and
 * status values follow SecurityPinFragment and the other calling screens.
 */
final class MoneyApi {

    private MoneyApi() {
    }

    static final BigDecimal MAX = new BigDecimal("10000.00");

    static void register(WalletServer s) {
        s.userApi("account_list_with_condition", c -> {
            User u = c.user();
            List<Object> out = new ArrayList<>();
            for (Account a : c.st.accountsOf(u)) {
                if (listed(c.p("listacctype"), a.groupId)) {
                    out.add(accountJson(a));
                }
            }
            return Reply.json(out);
        });

        // FundTransferFragment2 / RequestPaymentFragment / RayaDetailsFragment: {user_exist, name, acc_id}
        s.userApi("validate_acc_no", c -> {
            Account a = recipient(c.st, c.p("recipient_type"), c.p("account_number"));
            if (a == null) {
                return Reply.json(Json.o("user_exist", "0", "name", ""));
            }
            return Reply.json(Json.o("user_exist", "1", "name", c.st.userByUid(a.uid).name,
                    "acc_id", a.accountId, "account_no", a.accountNo));
        });
        // QrTransferFragment: the whole "0001;..." QR message
        s.userApi("validate_acc_no_pay", c -> {
            Account a = accountOfQr(c.st, c.p("account_number"));
            return a == null ? Reply.json(Json.o("user_exist", "0", "name", ""))
                    : Reply.json(Json.o("user_exist", "1", "name", c.st.userByUid(a.uid).name));
        });
        s.userApi("get_recent_list", c -> {
            List<Object> out = new ArrayList<>();
            for (String uid : c.user().recent) {
                User r = c.st.userByUid(uid);
                if (r != null) {
                    out.add(Json.o("userlogin_uid", r.uid, "name", r.name, "mobile_no", r.mobile, "user_profile_pic", r.avatar));
                }
            }
            return Reply.json(out);
        });

        // own account / another user: status "1" with the receipt keys, else {status "0", msg}
        s.userApi("transfer_fund", c -> {
            User u = c.user();
            Reply bad = checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            Account from = c.st.own(u, c.p("srcAcc"));
            Account to = recipient(c.st, c.p("recipientType"), c.p("destAcc"));
            BigDecimal amt = State.amount(c.p("amount"));
            String err = from == null ? "Invalid source account" : to == null ? "Invalid recipient account"
                    : to == from ? "Cannot transfer to the same account"
                    : gate(c.st, u, !to.uid.equals(u.uid)) != null ? gate(c.st, u, !to.uid.equals(u.uid)) : amountError(amt);
            if (err != null) {
                return fail("0", err);
            }
            return p2p(c, u, from, to, amt, c.p("reference"), c.p("remark"), "Fund Transfer", "1");
        });
        // pay to a scanned "0001;..." QR
        s.userApi("payByScan", c -> {
            User u = c.user();
            Reply bad = checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            Account from = c.st.own(u, c.p("srcAcc"));
            Account to = accountOfQr(c.st, c.p("destAcc"));
            BigDecimal amt = State.amount(c.p("amount"));
            String err = from == null ? "Invalid source account" : to == null ? "Invalid QR code"
                    : to == from ? "Cannot transfer to the same account"
                    : gate(c.st, u, !to.uid.equals(u.uid)) != null ? gate(c.st, u, !to.uid.equals(u.uid)) : amountError(amt);
            if (err != null) {
                return fail("0", err);
            }
            return p2p(c, u, from, to, amt, c.p("reference"), c.p("remark"), "QR Transfer", "1");
        });
        // to my own bank account (approved ones only), with the bank fee
        s.userApi("transfer_other_bank", c -> {
            User u = c.user();
            Reply bad = checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            Account from = c.st.own(u, c.p("srcAcc"));
            BankAccount bank = bankAccount(c.st, u, c.p("destBankAcc"));
            BigDecimal amt = State.amount(c.p("amount"));
            BigDecimal fee = State.money(c.st.setting("bank_transfer_fee"));
            String err = from == null ? "Invalid source account" : bank == null ? "Bank account not enrolled"
                    : !approved(bank) ? "Bank account not approved yet" : gate(c.st, u, true) != null ? gate(c.st, u, true) : amountError(amt);
            if (err != null) {
                return fail("0", err);
            }
            Trx t = c.st.pay(from, amt.add(fee), "Transfer to " + bank.bankName + " " + mask(bank.accNo), "Bank Transfer");
            if (t == null) {
                return fail("0", "Insufficient balance");
            }
            Map<String, Object> r = receipt(t, from, bank.accNo, amt);
            r.put("ServiceCharge", State.fmt(fee));
            r.put("GST", "0.00");
            return Reply.json(r);
        });
        // QuicKash deposit for a third party: {Header{status, message}, Body{transfer_details{...}, url_scheme}}
        s.userApi("fundtransferQuickash", c -> {
            User u = c.user();
            Account from = c.st.own(u, c.p("srcAcc"));
            BankAccount bank = bankAccount(c.st, u, c.p("destBankAcc"));
            BigDecimal amt = State.amount(c.p("amount"));
            String err = !c.st.otpMatches(u, c.p("otp")) ? "Invalid Security PIN" : from == null ? "Invalid source account"
                    : bank == null || !bank.bankId.equals("9000") ? "QuicKash account not enrolled"
                    : !approved(bank) ? "QuicKash account not approved yet" : gate(c.st, u, true) != null ? gate(c.st, u, true) : amountError(amt);
            String scheme = c.p("PID").isEmpty() ? "" : "quickash.scheme://quickash?refID=" + c.p("thirdparty_refID");
            if (err == null) {
                Trx t = c.st.pay(from, amt, "QuicKash deposit " + mask(bank.accNo), "Investment");
                if (t != null) {
                    Map<String, Object> d = Json.o("trx_id", t.trxId, "Transaction Status", "Successful",
                            "Date Time", dateTime(t), "Balance", State.fmt(from.balance), "destinationAccount", bank.accNo,
                            "Amount", State.fmt(amt), "ServiceCharge", "0.00", "GST", "0.00");
                    return Reply.json(Json.o("Header", Json.o("status", "00", "message", "Successful"),
                            "Body", Json.o("transfer_details", d, "url_scheme", scheme)));
                }
                err = "Insufficient balance";
            }
            return Reply.json(Json.o("Header", Json.o("status", "01", "message", err),
                    "Body", Json.o("transfer_details", Json.o(), "url_scheme", scheme)));
        });
        // float balance to an account: {status "00", amount, destinationAccount} / {msg}
        s.userApi("float_transfer", c -> {
            User u = c.user();
            Reply bad = checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            Account to = c.st.accounts.get(c.p("destAcc_ID"));
            BigDecimal amt = State.amount(c.p("amount"));
            BigDecimal flt = c.st.floatBalance(u);
            String err = to == null ? "Invalid Account No" : amountError(amt);
            if (err == null && amt.compareTo(flt) > 0) {
                err = "Insufficient float balance";
            }
            if (err != null) {
                return Reply.json(Json.o("status", "01", "msg", err));
            }
            c.st.floats.put(u.uid, flt.subtract(amt));
            to.balance = to.balance.add(amt);
            c.st.record(to, null, amt, "Float transfer from " + u.name, "Transfer In", c.st.newTrxId());
            return Reply.json(Json.o("status", "00", "amount", State.fmt(amt), "destinationAccount", to.accountNo));
        });

        // ------------------------------------------------ money requests
        s.userApi("get_payer_detail", c -> {
            User u = c.user();
            User payer = c.st.userByMobile(c.p("payerMobileNo"));
            if (payer == null || c.st.wallet(payer) == null) {
                return Reply.json(Json.o("status", "01", "message", "User Does Not Have Valid Account"));
            }
            if (payer == u) {
                return Reply.json(Json.o("status", "01", "message", "You cannot request money from yourself"));
            }
            return Reply.json(Json.o("status", "00", "name", payer.name,
                    "receiver_profile_pic", HomeApi.avatarUrl(u), "payer_profile_pic", HomeApi.avatarUrl(payer),
                    "receiver_name", u.name, "receiver_mobile_no", u.mobile,
                    "payer_name", payer.name, "payer_mobile_no", payer.mobile));
        });
        s.userApi("request_payment", c -> {
            User u = c.user();
            User payer = c.st.userByMobile(c.p("payerMobileNo"));
            Account acc = c.st.own(u, c.p("requesterAccID"));
            BigDecimal amt = State.amount(c.p("amount"));
            String err = payer == null ? "User Does Not Have Valid Account" : payer == u ? "You cannot request money from yourself"
                    : acc == null ? "Invalid account" : gate(c.st, u, true) != null ? gate(c.st, u, true) : amountError(amt);
            if (err != null) {
                return Reply.json(Json.o("status", "01", "message", err));
            }
            MoneyRequest r = new MoneyRequest();
            r.id = c.st.id();
            r.requesterUid = u.uid;
            r.requesterAccId = acc.accountId;
            r.payerUid = payer.uid;
            r.amount = amt;
            r.reason = c.p("reason");
            r.remark = c.p("remark");
            r.created = State.now();
            r.expiry = c.p("expiry").isEmpty() ? State.dateAfterDays(7) : c.p("expiry");
            c.st.moneyRequests.add(r);
            c.st.message(payer, "Payment request", u.name + " requests RM " + State.fmt(amt) + " from you ("
                    + r.reason + "). The request expires on " + r.expiry + ".");
            // RequestConfirmFragment shows "... RM" + amount + " from <payer>"
            return Reply.json(Json.o("status", "00", "message", "Request sent", "request_id", r.id,
                    "amount", State.fmt(amt), "payer_name", payer.name, "expiry_date", r.expiry));
        });
        s.userApi("get_req_payment_list", c -> {
            User u = c.user();
            List<Object> sentPending = new ArrayList<>(), sentHistory = new ArrayList<>();
            List<Object> recvPending = new ArrayList<>(), recvHistory = new ArrayList<>();
            for (MoneyRequest r : c.st.moneyRequests) {
                c.st.expire(r);
                boolean pending = r.status.equals("pending");
                if (r.requesterUid.equals(u.uid) && !r.status.equals("deleted")) {
                    (pending ? sentPending : sentHistory).add(Json.o("request_id", r.id,
                            "payer_name", c.st.userByUid(r.payerUid).name, "amount", State.fmt(r.amount),
                            "expiry_date", r.expiry, "status", r.status));
                } else if (r.payerUid.equals(u.uid) && !r.status.equals("deleted")) {
                    (pending ? recvPending : recvHistory).add(Json.o("request_id", r.id,
                            "requester_name", c.st.userByUid(r.requesterUid).name, "amount", State.fmt(r.amount),
                            "expiry_date", r.expiry, "status", r.status));
                }
            }
            return Reply.json(Json.o("status", "00",
                    "sent_request_list", Json.o("requestList_pending", sentPending, "requestList", sentHistory),
                    "receive_request_list", Json.o("requestList_pending", recvPending, "requestList", recvHistory)));
        });
        s.userApi("get_req_payment_details", c -> {
            User u = c.user();
            MoneyRequest r = request(c.st, c.p("reqpay_id"));
            if (r == null || !(r.requesterUid.equals(u.uid) || r.payerUid.equals(u.uid))) {
                return Reply.json(Json.o("status", "01", "message", "Request not found"));
            }
            User req = c.st.userByUid(r.requesterUid);
            User payer = c.st.userByUid(r.payerUid);
            return Reply.json(Json.o("status", "00", "request_id", r.id,
                    "requester_profile_pic", HomeApi.avatarUrl(req), "payer_profile_pic", HomeApi.avatarUrl(payer),
                    "requester_name", req.name, "payer_name", payer.name,
                    "requester_mobile_no", req.mobile, "payer_mobile_no", payer.mobile,
                    "reference", r.reason, "amount", State.fmt(r.amount), "remark", r.remark,
                    "expiry_date", r.expiry, "request_status", r.status));
        });
        // the requester deletes it, the payer ignores it
        s.userApi("remove_req_payment", c -> {
            User u = c.user();
            MoneyRequest r = request(c.st, c.p("reqpay_id"));
            if (r == null || !r.status.equals("pending")) {
                return Reply.json(Json.o("status", "01", "message", "Request not found"));
            }
            if (r.requesterUid.equals(u.uid)) {
                r.status = "deleted";
                return Reply.json(Json.o("status", "00", "message", "The request was deleted."));
            }
            if (r.payerUid.equals(u.uid)) {
                r.status = "ignored";
                c.st.message(c.st.userByUid(r.requesterUid), "Payment request ignored",
                        u.name + " ignored your request of RM " + State.fmt(r.amount) + ".");
                return Reply.json(Json.o("status", "00", "message", "The request was ignored."));
            }
            return Reply.json(Json.o("status", "01", "message", "Request not found"));
        });
        s.userApi("pay_transfer", c -> {
            User u = c.user();
            Reply bad = checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            MoneyRequest r = request(c.st, c.p("reqpay_id"));
            Account from = c.st.own(u, c.p("acc_id"));
            if (r != null) {
                c.st.expire(r);
            }
            String err = r == null || !r.payerUid.equals(u.uid) ? "Request not found"
                    : !r.status.equals("pending") ? "This request is no longer pending" : from == null ? "Invalid account" : gate(c.st, u, true);
            if (err != null) {
                return Reply.json(Json.o("status", "01", "message", err));
            }
            Account to = c.st.accounts.get(r.requesterAccId);
            User req = c.st.userByUid(r.requesterUid);
            Trx t = c.st.transfer(from, to, r.amount, "Payment request to " + req.name, "Payment request from " + u.name, "Request Payment");
            if (t == null) {
                return Reply.json(Json.o("status", "01", "message", "Insufficient balance"));
            }
            r.status = "paid";
            c.st.message(req, "Payment request paid", u.name + " paid your request of RM " + State.fmt(r.amount) + ".");
            Map<String, Object> rc = receipt(t, from, to.accountNo, r.amount);
            rc.put("status", "00");
            return Reply.json(rc);
        });

        // ------------------------------------------------ bank accounts
        s.userApi("transferfund_bank_list", c -> Reply.json(Json.o("banklist", c.st.data.get("banks"))));
        s.userApi("transferfund_bank_account_list", c -> {
            List<Object> out = new ArrayList<>();
            for (BankAccount b : c.st.bankAccounts) {
                if (b.uid.equals(c.user().uid)) {
                    out.add(Json.o("bank_id", b.bankId, "acc_no", b.accNo, "acc_desc", b.accDesc,
                            "doc_status_id", b.docStatusId, "bankinfo_id", b.bankinfoId, "bank_name", b.bankName,
                            "acctype_id", b.accTypeId));
                }
            }
            return Reply.json(Json.o("bankacclist", out));
        });
        s.userApi("enroll_bankacc", c -> {
            User u = c.user();
            Reply bad = checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            String bankId = c.p("recipientbank_id");
            String accNo = c.p("acc_no").trim();
            boolean quickash = bankId.equals("9000");
            String err = gate(c.st, u, true) != null ? gate(c.st, u, true) : c.st.bankName(bankId).isEmpty() && !quickash ? "Unknown bank"
                    : accNo.length() < 5 || accNo.length() > 17 ? "Invalid account number"
                    : bankAccount(c.st, u, accNo) != null ? "This account is already enrolled"
                    : !quickash && c.p("bankImgString").isEmpty() ? "Bank statement required" : null;
            if (err != null) {
                return Reply.json(Json.o("msg", "01", "responseMessage", err));
            }
            BankAccount b = new BankAccount();
            b.bankinfoId = c.st.id();
            b.uid = u.uid;
            b.bankId = bankId;
            b.bankName = quickash ? "QuicKash" : c.st.bankName(bankId);
            b.accNo = accNo;
            b.accDesc = c.p("acc_desc");
            b.accTypeId = c.p("accType");
            b.docName = c.p("bankImgName");
            // QuicKash accounts are checked at once; bank accounts wait for the statement review
            b.docStatusId = quickash ? "4" : "1";
            c.st.bankAccounts.add(b);
            c.st.documents.put(b.docName.isEmpty() ? "bank_" + b.bankinfoId : b.docName, c.p("bankImgString"));
            return Reply.json(Json.o("msg", "00", "responseMessage", "Bank account enrolled", "bankinfo_id", b.bankinfoId));
        });
        s.userApi("resubmit_bankacc", c -> {
            User u = c.user();
            BankAccount b = bankAccount(c.st, u, c.p("acc_no"));
            if (b == null || !b.docStatusId.equals("2")) {
                return Reply.json(Json.o("msg", "01", "responseMessage", b == null ? "Bank account not found" : "No resubmission needed"));
            }
            if (c.p("bankImgString").isEmpty()) {
                return Reply.json(Json.o("msg", "01", "responseMessage", "Bank statement required"));
            }
            b.docStatusId = "3";
            b.docName = c.p("bankImgName");
            c.st.documents.put(b.docName, c.p("bankImgString"));
            return Reply.json(Json.o("msg", "00", "responseMessage", "Document resubmitted"));
        });
        s.userApi("transferfund_delete_acc", c -> {
            User u = c.user();
            Reply bad = checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            BankAccount b = null;
            for (BankAccount x : c.st.bankAccounts) {
                if (x.uid.equals(u.uid) && (x.bankinfoId.equals(c.p("bankInfo_Id")) || x.accNo.equals(c.p("acc_no")))) {
                    b = x;
                }
            }
            if (b == null) {
                return Reply.json(Json.o("msg", "01", "responseMessage", "Bank account not found"));
            }
            c.st.bankAccounts.remove(b);
            return Reply.json(Json.o("msg", "00", "responseMessage", "Bank account removed"));
        });

        // ------------------------------------------------ merchant payments (QR, MPASS)
        // a one-time token for paying with a card (enrolled card or prepaid card)
        s.userApi("gen_card_qr", c -> {
            User u = c.user();
            Account a = c.st.own(u, c.p("card_id"));
            if (!c.st.otpMatches(u, c.p("OTP"))) {
                return Reply.json(Json.o("status", "01", "msg", "Invalid Security PIN"));
            }
            if (a == null) {
                return Reply.json(Json.o("status", "01", "msg", "Card not found"));
            }
            String token = "0004;" + a.accountNo.substring(0, 6) + "xxxxxx" + State.last4(a.accountNo) + ";" + State.digits(12);
            c.st.paymentTokens.put(token, new LinkedHashMap<>(Map.of("accountId", a.accountId, "uid", u.uid,
                    "expires", Long.toString(System.currentTimeMillis() + 60_000))));
            return Reply.json(Json.o("status", "00", "token", token, "msg", "Token generated"));
        });
        // ScanQrFragment "0005;merchant;amount;ref[;redirect]" (the part before the redirect URL)
        s.userApi("getMPassTrxDetails", c -> {
            String[] f = c.p("token").split(";");
            Map<String, Object> m = f.length >= 3 ? c.st.find("mpass_merchants", "merchant_id", f[1]) : null;
            BigDecimal amt = f.length >= 3 ? State.amount(f[2]) : null;
            if (m == null || amt == null) {
                return Reply.json(Json.o("status", "01", "status_msg", "Invalid MPASS QR code"));
            }
            Map<String, String> req = new LinkedHashMap<>();
            req.put("request_id", "MP" + c.st.id());
            req.put("merchant_id", Json.s(m, "merchant_id"));
            req.put("merchant_name", Json.s(m, "merchant_name"));
            req.put("amount", State.fmt(amt));
            req.put("reference", f.length > 3 ? f[3] : "");
            req.put("status", "pending");
            req.put("uid", c.user().uid);
            c.st.mpassRequests.add(req);
            return Reply.json(Json.o("status", "00", "amount", req.get("amount"), "request_id", req.get("request_id"),
                    "paymentByEnrolledCard", Json.s(m, "pay_by_card"), "paymentByMPayBalance", Json.s(m, "pay_by_balance"),
                    "merchant_name", req.get("merchant_name"), "status_msg", "Pending payment"));
        });
        s.userApi("doMPassSales", c -> {
            User u = c.user();
            Map<String, String> req = null;
            for (Map<String, String> r : c.st.mpassRequests) {
                if (r.get("request_id").equals(c.p("request_id"))) {
                    req = r;
                }
            }
            if (req == null || !req.get("status").equals("pending")) {
                return Reply.json(Json.o("status", "01", "response_msg", "Payment request not found or already paid"));
            }
            Account from = tokenAccount(c.st, u, c.p("payment_card_token"));
            if (from == null) {
                return Reply.json(Json.o("status", "01", "response_msg", "Invalid payment token"));
            }
            BigDecimal amt = State.money(req.get("amount"));
            Trx t = c.st.pay(from, amt, "MPASS " + req.get("merchant_name"), "Shopping");
            if (t == null) {
                return Reply.json(Json.o("status", "01", "response_msg", "Insufficient balance"));
            }
            req.put("status", "paid");
            req.put("trx_id", t.trxId);
            return Reply.json(Json.o("status", "00", "trx_id", t.trxId, "trx_amount", State.fmt(amt),
                    "merchant_name", req.get("merchant_name"), "merchant_id", req.get("merchant_id"),
                    "card_no", mask(from.accountNo), "response_msg", "Approved"));
        });
        // QrTransferFragment "0002;<company>;<name>" quick-remit merchant
        s.userApi("merchant_qr_pay", c -> {
            User u = c.user();
            String[] f = c.p("company_token").split(";");
            Map<String, Object> m = f.length >= 2 ? c.st.find("qr_merchants", "company_id", f[1]) : null;
            Account from = tokenAccount(c.st, u, c.p("payment_card_token"));
            BigDecimal amt = State.amount(c.p("amount"));
            String err = m == null ? "Unknown merchant" : from == null ? "Invalid Security PIN" : amountError(amt);
            if (err != null) {
                return Reply.json(Json.o("status", "01", "message", err));
            }
            Trx t = c.st.pay(from, amt, "Payment to " + Json.s(m, "name") + " (" + c.p("reason_for_payment") + ")", "Remittance");
            if (t == null) {
                return Reply.json(Json.o("status", "01", "message", "Insufficient balance"));
            }
            return Reply.json(Json.o("status", "00", "trx_id", t.trxId, "amount", State.fmt(amt), "cpn_info", Json.s(m, "name")));
        });
        // face-to-face KYC QR of an agent: "AE86;<infoType>##<agentNo>"
        s.userApi("requestF2FKYC", c -> {
            User u = c.user();
            String agentNo = c.p("agent_no");
            Map<String, Object> agent = c.st.find("agents", "agent_no", agentNo);
            if (agent == null || !c.p("agent_token").startsWith("AE86;") || !c.p("agent_token").endsWith(agentNo)) {
                return Reply.json(Json.o("status", "01", "msg", "Invalid agent QR code"));
            }
            u.docStatus = "1";
            u.docs.put("f2f_agent", agentNo);
            c.st.message(u, "Face-to-face verification", "Agent " + Json.s(agent, "name")
                    + " received your verification request. Your account will be verified after the agent's check.");
            return Reply.json(Json.o("status", "00", "msg", " Your verification request was sent to agent " + Json.s(agent, "name") + "."));
        });

        // ------------------------------------------------ top-up (reload) by online banking: see Pages (FPX page)

        // ------------------------------------------------ mobile prepaid top-up
        s.page("api/prepaid/dial_code", c -> {
            c.user();
            return Reply.json(c.st.data.get("topup_countries"));
        });
        s.userApi("mobility_top_up_list", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> t : c.st.list("telcos")) {
                if (Json.s(t, "country_code").equals(c.p("country_code"))) {
                    out.add(Json.o("prod_desc", Json.s(t, "prod_desc"), "prod_code", Json.s(t, "prod_code"),
                            "prod_logo_url", WalletServer.BASE + Json.s(t, "prod_logo_url")));
                }
            }
            if (out.isEmpty()) {
                return Reply.json(Json.o("status_code", "01", "message", "No top-up product for this country yet."));
            }
            return Reply.json(Json.o("status_code", "00", "product_list", out));
        });
        s.userApi("mobility_topup_amount_all", c -> {
            Map<String, Object> t = c.st.find("telcos", "prod_code", c.p("product_code"));
            if (t == null) {
                return Reply.status(404, "No amount found.");
            }
            return Reply.json(t.get("amounts"));
        });
        s.userApi("mobility_do_top_up", c -> topUp(c, c.p("account_number")));
        s.userApi("make_topup_payment", c -> topUp(c, c.p("card_id")));

        // ------------------------------------------------ bills
        s.userApi("bill_categories", c -> Reply.json(c.st.data.get("bill_categories")));
        s.userApi("bill_product_list_all", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> b : c.st.list("billers")) {
                if (Json.s(b, "cat_id").equals(c.p("cat_id"))) {
                    out.add(biller(b));
                }
            }
            return out.isEmpty() ? Reply.status(404, "No biller found.") : Reply.json(out);
        });
        s.userApi("recent_bill_payment", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, String> p : c.st.billPayments) {
                if (p.get("uid").equals(c.user().uid)) {
                    Map<String, Object> b = c.st.find("billers", "prod_code", p.get("prod_code"));
                    if (b != null) {
                        out.add(0, Json.o("product_info", biller(b), "info1", p.get("bill_no"),
                                "mobile_no", p.get("bill_no"), "info2", p.get("bill_acc_no")));
                    }
                }
            }
            return Reply.json(out);
        });
        s.userApi("do_paybill", c -> {
            User u = c.user();
            Reply bad = checkOtp(c, u, c.p("otp_token"));
            if (bad != null) {
                return bad;
            }
            Account from = c.st.own(u, c.p("account_number"));
            Map<String, Object> b = c.st.find("billers", "prod_code", c.p("prod_code"));
            BigDecimal amt = State.amount(c.p("amount"));
            String err = from == null ? "Invalid account" : b == null ? "Unknown biller" : c.p("bill_no").isEmpty() ? "Bill number required" : amountError(amt);
            Trx t = err == null ? c.st.pay(from, amt, "Bill " + Json.s(b, "prod_desc") + " " + c.p("bill_no"), "Bills") : null;
            if (err == null && t == null) {
                err = "Insufficient balance";
            }
            if (t != null) {
                Map<String, String> p = new LinkedHashMap<>(c.params);
                p.put("uid", u.uid);
                c.st.billPayments.add(p);
            }
            return Reply.json(Json.o("transaction_status_code", t != null ? "00" : "01",
                    "trx_id", t != null ? t.trxId : "", "Bill Type", b == null ? "" : Json.s(b, "prod_desc"),
                    "Transaction Status", t != null ? "Successful" : err, "Amount", State.fmt(amt),
                    "Account No.", from == null ? "" : mask(from.accountNo), "Transaction Type", "Bill Payment",
                    "Date Time", t != null ? dateTime(t) : State.now("dd-MM-yyyy HH:mm:ss"),
                    "Balance", from == null ? "" : State.fmt(from.balance), "Contact Number", c.p("phone_no"),
                    "Bill No.", c.p("bill_no")));
        });

        // ------------------------------------------------ QuickRedit loan
        s.userApi("quickredit_account_info", c -> {
            Map<String, String> loan = c.user().loan;
            if (loan == null || !loan.get("qkrd_acc_id").equals(c.p("qkrd_acc_id"))) {
                return Reply.status(404, "Loan account not found");
            }
            return Reply.json(loanJson(loan));
        });
        s.userApi("repayment_with_mpay_wallet", c -> {
            User u = c.user();
            Reply bad = checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            Map<String, String> loan = u.loan;
            Account from = c.st.own(u, c.p("acc_id"));
            BigDecimal amt = State.amount(c.p("amount"));
            String err = loan == null || !loan.get("qkrd_acc_id").equals(c.p("qkrd_acc_id")) ? "Loan account not found"
                    : from == null ? "Invalid account" : amountError(amt);
            if (err == null && amt.compareTo(State.money(loan.get("loan_outstanding_balance"))) > 0) {
                err = "The amount is more than the outstanding balance";
            }
            Trx t = err == null ? c.st.pay(from, amt, "QuickRedit repayment " + loan.get("account_no"), "Loan") : null;
            if (err == null && t == null) {
                err = "Insufficient balance";
            }
            if (err != null) {
                return Reply.json(Json.o("status", "01", "message", err));
            }
            loan.put("loan_outstanding_balance", State.fmt(State.money(loan.get("loan_outstanding_balance")).subtract(amt)));
            return Reply.json(Json.o("status", "00", "trx_id", t.trxId, "amount", State.fmt(amt),
                    "destinationAccount", loan.get("account_no"), "loan_outstanding_balance", loan.get("loan_outstanding_balance")));
        });
    }

    // ------------------------------------------------------------------ helpers

    /** Which account groups a list of AccountSelectionFragment / TopUp / FundTransfer shows. */
    static boolean listed(String type, String group) {
        switch (type) {
            case "fundtransfer":
            case "fpx_topup":
            case "billpayment":
                return group.equals("1") || group.equals("2");
            case "qrpayment":
            case "mobiletopup":
            case "MPass_All":
                return true;
            case "MPass_Enrolled_card":
                return group.equals("3");
            default: // casa, fundtransfer_sender, ScanPay, RequestPayment*, MPass_Balance, donation, qkrdit,
                // insurance, jalbezo, voucher, buy_vcn, buymalaysia_mytv
                return group.equals("1");
        }
    }

    static Map<String, Object> accountJson(Account a) {
        return Json.o("accountGroupName", a.groupName, "accountNo", a.accountNo, "amount", State.fmt(a.balance),
                "accountId", a.accountId, "acc_type_id", a.typeId, "accountType", a.typeName,
                "accountGroupID", a.groupId, "name", a.name, "expDate", a.expDate);
    }

    /** The account a transfer goes to: recipient type "1" = mobile number (its wallet), else account number. */
    static Account recipient(State st, String type, String no) {
        if ("1".equals(type)) {
            User u = st.userByMobile(no);
            return u == null ? null : st.wallet(u);
        }
        Account a = st.accountByNo(no);
        return a != null && !a.groupId.equals("3") ? a : null;
    }

    /** The account of a receive QR "0001;" + accountNo[0,6) + accountId + accountNo[12,16). */
    static Account accountOfQr(State st, String qr) {
        if (qr == null || !qr.startsWith("0001;")) {
            return null;
        }
        String s = qr.substring(5).trim();
        if (s.length() < 11) {
            return null;
        }
        Account a = st.accounts.get(s.substring(6, s.length() - 4));
        return a != null && a.accountNo.startsWith(s.substring(0, 6)) && a.accountNo.endsWith(s.substring(s.length() - 4)) ? a : null;
    }

    static BankAccount bankAccount(State st, User u, String accNo) {
        for (BankAccount b : st.bankAccounts) {
            if (b.uid.equals(u.uid) && b.accNo.equals(accNo == null ? "" : accNo.trim())) {
                return b;
            }
        }
        return null;
    }

    static boolean approved(BankAccount b) {
        return b.docStatusId.equals("4") || b.docStatusId.equals("6");
    }

    static MoneyRequest request(State st, String id) {
        for (MoneyRequest r : st.moneyRequests) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    static String amountError(BigDecimal amt) {
        if (amt == null) {
            return "Invalid amount";
        }
        return amt.compareTo(MAX) > 0 ? "The amount is more than RM 10,000.00" : null;
    }

    /** 401 with the app's wording when the OTP is not the user's PIN. */
    static Reply checkOtp(Call c, User u, String otp) {
        if (!c.st.otpMatches(u, otp)) {
            return Reply.status(401, "Invalid Security PIN");
        }
        String blocked = gate(c.st, u, false);
        return blocked == null ? null : Reply.status(400, blocked);
    }

    /**
     * Why this user may not move money now, or null: a blocked account never; transfers to other
     * people and bank accounts need a verified account and transfers switched on (settings).
     */
    static String gate(State st, User u, boolean transfer) {
        if (u.kycStatus.equals("2") || u.docStatus.equals("5")) {
            return "Your account is blocked. Please call our call centre.";
        }
        if (transfer && !(u.kycStatus.equals("1") || u.docStatus.equals("4"))) {
            return "Please verify your account before transferring money.";
        }
        if (transfer && ("0".equals(st.setting("fundtransfer_en")) || "0".equals(st.setting("P2Pfundtransfer_en")))) {
            return "Fund transfer is not available at the moment.";
        }
        return null;
    }

    static Reply fail(String status, String msg) {
        return Reply.json(Json.o("status", status, "msg", msg, "message", msg));
    }

    static Reply p2p(Call c, User u, Account from, Account to, BigDecimal amt, String reference, String remark,
                     String kind, String okStatus) {
        User rcv = c.st.userByUid(to.uid);
        boolean own = rcv == u;
        Trx t = c.st.transfer(from, to, amt,
                (own ? "Transfer to own account " : kind + " to " + rcv.name + " ") + mask(to.accountNo) + (reference.isEmpty() ? "" : " - " + reference),
                (own ? "Transfer from own account " : kind + " from " + u.name + " ") + mask(from.accountNo) + (reference.isEmpty() ? "" : " - " + reference),
                own ? "Transfer" : "Transfer Out");
        if (t == null) {
            return fail("0", "Insufficient balance");
        }
        if (!own) {
            u.recent.remove(rcv.uid);
            u.recent.add(0, rcv.uid);
            c.st.message(rcv, "Money received", "You received RM " + State.fmt(amt) + " from " + u.name
                    + (remark.isEmpty() ? "" : " (" + remark + ")") + ".");
        }
        Map<String, Object> r = receipt(t, from, to.accountNo, amt);
        r.put("status", okStatus);
        return Reply.json(r);
    }

    /** The e-receipt keys SecurityPinFragment copies into the session. */
    static Map<String, Object> receipt(Trx t, Account from, String dest, BigDecimal amt) {
        return Json.o("status", "1", "trx_id", t.trxId, "Transaction Status", "Successful",
                "Date Time", dateTime(t), "Balance", State.fmt(from.balance),
                "Destination Account No.", dest, "Amount", State.fmt(amt), "ServiceCharge", "0.00", "GST", "0.00");
    }

    static String dateTime(Trx t) {
        String d = t.dateTime; // yyyy-MM-dd HH:mm:ss -> dd-MM-yyyy HH:mm:ss
        return d.substring(8, 10) + "-" + d.substring(5, 7) + "-" + d.substring(0, 4) + d.substring(10);
    }

    static String mask(String no) {
        if (no == null || no.length() < 8) {
            return no == null ? "" : no;
        }
        return no.substring(0, 4) + " **** **** " + State.last4(no);
    }

    /** The account a payment token pays from: a card QR token (gen_card_qr) or the app's buildPaymentToken. */
    static Account tokenAccount(State st, User u, String token) {
        Map<String, String> t = st.paymentTokens.get(token);
        if (t != null) {
            st.paymentTokens.remove(token);
            if (t.get("uid").equals(u.uid) && Long.parseLong(t.get("expires")) >= System.currentTimeMillis()) {
                return st.accounts.get(t.get("accountId"));
            }
            return null;
        }
        return st.verifyPaymentToken(u, token);
    }

    static Map<String, Object> biller(Map<String, Object> b) {
        return Json.o("prod_desc", Json.s(b, "prod_desc"), "prod_code", Json.s(b, "prod_code"),
                "prod_sub_code", Json.s(b, "prod_sub_code"), "provider_id", Json.s(b, "provider_id"),
                "flag_phoneBill", Json.s(b, "flag_phoneBill"), "flag_accountNo", Json.s(b, "flag_accountNo"));
    }

    static Map<String, Object> loanJson(Map<String, String> loan) {
        Map<String, Object> m = new LinkedHashMap<>(loan);
        m.put("status", "00");
        return m;
    }

    /** Prepaid top-up from a wallet/card account (account_number) or an enrolled card (card_id). */
    static Reply topUp(Call c, String account) {
        User u = c.user();
        Reply bad = checkOtp(c, u, c.p("otp_token"));
        if (bad != null) {
            return bad;
        }
        Account from = c.st.own(u, account);
        Map<String, Object> telco = c.st.find("telcos", "prod_code", c.p("prod_code"));
        Map<String, Object> deno = null;
        if (telco != null) {
            for (Object o : Json.arr(telco.get("amounts"))) {
                if (Json.s(Json.obj(o), "deno_code").equals(c.p("deno_code"))) {
                    deno = Json.obj(o);
                }
            }
        }
        BigDecimal amt = deno == null ? null : State.money(Json.s(deno, "deno_amt"));
        String phone = c.p("phone_no").replaceAll("[^0-9]", "");
        String err = from == null ? "Invalid account" : deno == null ? "Unknown top-up product"
                : phone.length() < 10 ? "Invalid phone number" : null;
        Trx t = err == null ? c.st.pay(from, amt, "Top up " + Json.s(telco, "prod_desc") + " " + phone, "Top Up") : null;
        if (err == null && t == null) {
            err = "Insufficient balance";
        }
        return Reply.json(Json.o("transaction_status_code", t != null ? "00" : "01", "trans_status", t != null ? "Successful" : "Failed",
                "trx_id", t != null ? t.trxId : "", "Topup Type", telco == null ? "" : Json.s(telco, "prod_desc"),
                "Transaction Status", t != null ? "Successful" : err, "Amount", amt == null ? "" : State.fmt(amt),
                "Account No.", from == null ? "" : mask(from.accountNo), "Transaction Type", "Mobile Top Up",
                "Date Time", t != null ? dateTime(t) : State.now("dd-MM-yyyy HH:mm:ss"),
                "Balance", from == null ? "" : State.fmt(from.balance), "Phone No.", phone));
    }

    /** Decrypts the FPX page checksum (AES/ECB/PKCS5, Base64) of the app's TopUpFragment. */
    static String decryptChecksum(String b64, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(b64)));
        } catch (Exception e) {
            return null;
        }
    }
}
