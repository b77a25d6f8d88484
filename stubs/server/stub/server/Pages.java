// Stand-in for the outside services behind the wallet app's backend (which can't be had here): plain pages.
package stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

import stub.server.State.Account;
import stub.server.State.Trx;
import stub.server.State.User;
import stub.server.WalletServer.Reply;

/**
 * Stand-ins of the outside services behind the backend, served as plain pages of the same server:
 * the online-banking (FPX) payment page that completes a wallet reload and returns to the app's
 * deep link, the human-check page of the document upload, the card enrolment page of another
 * bank's card, the MyTV pages, the MPASS merchant return page, parcel tracking, the static
 * "general/*.html" pages, and pictures (solid placeholders unless uploaded). Also the test-only
 * helpers test/merchant_scan and test/voucher_redeem (a merchant scanning the app's QR).
 */
final class Pages {

    private Pages() {
    }

    /** The deep link the app handles after an online payment. */
    static final String APP_LINK = "mpay.apps.mpaywallet.scheme://mpay?";
    /** The link scheme the MyTV pages use to return to the app (MyTvRedirectFragment). */
    static final String MYTV_LINK = "example.apps.wallet.scheme://app.example?";
    /** The link scheme the MPASS return page uses (RedirectFragment). */
    static final String MPASS_LINK = "walletapp.scheme://wallet.example?";

    static void register(WalletServer s) {
        s.page("", c -> page("MPay", "<p>MPay e-wallet: pay, transfer, reload and more.</p>"
                + "<p>Customer service: +1 555 555 0100, 9am-6pm daily.</p>"));
        s.page("general/atm.html", c -> {
            StringBuilder sb = new StringBuilder("<ul>");
            for (Map<String, Object> a : c.st.list("atms")) {
                sb.append("<li>").append(esc(Json.s(a, "name"))).append(" - ").append(esc(Json.s(a, "address"))).append("</li>");
            }
            return page("ATM nearby", sb.append("</ul>").toString());
        });
        s.page("general/cdm.html", c -> page("Cash deposit machines",
                "<p>Deposit cash into your QuickRedit repayment account at any cash deposit machine of the listed banks, "
                        + "using your QuickRedit account number as the reference.</p>"));
        s.page("general/tnc.html", c -> page("Terms and conditions", "<p>" + esc(c.st.setting("tnc")) + "</p>"));
        s.page("terms", c -> page("Terms and conditions", "<p>" + esc(c.st.setting("tnc")) + "</p>"));
        s.page("general/privacy.html", c -> page("Privacy policy", "<p>" + esc(c.st.setting("privacy")) + "</p>"));
        s.page("quickredit/", c -> page("QuickRedit", "<p>Personal financing up to RM 10,000 with fixed monthly repayments.</p>"));
        // the marketplace's product pages (HomeFragment2 opens a product's permalink)
        s.page("market/", c -> {
            for (Map<String, Object> p : c.st.list("marketplace")) {
                if (Json.s(p, "permalink").endsWith("/" + c.path)) {
                    return page(Json.s(p, "name"), "<p>" + esc(Json.s(p, "short_description")) + "</p>");
                }
            }
            return page("Marketplace", "<p id=\"error\">Product not found.</p>").code(404);
        });

        // ------------------------------------------------ online banking (FPX) reload
        s.page("api/FPX_url", c -> {
            Account a = c.st.accounts.get(c.p("acc_id"));
            BigDecimal amt = State.amount(c.p("reload_amt"));
            String expected = c.p("acc_id") + c.p("reload_amt") + "YOUR_SALT";
            if (a == null || amt == null || !expected.equals(MoneyApi.decryptChecksum(c.p("checksum"), "YOUR_16_BYTE_KEY"))) {
                return page("Online banking", "<p id=\"error\">Invalid payment request.</p>").code(400);
            }
            StringBuilder banks = new StringBuilder();
            for (Map<String, Object> b : c.st.list("banks")) {
                banks.append("<option value=\"").append(esc(Json.s(b, "bank_id"))).append("\">")
                        .append(esc(Json.s(b, "bank_name"))).append("</option>");
            }
            return page("Online banking", "<p>Reload RM " + State.fmt(amt) + " into account " + esc(MoneyApi.mask(a.accountNo)) + "</p>"
                    + "<form method=\"post\" action=\"/fpx/pay\">"
                    + "<input type=\"hidden\" name=\"acc_id\" value=\"" + esc(a.accountId) + "\">"
                    + "<input type=\"hidden\" name=\"reload_amt\" value=\"" + State.fmt(amt) + "\">"
                    + "<input type=\"hidden\" name=\"checksum\" value=\"" + esc(c.p("checksum")) + "\">"
                    + "<select name=\"bank_id\">" + banks + "</select>"
                    + "<button id=\"pay\" type=\"submit\">Pay</button></form>"
                    + "<a id=\"cancel\" href=\"" + APP_LINK + "fpx_status=01\">Cancel</a>");
        });
        // completes the payment and returns to the app's deep link
        s.page("fpx/pay", c -> {
            // The payment completes as soon as this form is posted. There is no sign-in at the
            // chosen bank and no approval there, which a real online-banking payment needs before
            // the money moves.
            Account a = c.st.accounts.get(c.p("acc_id"));
            BigDecimal amt = State.amount(c.p("reload_amt"));
            String expected = c.p("acc_id") + c.p("reload_amt") + "YOUR_SALT";
            if (a == null || amt == null || !expected.equals(MoneyApi.decryptChecksum(c.p("checksum"), "YOUR_16_BYTE_KEY"))) {
                return page("Online banking", "<p id=\"error\">Invalid payment request.</p>").code(400);
            }
            String ref = "FPX" + State.digits(10);
            if (c.st.fpxDone.contains(c.p("checksum"))) {
                return Reply.redirect(APP_LINK + "fpx_status=00&duplicate=1");
            }
            c.st.fpxDone.add(c.p("checksum"));
            a.balance = a.balance.add(amt);
            String bank = c.st.bankName(c.p("bank_id"));
            Trx t = c.st.record(a, null, amt, "Reload by online banking " + bank + " " + ref, "Reload", c.st.newTrxId());
            c.st.message(c.st.userByUid(a.uid), "Reload successful", "RM " + State.fmt(amt) + " was added to "
                    + MoneyApi.mask(a.accountNo) + " (" + ref + ").");
            return Reply.redirect(APP_LINK + "fpx_status=00&trx_id=" + t.trxId + "&amount=" + State.fmt(amt) + "&acc_id=" + a.accountId);
        });

        // ------------------------------------------------ human check (RecaptchaFragment: Android.onData(checkRecaptcha()))
        s.page("api/recaptcha_test", c -> {
            // The token is made up front and handed over whenever the box is ticked, with no
            // challenge. A real human-check service makes its token itself, only after its own
            // check.
            String token = "HC" + State.digits(16);
            c.st.humanTokens.add(token);
            return page("Human check", "<label><input type=\"checkbox\" id=\"human\"> I am not a robot</label>"
                    + "<script>function checkRecaptcha(){return document.getElementById('human').checked ? '" + token + "' : null;}</script>");
        });

        // ------------------------------------------------ card enrolment of another bank's card
        s.page("card/enrol", c -> {
            String uid = c.st.cardEnrolments.get(c.p("token"));
            if (uid == null) {
                return page("Card enrolment", "<p id=\"error\">This enrolment link has expired.</p>").code(400);
            }
            if (c.method.equals("GET")) {
                StringBuilder banks = new StringBuilder();
                for (Map<String, Object> b : c.st.list("banks")) {
                    banks.append("<option value=\"").append(esc(Json.s(b, "bank_id"))).append("\">").append(esc(Json.s(b, "bank_name"))).append("</option>");
                }
                return page("Add a card", "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"" + esc(c.p("token")) + "\">"
                        + "<input name=\"card_no\" placeholder=\"Card number\"><input name=\"exp\" placeholder=\"MM/YY\">"
                        + "<input name=\"name\" placeholder=\"Name on card\"><select name=\"bank_id\">" + banks + "</select>"
                        + "<button id=\"submit\" type=\"submit\">Add card</button></form>");
            }
            String no = c.p("card_no").replaceAll("[^0-9]", "");
            if (no.length() != 16 || !luhn(no) || !c.p("exp").matches("\\d{2}/\\d{2}")) {
                return page("Add a card", "<p id=\"error\">Invalid card number or expiry date.</p>").code(400);
            }
            User u = c.st.userByUid(uid);
            if (c.st.accountByNo(no) != null) {
                return page("Add a card", "<p id=\"error\">This card is already enrolled.</p>").code(400);
            }
            boolean master = no.startsWith("5") || no.startsWith("2");
            Account a = c.st.newAccount(u, "3", "Enrolled Card", master ? "7" : "8", master ? "Mastercard" : "Visa", "");
            a.accountNo = no;
            a.expDate = c.p("exp");
            a.name = c.p("name").isEmpty() ? u.name : c.p("name");
            a.card.put("bank_id", c.p("bank_id"));
            a.card.put("bank_name", c.st.bankName(c.p("bank_id")));
            a.card.put("card_type_id", "1");
            a.card.put("bank_card_type", master ? "Mastercard" : "Visa");
            a.card.put("remark", "");
            a.card.put("background_frontcard_url", "");
            a.card.put("bank_logo_url", "bank_" + c.p("bank_id") + ".png");
            a.card.put("visamc_logo_url", master ? "mastercard.png" : "visa.png");
            c.st.cardEnrolments.remove(c.p("token"));
            return page("Card added", "<p id=\"done\">Card ending with " + State.last4(no) + " was added.</p>"
                    + "<a href=\"" + APP_LINK + "card_enrol=00&acc_id=" + a.accountId + "\">Back to the app</a>");
        });

        // ------------------------------------------------ MyTV (the TV service's pages)
        s.page("mytv/landing", c -> {
            User u = c.st.userByUid(c.p("uid"));
            if (u == null) {
                return page("MyTV", "<p id=\"error\">Please open MyTV from the app.</p>").code(400);
            }
            if (c.p("choice").isEmpty()) {
                return page("MyTV", "<p>Watch MyTV on your set-top box.</p><a id=\"choose\" href=\"" + MYTV_LINK
                        + "page_name=mytv&PID=MYTV\">Choose my set-top box situation</a>");
            }
            StringBuilder sb = new StringBuilder("<p>Packages (" + esc(c.p("choice")) + ")</p><ul>");
            for (Map<String, Object> p : c.st.list("mytv_packages")) {
                BigDecimal price = State.money(Json.s(p, "price")).add(c.p("choice").equals("no_box")
                        ? State.money(c.st.setting("mytv_box_price")) : BigDecimal.ZERO);
                sb.append("<li><a href=\"/mytv/order?uid=").append(u.uid).append("&package=").append(esc(Json.s(p, "id")))
                        .append("&choice=").append(esc(c.p("choice"))).append("\">").append(esc(Json.s(p, "name")))
                        .append(" RM ").append(State.fmt(price)).append("</a></li>");
            }
            return page("MyTV", sb.append("</ul>").toString());
        });
        // an order waits for the wallet payment: back to the app's payment confirmation
        s.page("mytv/order", c -> {
            User u = c.st.userByUid(c.p("uid"));
            Map<String, Object> p = c.st.find("mytv_packages", "id", c.p("package"));
            if (u == null || p == null) {
                return page("MyTV", "<p id=\"error\">Unknown package.</p>").code(400);
            }
            BigDecimal price = State.money(Json.s(p, "price")).add(c.p("choice").equals("no_box")
                    ? State.money(c.st.setting("mytv_box_price")) : BigDecimal.ZERO);
            Map<String, String> order = new LinkedHashMap<>();
            order.put("wallet_request_id", "TV" + c.st.id());
            order.put("uid", u.uid);
            order.put("product_name", Json.s(p, "name"));
            order.put("amount", State.fmt(price));
            order.put("status", "pending");
            c.st.mytvOrders.add(order);
            return Reply.redirect(MYTV_LINK + "page_name=payment&PID=MYTV&wallet_request_id=" + order.get("wallet_request_id")
                    + "&product_name=" + enc(order.get("product_name")) + "&mytv_amount=" + order.get("amount") + "&merchant_name=MyTV");
        });
        // MyTvRedirectFragment: ?acc_id&wallet_request_id&card_token (the app's payment token)
        s.page("mytv/payment", c -> {
            Map<String, String> order = null;
            for (Map<String, String> o : c.st.mytvOrders) {
                if (o.get("wallet_request_id").equals(c.p("wallet_request_id"))) {
                    order = o;
                }
            }
            Account a = c.st.accounts.get(c.p("acc_id"));
            if (order == null || a == null || !order.get("status").equals("pending")) {
                return page("MyTV payment", "<p id=\"error\">Payment request not found or already paid.</p>").code(400);
            }
            User u = c.st.userByUid(a.uid);
            if (c.st.verifyPaymentToken(u, c.p("card_token")) != a) {
                return page("MyTV payment", "<p id=\"error\">The payment could not be verified.</p>").code(400);
            }
            Trx t = c.st.pay(a, State.money(order.get("amount")), "MyTV " + order.get("product_name"), "Entertainment");
            if (t == null) {
                return page("MyTV payment", "<p id=\"error\">Insufficient balance.</p>"
                        + "<a href=\"" + MYTV_LINK + "page_name=done&status=01\">Back to the app</a>");
            }
            order.put("status", "paid");
            c.st.message(u, "MyTV subscription", "Your " + order.get("product_name") + " subscription is active (" + t.trxId + ").");
            return page("MyTV payment", "<p id=\"done\">Paid RM " + order.get("amount") + " for " + esc(order.get("product_name")) + ".</p>"
                    + "<a href=\"" + MYTV_LINK + "page_name=done&status=00&trx_id=" + t.trxId + "\">Back to the app</a>");
        });

        // ------------------------------------------------ MPASS merchant return page
        s.page("mpass/return", c -> {
            // by our request id, or by the merchant's own reference (the QR's 4th field: "0005;M1001;12.00;REF1;<this page>?ref=REF1")
            for (Map<String, String> r : c.st.mpassRequests) {
                if (r.get("request_id").equals(c.p("request_id")) || (!c.p("ref").isEmpty() && r.get("reference").equals(c.p("ref")))) {
                    boolean paid = r.get("status").equals("paid");
                    return page(r.get("merchant_name"), "<p id=\"status\">" + (paid ? "Payment received, thank you." : "Payment pending.") + "</p>"
                            + "<a href=\"" + MPASS_LINK + "status=" + (paid ? "00" : "01") + "&request_id=" + r.get("request_id") + "\">Back to MPay</a>");
                }
            }
            return page("MPASS", "<p id=\"error\">Unknown order.</p>").code(404);
        });

        // ------------------------------------------------ parcels
        s.page("parcel/track", c -> parcelPage(c.st, c.p("ref"), true));
        s.page("parcel/consignment", c -> parcelPage(c.st, c.p("ref"), false));

        // ------------------------------------------------ pictures
        s.page("upload/", c -> {
            byte[] img = c.st.images.get(c.path);
            if (img != null) {
                return Reply.bytes("image/jpeg", img);
            }
            if (c.path.endsWith(".pdf")) {
                return Reply.bytes("application/pdf", pdf("MPay insurance policy " + c.path.substring(c.path.lastIndexOf('/') + 1)));
            }
            return Reply.bytes("image/png", png(c.path));
        });

        // ------------------------------------------------ test helpers (a merchant's terminal)
        // POST token (the QR the app shows), amount, merchant: pays it like a merchant scanning the QR
        s.page("test/merchant_scan", c -> {
            BigDecimal amt = State.amount(c.p("amount"));
            Account a = null;
            Map<String, String> t = c.st.paymentTokens.remove(c.p("token"));
            if (t != null && Long.parseLong(t.get("expires")) >= System.currentTimeMillis()) {
                a = c.st.accounts.get(t.get("accountId"));
            }
            if (a == null && !c.st.usedTokens.contains(c.p("token"))) {
                for (User u : c.st.users.values()) {
                    Account x = c.st.verifyPaymentToken(u, c.p("token"));
                    if (x != null) {
                        a = x;
                    }
                }
            }
            if (a == null || amt == null) {
                return Reply.json(Json.o("status", "01", "message", "Invalid or expired QR code")).code(400);
            }
            c.st.usedTokens.add(c.p("token"));
            String merchant = c.p("merchant").isEmpty() ? "Merchant" : c.p("merchant");
            Trx trx = c.st.pay(a, amt, "QR payment " + merchant, "Shopping");
            if (trx == null) {
                return Reply.json(Json.o("status", "01", "message", "Insufficient balance")).code(400);
            }
            State.Message m = c.st.message(c.st.userByUid(a.uid), "QR payment", "Your qr payment of RM " + State.fmt(amt) + " to " + merchant + " is successful.");
            return Reply.json(Json.o("status", "00", "trx_id", trx.trxId, "msgId", m.id, "message", m.content));
        });
        s.page("test/voucher_redeem", c -> {
            Map<String, String> t = c.st.voucherTokens.remove(c.p("token"));
            if (t == null || Long.parseLong(t.get("expires")) < System.currentTimeMillis()) {
                return Reply.json(Json.o("status", "01", "message", "Invalid or expired QR code")).code(400);
            }
            for (String serial : t.get("serials").split(",")) {
                for (State.Voucher v : c.st.vouchers) {
                    if (v.serialNo.equals(serial)) {
                        v.status = "2";
                        v.redeemedAt = State.now();
                    }
                }
            }
            return Reply.json(Json.o("status", "00", "serials", t.get("serials")));
        });
    }

    static Reply parcelPage(State st, String ref, boolean tracking) {
        for (Map<String, String> p : st.parcels) {
            if (p.get("referenceNo").equals(ref) && "Paid".equals(p.get("parcelstatus"))) {
                String body = tracking
                        ? "<p>Consignment " + esc(p.get("par_consigmentnum")) + ": booked, waiting for " + (p.getOrDefault("courier_type", "0").equals("1") ? "drop-off" : "pick-up") + ".</p>"
                        : "<p>Consignment note " + esc(p.get("par_consigmentnum")) + "</p><p>From: " + esc(p.getOrDefault("seller_name", ""))
                        + "</p><p>To: " + esc(p.get("buyer_name")) + ", " + esc(p.getOrDefault("buyer_address", "")) + " " + esc(p.get("buyer_postcode")) + "</p>";
                return page(tracking ? "Parcel tracking" : "Consignment note", body);
            }
        }
        return page("Parcel", "<p id=\"error\">Parcel not found.</p>").code(404);
    }

    static Reply page(String title, String body) {
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static boolean luhn(String no) {
        int sum = 0;
        for (int i = 0; i < no.length(); i++) {
            int d = no.charAt(no.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** A solid 64x64 picture whose colour follows the path (a placeholder for every image). */
    static byte[] png(String path) {
        try {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color color = Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.5f, 0.85f);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    img.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** A one-page PDF with one line of text. */
    static byte[] pdf(String text) {
        String stream = "BT /F1 12 Tf 50 750 Td (" + text.replace("(", "").replace(")", "") + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            sb.append(String.format("%010d 00000 n \n", o));
        }
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
