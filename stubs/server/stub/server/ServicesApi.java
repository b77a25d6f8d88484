// Stand-in for the wallet app's backend (which can't be had here): its service calls.
package stub.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.server.State.Account;
import stub.server.State.Gift;
import stub.server.State.Trx;
import stub.server.State.User;
import stub.server.State.Voucher;
import stub.server.WalletServer.Call;
import stub.server.WalletServer.Reply;

/**
 * Stand-in calls of the services: donation, insurance, entertainment, deals (vouchers, cart,
 * redemption), parcels (addresses, drop-off points, quotes, bookings), cards (prepaid card,
 * virtual card, cards of other banks) and festive money gifts.
 */
final class ServicesApi {

    private ServicesApi() {
    }

    static final int PAGE = 10;

    static void register(WalletServer s) {
        // ------------------------------------------------ donation
        s.userApi("get_donation_list", c -> Reply.json(c.st.data.get("charities")));
        s.userApi("donate", c -> {
            User u = c.user();
            Reply bad = MoneyApi.checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            Map<String, Object> charity = c.st.find("charities", "id", c.p("donation_id"));
            Account from = c.st.own(u, c.p("acc_id"));
            BigDecimal amt = State.amount(c.p("amount"));
            String err = charity == null ? "Unknown charity" : from == null ? "Invalid account" : MoneyApi.amountError(amt);
            Trx t = err == null ? c.st.pay(from, amt, "Donation to " + Json.s(charity, "name"), "Donation") : null;
            if (err == null && t == null) {
                err = "Insufficient balance";
            }
            if (err != null) {
                return Reply.json(Json.o("status", "01", "message", err));
            }
            c.st.purchases.add(record(u, "donation", t, Map.of("donation_id", c.p("donation_id"),
                    "message", c.p("message"), "anonymity", c.p("anonymity"))));
            return Reply.json(Json.o("status", "00", "trx_id", t.trxId, "amount", State.fmt(amt),
                    "donation_foundation_name", Json.s(charity, "name")));
        });

        // ------------------------------------------------ insurance
        s.userApi("getInsurancecList", c -> Reply.json(c.st.data.get("insurance_plans")));
        s.userApi("buyInsurance", c -> {
            User u = c.user();
            Reply bad = MoneyApi.checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            Map<String, Object> plan = c.st.find("insurance_plans", "id", c.p("insurance_id"));
            Account from = c.st.own(u, c.p("acc_id"));
            String err = plan == null ? "Unknown policy" : from == null ? "Invalid account"
                    : c.p("beneficiary_name").isEmpty() || c.p("beneficiary_id").isEmpty()
                    || c.p("beneficiary2_name").isEmpty() || c.p("beneficiary2_id").isEmpty() ? "Both beneficiaries are required"
                    : c.p("beneficiary_id").equals(c.p("beneficiary2_id")) ? "The two beneficiaries must differ" : null;
            Trx t = err == null ? c.st.pay(from, State.money(Json.s(plan, "price")), "Insurance " + Json.s(plan, "policy_name"), "Insurance") : null;
            if (err == null && t == null) {
                err = "Insufficient balance";
            }
            if (err != null) {
                return Reply.json(Json.o("status", "01", "message", err));
            }
            String policyNo = "POL" + c.st.id();
            c.st.purchases.add(record(u, "insurance", t, Map.of("policy_no", policyNo, "insurance_id", c.p("insurance_id"),
                    "beneficiary", c.p("beneficiary_name") + " / " + c.p("beneficiary2_name"))));
            c.st.message(u, "Insurance policy " + policyNo, "Your policy " + Json.s(plan, "policy_name") + " (" + policyNo
                    + ") is active. Beneficiaries: " + c.p("beneficiary_name") + ", " + c.p("beneficiary2_name") + ".");
            return Reply.json(Json.o("status", "00", "trx_id", t.trxId, "policy_no", policyNo, "message", "Transaction Successful."));
        });

        // ------------------------------------------------ entertainment
        s.userApi("get_product_categories", c -> Reply.json(c.st.data.get("entertainment_categories")));
        s.userApi("get_product_list", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : c.st.list("entertainment_products")) {
                if (Json.s(p, "cat_id").equals(c.p("cat_id"))) {
                    out.add(Json.o("prod_desc", Json.s(p, "prod_desc"), "deno_code", Json.s(p, "deno_code"),
                            "prod_code", Json.s(p, "prod_code"), "deno_amt", Json.s(p, "deno_amt")));
                }
            }
            return out.isEmpty() ? Reply.status(404, "No product found.") : Reply.json(out);
        });
        s.userApi("purchase_entertainment_product", c -> entertainment(c, c.p("account_number")));
        s.userApi("purchase_entertainment_product_enroll_card", c -> entertainment(c, c.p("card_id")));

        // ------------------------------------------------ deals
        s.userApi("get_category", c -> Reply.json(c.st.data.get("voucher_categories")));
        s.userApi("get_campaign", c -> {
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> m : c.st.list("campaigns")) {
                all.add(Json.o("id", Json.s(m, "id"), "imageUrl", url(Json.s(m, "imageUrl")), "name", Json.s(m, "name"),
                        "endDate", Json.s(m, "endDate"), "promoImageUrl", url(Json.s(m, "promoImageUrl"))));
            }
            return Reply.json(page(all, c.p("page")));
        });
        // {page} with categoryId, voucherName or CampaignId
        s.userApi("get_voucher_variant", c -> {
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> v : c.st.list("voucher_variants")) {
                if (!c.p("categoryId").isEmpty() && !Json.s(v, "category_id").equals(c.p("categoryId"))) {
                    continue;
                }
                if (!c.p("CampaignId").isEmpty() && !Json.s(v, "campaign_id").equals(c.p("CampaignId"))) {
                    continue;
                }
                if (!c.p("voucherName").isEmpty() && !Json.s(v, "name").toLowerCase().contains(c.p("voucherName").toLowerCase().trim())) {
                    continue;
                }
                all.add(variant(c.st, v));
            }
            return Reply.json(page(all, c.p("page")));
        });
        s.userApi("get_variant_info_by_variant_id", c -> {
            Map<String, Object> v = c.st.find("voucher_variants", "id", c.p("VariantId"));
            return v == null ? Reply.status(404, "Voucher not found") : Reply.json(variant(c.st, v));
        });
        // voucher_json: [{voucher_variant_id, quantity}] -> {status, reserve_id, msg}
        s.userApi("reserve_voucher", c -> {
            User u = c.user();
            List<Map<String, String>> items = new ArrayList<>();
            try {
                for (Object o : Json.arr(Json.parse(c.p("voucher_json")))) {
                    Map<String, Object> m = Json.obj(o);
                    String id = Json.s(m, "voucher_variant_id").isEmpty() ? Json.s(m, "id") : Json.s(m, "voucher_variant_id");
                    items.add(new LinkedHashMap<>(Map.of("variant", id, "quantity", Json.s(m, "quantity").isEmpty() ? "1" : Json.s(m, "quantity"))));
                }
            } catch (RuntimeException e) {
                return Reply.json(Json.o("status", "01", "msg", "Invalid cart"));
            }
            if (items.isEmpty()) {
                return Reply.json(Json.o("status", "01", "msg", "Your cart is empty"));
            }
            for (Map<String, String> it : items) {
                Map<String, Object> v = c.st.find("voucher_variants", "id", it.get("variant"));
                int qty = Integer.parseInt(it.get("quantity"));
                if (v == null) {
                    return Reply.json(Json.o("status", "01", "msg", "Voucher not found"));
                }
                if (qty <= 0 || qty > c.st.stock(v)) {
                    return Reply.json(Json.o("status", "01", "msg", Json.s(v, "name") + " has only " + c.st.stock(v) + " left"));
                }
            }
            String id = "RSV" + c.st.id();
            c.st.reservations.put(id, items);
            c.st.reservationOwner.put(id, u.uid);
            return Reply.json(Json.o("status", "00", "reserve_id", id, "msg", "Reserved"));
        });
        s.userApi("buy_voucher", c -> {
            User u = c.user();
            if (!c.st.otpMatches(u, c.p("OTP"))) {
                return Reply.json(Json.o("status", "01", "msg", "Invalid Security PIN"));
            }
            List<Map<String, String>> items = c.st.reservations.get(c.p("reserve_id"));
            Account from = c.st.own(u, c.p("accId"));
            if (from == null) {
                from = c.st.wallet(u);
            }
            if (items == null || !u.uid.equals(c.st.reservationOwner.get(c.p("reserve_id")))) {
                return Reply.json(Json.o("status", "01", "msg", "Reservation not found"));
            }
            BigDecimal total = BigDecimal.ZERO;
            for (Map<String, String> it : items) {
                Map<String, Object> v = c.st.find("voucher_variants", "id", it.get("variant"));
                total = total.add(price(v).multiply(new BigDecimal(it.get("quantity"))));
            }
            Trx t = c.st.pay(from, total, "Deals purchase " + c.p("reserve_id"), "Shopping");
            if (t == null) {
                return Reply.json(Json.o("status", "01", "msg", "Insufficient balance"));
            }
            c.st.reservations.remove(c.p("reserve_id"));
            int n = 0;
            for (Map<String, String> it : items) {
                for (int i = 0; i < Integer.parseInt(it.get("quantity")); i++) {
                    Voucher vo = new Voucher();
                    vo.id = c.st.id();
                    vo.uid = u.uid;
                    vo.variantId = it.get("variant");
                    vo.serialNo = State.digits(12);   // digits only: partner vouchers show it as an EAN-13 barcode
                    c.st.vouchers.add(vo);
                    n++;
                }
            }
            c.st.message(u, "Deals purchase", "You bought " + n + " voucher(s) for RM " + State.fmt(total) + ". Find them in My Deals.");
            return Reply.json(Json.o("status", "00", "trx_id", t.trxId, "msg", "Purchase successful. " + n + " voucher(s) added to My Deals."));
        });
        s.userApi("get_purchased_voucher_list", c -> {
            List<Object> all = new ArrayList<>();
            for (Voucher vo : c.st.vouchers) {
                if (vo.uid.equals(c.user().uid)) {
                    Map<String, Object> v = c.st.find("voucher_variants", "id", vo.variantId);
                    Map<String, Object> camp = c.st.find("campaigns", "id", Json.s(v, "campaign_id"));
                    String end = camp == null ? "2099-12-31 23:59:59" : Json.s(camp, "endDate");
                    String status = vo.status.equals("1") && end.compareTo(State.now()) < 0 ? "3" : vo.status;
                    all.add(0, Json.o("id", vo.id, "serialNo", vo.serialNo, "voucherStatus", status,
                            "voucherVariant", Json.o("id", Json.s(v, "id"), "name", Json.s(v, "name"), "image_url", url(Json.s(v, "image_url")),
                                    "voucherType", Json.s(v, "voucherType"), "isRedeemable", Json.s(v, "isRedeemable"),
                                    "is_combined_with_balance", v.get("is_combined_with_balance"),
                                    "value", Json.o("currency_code", "MYR", "amount", Json.s(v, "amount")),
                                    "merchants", Json.a(Json.o("id", Json.s(v, "merchant_id"))),
                                    "campaign", Json.o("id", Json.s(v, "campaign_id"), "endDate", end))));
                }
            }
            return Reply.json(page(all, c.p("page")));
        });
        // third-party vouchers are redeemed at once: {status "00"} and the serial becomes the barcode
        s.userApi("redeem_voucher", c -> {
            Voucher vo = voucher(c.st, c.user(), c.p("voucher_id"));
            if (vo == null) {
                return Reply.json(Json.o("status", "01", "message", "Voucher not found"));
            }
            if (!vo.status.equals("1")) {
                return Reply.json(Json.o("status", "01", "message", "This voucher was already redeemed"));
            }
            vo.status = "2";
            vo.redeemedAt = State.now();
            return Reply.json(Json.o("status", "00", "message", "Voucher redeemed", "serialNo", vo.serialNo));
        });
        // Serial "a,b": the token a merchant scans to redeem them (60 s)
        s.userApi("get_voucher_qr_token", c -> {
            User u = c.user();
            List<String> names = new ArrayList<>(), merchants = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            List<String> serials = new ArrayList<>();
            for (String serial : c.p("Serial").split(",")) {
                Voucher vo = null;
                for (Voucher x : c.st.vouchers) {
                    if (x.uid.equals(u.uid) && x.serialNo.equals(serial.trim())) {
                        vo = x;
                    }
                }
                if (vo == null || !vo.status.equals("1")) {
                    return Reply.status(400, "Voucher " + serial + " cannot be redeemed");
                }
                Map<String, Object> v = c.st.find("voucher_variants", "id", vo.variantId);
                names.add(Json.s(v, "name"));
                merchants.add(Json.s(v, "merchant_name"));
                total = total.add(State.money(Json.s(v, "amount")));
                serials.add(vo.serialNo);
            }
            String token = State.digits(10);
            c.st.voucherTokens.put(token, new LinkedHashMap<>(Map.of("uid", u.uid, "serials", String.join(",", serials),
                    "expires", Long.toString(System.currentTimeMillis() + 60_000))));
            return Reply.json(Json.o("total_value", State.fmt(total), "voucher_name", Json.write(names),
                    "merchant_name", Json.write(merchants), "token", token));
        });

        // ------------------------------------------------ parcels
        s.userApi("address_list", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, String> a : c.st.addresses) {
                if (a.get("uid").equals(c.user().uid) && a.get("addType").equals(c.p("addType"))) {
                    out.add(Json.o("add_id", a.get("add_id"), "name", a.get("name"), "email", a.get("email"),
                            "contact", a.get("contact"), "add1", a.get("add1"), "add2", a.get("add2"),
                            "city", a.get("city"), "postcode", a.get("postcode"), "state", a.get("state")));
                }
            }
            return Reply.json(out);
        });
        s.userApi("new_address", c -> {
            String err = addressError(c);
            if (err != null) {
                return Reply.json(Json.o("status", "01", "message", err));
            }
            Map<String, String> a = new LinkedHashMap<>();
            for (String k : new String[]{"add1", "add2", "city", "state", "postcode", "contact", "name", "addType", "email"}) {
                a.put(k, c.p(k));
            }
            a.put("add_id", c.st.id());
            a.put("uid", c.user().uid);
            c.st.addresses.add(a);
            return Reply.json(Json.o("status", "00", "message", "Address added", "add_id", a.get("add_id")));
        });
        s.userApi("edit_address", c -> {
            Map<String, String> a = address(c.st, c.user(), c.p("addID"));
            String err = a == null ? "Address not found" : addressError(c);
            if (err != null) {
                return Reply.json(Json.o("status", "01", "message", err));
            }
            for (String k : new String[]{"add1", "add2", "city", "state", "postcode", "contact", "name", "email"}) {
                a.put(k, c.p(k));
            }
            return Reply.json(Json.o("status", "00", "message", "Address updated"));
        });
        s.userApi("delete_address", c -> {
            Map<String, String> a = address(c.st, c.user(), c.p("addID"));
            if (a == null) {
                return Reply.json(Json.o("status", "01", "message", "Address not found"));
            }
            c.st.addresses.remove(a);
            return Reply.json(Json.o("status", "00", "message", "Address deleted"));
        });
        s.userApi("dropoff_state_list", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : c.st.list("dropoff_points")) {
                if (!out.contains(Json.s(p, "state"))) {
                    out.add(Json.s(p, "state"));
                }
            }
            return Reply.json(out);
        });
        s.userApi("dropoff_city_list", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : c.st.list("dropoff_points")) {
                if (Json.s(p, "state").equals(c.p("state")) && !out.contains(Json.s(p, "city"))) {
                    out.add(Json.s(p, "city"));
                }
            }
            return out.isEmpty() ? Reply.status(404, "No city found.") : Reply.json(out);
        });
        s.userApi("dropoff_point_list", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : c.st.list("dropoff_points")) {
                if (Json.s(p, "state").equals(c.p("state")) && Json.s(p, "city").equals(c.p("city"))) {
                    out.add(Json.o("dropoff_point", Json.s(p, "dropoff_point"), "dropoff_id", Json.s(p, "dropoff_id")));
                }
            }
            return out.isEmpty() ? Reply.status(404, "No drop-off point found.") : Reply.json(out);
        });
        s.userApi("dropoff_point_detail", c -> {
            Map<String, Object> p = c.st.find("dropoff_points", "dropoff_id", c.p("dropoff_id"));
            if (p == null) {
                return Reply.status(404, "Drop-off point not found");
            }
            return Reply.json(Json.o("dropoff_id", Json.s(p, "dropoff_id"), "dropoff_point", Json.s(p, "dropoff_point"),
                    "dropoff_addr1", Json.s(p, "dropoff_addr1"), "dropoff_addr2", Json.s(p, "dropoff_addr2"),
                    "dropoff_postcode", Json.s(p, "dropoff_postcode"), "dropoff_city", Json.s(p, "city"),
                    "dropoff_state", Json.s(p, "state")));
        });
        // ParcelQuotationFragment: {status "00", calculation_weight, price_zone, parcel_charges, courList} / {Message}
        s.userApi("parcel_rate", c -> {
            BigDecimal weight, l, w, h;
            try {
                weight = State.money(c.p("parcel_weight"));
                l = State.money(c.p("parcel_length"));
                w = State.money(c.p("parcel_width"));
                h = State.money(c.p("parcel_height"));
            } catch (NumberFormatException e) {
                return Reply.json(Json.o("status", "01", "Message", "Invalid parcel size"));
            }
            String from = c.p("pickup_postcode"), to = c.p("delivery_postcode");
            if (weight.signum() <= 0 || !from.matches("\\d{5}") || !to.matches("\\d{5}")) {
                return Reply.json(Json.o("status", "01", "Message", "Please enter the parcel weight and both postcodes"));
            }
            if (weight.compareTo(new BigDecimal("30")) > 0) {
                return Reply.json(Json.o("status", "01", "Message", "Parcels above 30 kg are not accepted"));
            }
            BigDecimal volumetric = l.multiply(w).multiply(h).divide(new BigDecimal("5000"), 2, RoundingMode.HALF_UP);
            BigDecimal calc = weight.max(volumetric).setScale(0, RoundingMode.CEILING);
            String zone = from.charAt(0) == to.charAt(0) ? "1" : from.compareTo("87000") >= 0 != to.compareTo("87000") >= 0 ? "3" : "2";
            List<Object> couriers = new ArrayList<>();
            BigDecimal cheapest = null;
            for (Map<String, Object> cr : c.st.list("couriers")) {
                BigDecimal price = State.money(Json.s(cr, "base")).add(State.money(Json.s(cr, "per_kg")).multiply(calc))
                        .multiply(new BigDecimal(zone.equals("1") ? "1.0" : zone.equals("2") ? "1.3" : "1.8")).setScale(2, RoundingMode.HALF_UP);
                cheapest = cheapest == null ? price : cheapest.min(price);
                couriers.add(Json.o("price_group", Json.s(cr, "price_group"), "couriercompany_id", Json.s(cr, "couriercompany_id"),
                        "parcel_charges", State.fmt(price), "company_code", Json.s(cr, "company_code")));
            }
            return Reply.json(Json.o("status", "00", "calculation_weight", calc.toPlainString(), "price_zone", zone,
                    "parcel_charges", State.fmt(cheapest), "courList", couriers));
        });
        // JalbeZoSenderDetailsFragment: {referenceno}
        s.userApi("pre_order", c -> {
            User u = c.user();
            Map<String, Object> courier = c.st.find("couriers", "couriercompany_id", c.p("couriercompany_id"));
            BigDecimal charge = State.amount(c.p("service_charge"));
            if (courier == null || charge == null || c.p("buyer_name").isEmpty() || c.p("buyer_postcode").isEmpty()) {
                return Reply.status(400, "Incomplete booking details");
            }
            Map<String, String> p = new LinkedHashMap<>(c.params);
            p.put("referenceNo", "JZ" + State.now("yyMMdd") + c.st.id());
            p.put("uid", u.uid);
            p.put("parcelstatus", "Unpaid");
            p.put("CCOD", "0");
            p.put("service_charge", State.fmt(charge));
            p.put("service_charge_currency", "RM");
            p.put("create_date", State.now("dd-MM-yyyy"));
            p.put("couriercompany_name", Json.s(courier, "name"));
            c.st.parcels.add(p);
            return Reply.json(Json.o("status", "00", "referenceno", p.get("referenceNo")));
        });
        s.userApi("parcel_list", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, String> p : c.st.parcels) {
                if (p.get("uid").equals(c.user().uid)) {
                    out.add(0, Json.o("referenceNo", p.get("referenceNo"), "parcelstatus", p.get("parcelstatus"), "CCOD", p.get("CCOD"),
                            "service_charge_currency", p.get("service_charge_currency"), "service_charge", p.get("service_charge"),
                            "buyer_name", p.get("buyer_name"), "create_date", p.get("create_date"),
                            "seller_name", p.getOrDefault("seller_name", ""), "pickup_contact", p.getOrDefault("pickup_contact", "")));
                }
            }
            return Reply.json(out);
        });
        s.userApi("parcel_detail", c -> {
            Map<String, String> p = parcel(c.st, c.user(), c.p("parcel_id"));
            if (p == null) {
                return Reply.status(404, "No Parcel Available.");
            }
            Map<String, Object> r = new LinkedHashMap<>();
            for (String k : new String[]{"parcel_height", "parcel_length", "parcel_width", "parcel_weight", "service_charge",
                    "referenceNo", "parcelstatus", "pickup_name", "pickup_contact", "buyer_name", "buyer_contact",
                    "couriercompany_name", "tracking_url", "par_consigmentnum", "econsignment_url"}) {
                r.put(k, p.getOrDefault(k, ""));
            }
            r.put("pickup_address", join(p.get("pickup_address"), p.get("pickup_address2"), p.get("pickup_postcode"), p.get("pickup_city"), p.get("pickup_state")));
            r.put("buyer_address", join(p.get("buyer_address"), p.get("buyer_address2"), p.get("buyer_postcode"), p.get("buyer_city"), p.get("buyer_state")));
            return Reply.json(r);
        });
        // SecurityPinFragment.jalbeZoConfirmation: pays with the app's payment token
        s.userApi("order_confirmation", c -> {
            User u = c.user();
            Map<String, String> p = parcel(c.st, u, c.p("ref_num"));
            if (p == null) {
                return Reply.status(404, "Parcel not found");
            }
            if (p.get("parcelstatus").equals("Paid")) {
                return Reply.status(400, "This parcel is already paid");
            }
            Account from = c.st.verifyPaymentToken(u, c.p("mpaybalance_token"));
            if (from == null) {
                return Reply.status(401, "Invalid Security PIN");
            }
            BigDecimal amt = State.money(p.get("service_charge"));
            Trx t = c.st.pay(from, amt, "Parcel delivery " + p.get("referenceNo"), "Delivery");
            if (t == null) {
                return Reply.json(Json.o("status", "01", "Message", "Insufficient balance", "econsignment_url", ""));
            }
            p.put("parcelstatus", "Paid");
            p.put("par_consigmentnum", "EC" + State.digits(10));
            p.put("tracking_url", WalletServer.BASE + "parcel/track?ref=" + p.get("referenceNo"));
            p.put("econsignment_url", WalletServer.BASE + "parcel/consignment?ref=" + p.get("referenceNo"));
            return Reply.json(Json.o("status", "00", "trx_id", t.trxId, "Message", "Your parcel " + p.get("referenceNo")
                    + " is booked. Consignment number " + p.get("par_consigmentnum") + ".", "econsignment_url", p.get("econsignment_url")));
        });

        // ------------------------------------------------ cards
        // EnrolMastercardFragment: plain "1" ok, "2" unknown card, "3" wrong code, "4" taken
        s.userApi("check_master_card", c -> Reply.text(cardCheck(c.st, c.user(), c.p("card_no_last4"), c.p("serial_no"))));
        // WalletPinFragment.enrolMasterCard: "1" ok, "2"/"3" invalid, "4" other user, "6" already has one
        s.userApi("enroll_card", c -> {
            User u = c.user();
            String check = cardCheck(c.st, u, c.p("card_no_last4"), c.p("serial_no"));
            if (!check.equals("1")) {
                return Reply.text(check);
            }
            for (Account a : c.st.accountsOf(u)) {
                if (a.groupId.equals("2") && !a.serialNo.isEmpty()) {
                    return Reply.text("6");
                }
            }
            Map<String, Object> card = prepaidCard(c.st, c.p("card_no_last4"), c.p("serial_no"));
            if (!c.p("pin").matches("\\d{6}")) {
                return Reply.text("5");
            }
            Account a = c.st.newAccount(u, "2", "MPay Prepaid Card", Json.s(card, "accountTypeID"), Json.s(card, "accountType"), "");
            a.accountNo = Json.s(card, "card_no");
            a.serialNo = Json.s(card, "serial_no");
            a.expDate = Json.s(card, "expDate");
            a.cardPin = c.p("pin");
            c.st.message(u, "Prepaid card enrolled", "Card ending with " + State.last4(a.accountNo) + " is now linked to your wallet.");
            return Reply.text("1");
        });
        s.userApi("master_card_pin_change", c -> {
            Account a = c.st.own(c.user(), c.p("acc_id"));
            if (a == null || !a.groupId.equals("2") || !a.cardPin.equals(c.p("old_pin"))) {
                return Reply.text("0");
            }
            if (a.cardPin.equals(c.p("new_pin"))) {
                return Reply.text("2");
            }
            a.cardPin = c.p("new_pin");
            return Reply.text("1");
        });
        s.userApi("get_virtual_card_type_list", c -> Reply.json(c.st.data.get("virtual_card_types")));
        s.userApi("virtual_card", c -> {
            User u = c.user();
            if (!c.st.otpMatches(u, c.p("otp"))) {
                return Reply.json(Json.o("status", "401", "message", "Invalid OTP"));
            }
            Map<String, Object> type = c.st.find("virtual_card_types", "id", c.p("card_list_id"));
            Account from = c.st.own(u, c.p("acc_id"));
            if (type == null || from == null) {
                return Reply.json(Json.o("status", "01", "message", type == null ? "Please choose a card" : "Invalid account"));
            }
            Trx t = c.st.pay(from, State.money(Json.s(type, "price")), "Virtual card " + Json.s(type, "account_type_name"), "Cards");
            if (t == null) {
                return Reply.json(Json.o("status", "01", "message", "Insufficient balance"));
            }
            Account card = c.st.newAccount(u, Json.s(type, "account_group_lookup_id"), "MPay Virtual Card",
                    Json.s(type, "account_type_lookup_id"), Json.s(type, "account_type_name"), "537801");
            c.st.message(u, "Virtual card", "Your virtual card ending with " + State.last4(card.accountNo) + " is ready.");
            return Reply.json(Json.o("status", "00", "message", "Virtual Card has been enrolled", "accountNo", card.accountNo));
        });
        // EnrolOtherCardFragment: the body is the URL of the card enrolment page (see Pages)
        s.userApi("createEnrolledCard", c -> {
            String token = "EC" + State.digits(12);
            c.st.cardEnrolments.put(token, c.user().uid);
            return Reply.text(WalletServer.BASE + "card/enrol?token=" + token);
        });
        s.userApi("enroll_card_type_list", c -> Reply.json(c.st.data.get("enroll_card_types")));
        s.userApi("credit_card_skin_selection", c -> {
            Account a = c.st.own(c.user(), c.p("acc_id"));
            Map<String, Object> type = c.st.find("enroll_card_types", "id", c.p("enrolledcardtype_id"));
            String bank = c.st.bankName(c.p("bank_id"));
            if (a == null || !a.groupId.equals("3") || type == null || bank.isEmpty()) {
                return Reply.json(Json.o("status", "01", "msg", a == null ? "Card not found" : "Please choose a card type and bank"));
            }
            a.card.put("remark", c.p("remark"));
            a.card.put("bank_id", c.p("bank_id"));
            a.card.put("bank_name", bank);
            a.card.put("card_type_id", c.p("enrolledcardtype_id"));
            a.card.put("background_frontcard_url", Json.s(type, "background_frontcard_url"));
            a.card.put("bank_logo_url", "bank_" + c.p("bank_id") + ".png");
            return Reply.json(Json.o("status", "00", "acc_id", a.accountId, "remark", a.card.get("remark"),
                    "card_type_id", a.card.get("card_type_id"), "bank_logo_url", a.card.get("bank_logo_url"),
                    "visamc_logo_url", a.card.getOrDefault("visamc_logo_url", ""),
                    "background_frontcard_url", a.card.get("background_frontcard_url"), "bank_id", a.card.get("bank_id")));
        });
        s.userApi("remove_enrolled_card", c -> {
            User u = c.user();
            if (!c.st.otpMatches(u, c.p("OTP"))) {
                return Reply.json(Json.o("status", "01", "msg", "Invalid Security PIN"));
            }
            Account a = c.st.own(u, c.p("card_id"));
            if (a == null || !a.groupId.equals("3")) {
                return Reply.json(Json.o("status", "01", "msg", "Card not found"));
            }
            c.st.accounts.remove(a.accountId);
            return Reply.json(Json.o("status", "00", "msg", "Card Removed"));
        });

        // ------------------------------------------------ festive money gifts
        s.userApi("get_gif", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : c.st.list("gifs")) {
                if (Json.s(g, "transferTypeID").equals(c.p("transferTypeID"))) {
                    out.add(Json.o("id", Json.s(g, "id"), "URL", url(Json.s(g, "URL")), "GifName", Json.s(g, "GifName")));
                }
            }
            return Reply.json(out);
        });
        s.userApi("raya_list", c -> {
            User u = c.user();
            List<Object> received = new ArrayList<>(), sent = new ArrayList<>();
            for (Gift g : c.st.gifts) {
                if (!g.typeId.equals(c.p("transferTypeID"))) {
                    continue;
                }
                if (u.uid.equals(g.receiverUid)) {
                    received.add(0, giftJson(c.st, g, g.status));
                }
                if (u.uid.equals(g.senderUid)) {
                    // RayaFragment: "3" invitation pending, "2" the invitee has registered (send it now), else delivered
                    String status = g.receiverUid != null ? "1" : c.st.userByMobile(g.receiverMobile) != null ? "2" : "3";
                    sent.add(0, giftJson(c.st, g, status));
                }
            }
            return Reply.json(Json.o("receivelist", received, "sendlist", sent));
        });
        // an unregistered mobile gets an invitation (SMS) and a pending gift: "Success"
        s.userApi("invite_raya", c -> {
            User u = c.user();
            BigDecimal amt = State.amount(c.p("amount"));
            if (amt == null || c.p("destAcc").isEmpty()) {
                return Reply.status(400, "Invalid amount or recipient");
            }
            if (c.st.userByMobile(c.p("destAcc")) != null) {
                return Reply.status(400, "This number is already registered");
            }
            Gift g = gift(c, u, null, c.p("destAcc"), amt);
            c.st.sentSms.add(new LinkedHashMap<>(Map.of("to", c.p("destAcc"), "text", u.name
                    + " sent you a gift on MPay. Install the app to receive it.", "time", State.now())));
            return Reply.text("Success");
        });
        s.userApi("update_status", c -> {
            for (Gift g : c.st.gifts) {
                if (g.id.equals(c.p("id")) && c.user().uid.equals(g.receiverUid)) {
                    g.status = "2";
                    return Reply.text("00");
                }
            }
            return Reply.status(400, "Gift not found");
        });
        s.userApi("transfer_event", c -> {
            User u = c.user();
            Reply bad = MoneyApi.checkOtp(c, u, c.p("otp"));
            if (bad != null) {
                return bad;
            }
            Account from = c.st.own(u, c.p("srcAcc"));
            Account to = MoneyApi.recipient(c.st, c.p("recipientType"), c.p("destAcc"));
            BigDecimal amt = State.amount(c.p("amount"));
            String err = from == null ? "Invalid source account" : to == null ? "Recipient not registered yet"
                    : to.uid.equals(u.uid) ? "You cannot send a gift to yourself"
                    : MoneyApi.gate(c.st, u, true) != null ? MoneyApi.gate(c.st, u, true) : MoneyApi.amountError(amt);
            if (err != null) {
                return MoneyApi.fail("0", err);
            }
            User rcv = c.st.userByUid(to.uid);
            String what = c.p("transferTypeID").equals("3") ? "Ang Pow" : "Duit Raya";
            Trx t = c.st.transfer(from, to, amt, what + " to " + rcv.name, what + " from " + alias(u, c.p("alias")), "Gift");
            if (t == null) {
                return MoneyApi.fail("0", "Insufficient balance");
            }
            Gift g = null;
            for (Gift x : c.st.gifts) {
                if (x.id.equals(c.p("invite_id").trim()) && x.senderUid.equals(u.uid) && x.receiverUid == null) {
                    g = x;
                }
            }
            if (g == null) {
                g = gift(c, u, rcv, rcv.mobile, amt);
            }
            g.receiverUid = rcv.uid;
            g.receiverAcc = to.accountNo;
            g.senderAcc = from.accountNo;
            g.status = "1";
            g.trxId = t.trxId;
            c.st.message(rcv, what + " received", alias(u, c.p("alias")) + " sent you a " + what + " of RM " + State.fmt(amt) + ".");
            Map<String, Object> r = MoneyApi.receipt(t, from, to.accountNo, amt);
            r.put("status", "1");
            return Reply.json(r);
        });
    }

    // ------------------------------------------------------------------ helpers

    static String url(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : WalletServer.BASE + path;
    }

    static List<Object> page(List<Object> all, String page) {
        int p = 0;
        try {
            p = Math.max(0, Integer.parseInt(page.trim()));
        } catch (NumberFormatException e) {
            // first page
        }
        int from = Math.min(all.size(), p * PAGE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    /** What a voucher costs: its value.amount, the price the deal screens show and the checkout totals. */
    static BigDecimal price(Map<String, Object> v) {
        return State.money(Json.s(v, "amount"));
    }

    static Map<String, Object> variant(State st, Map<String, Object> v) {
        Map<String, Object> camp = st.find("campaigns", "id", Json.s(v, "campaign_id"));
        String campId = Json.s(v, "campaign_id");
        return Json.o("id", Json.s(v, "id"), "name", Json.s(v, "name"), "image_url", url(Json.s(v, "image_url")),
                "description", Json.s(v, "description"), "price", State.fmt(price(v)), "stock", Integer.toString(st.stock(v)),
                "value", Json.o("currency_code", "MYR", "amount", Json.s(v, "amount")), "endDate", camp == null ? "" : Json.s(camp, "endDate"),
                "campaign", Json.o("id", campId, "description", camp == null ? Json.s(v, "description") : Json.s(camp, "description"),
                        "terms", camp == null ? "" : Json.s(camp, "terms"), "endDate", camp == null ? "" : Json.s(camp, "endDate")));
    }

    static Voucher voucher(State st, User u, String id) {
        for (Voucher v : st.vouchers) {
            if (v.uid.equals(u.uid) && (v.id.equals(id) || v.serialNo.equals(id))) {
                return v;
            }
        }
        return null;
    }

    static Map<String, String> record(User u, String kind, Trx t, Map<String, String> details) {
        Map<String, String> m = new LinkedHashMap<>(details);
        m.put("uid", u.uid);
        m.put("kind", kind);
        m.put("trx_id", t.trxId);
        return m;
    }

    static Reply entertainment(Call c, String account) {
        User u = c.user();
        Reply bad = MoneyApi.checkOtp(c, u, c.p("otp_token"));
        if (bad != null) {
            return bad;
        }
        Account from = c.st.own(u, account);
        Map<String, Object> prod = null;
        for (Map<String, Object> p : c.st.list("entertainment_products")) {
            if (Json.s(p, "prod_code").equals(c.p("prod_code")) && Json.s(p, "deno_code").equals(c.p("deno_code"))) {
                prod = p;
            }
        }
        BigDecimal amt = prod == null ? null : State.money(Json.s(prod, "deno_amt"));
        String err = from == null ? "Invalid account" : prod == null ? "Unknown product" : null;
        Trx t = err == null ? c.st.pay(from, amt, "Entertainment " + Json.s(prod, "prod_desc"), "Entertainment") : null;
        if (err == null && t == null) {
            err = "Insufficient balance";
        }
        String code = t == null ? "" : State.digits(4) + "-" + State.digits(4) + "-" + State.digits(4);
        if (t != null) {
            c.st.message(u, "Your " + Json.s(prod, "prod_desc") + " code", "PIN code: " + code + " (reference " + t.trxId + ").");
        }
        return Reply.json(Json.o("transaction_status_code", t != null ? "00" : "01",
                "trx_id", t != null ? t.trxId : "", "Topup Type", prod == null ? "" : Json.s(prod, "prod_desc"),
                "Ent Type", prod == null ? "" : Json.s(prod, "prod_desc"),
                "Transaction Status", t != null ? "Successful. PIN code " + code : err,
                "Amount", amt == null ? "" : State.fmt(amt), "Account No.", from == null ? "" : MoneyApi.mask(from.accountNo),
                "Transaction Type", "Entertainment", "Date Time", t != null ? MoneyApi.dateTime(t) : State.now("dd-MM-yyyy HH:mm:ss"),
                "Balance", from == null ? "" : State.fmt(from.balance), "pin_code", code));
    }

    static String addressError(Call c) {
        if (c.p("add1").trim().isEmpty() || c.p("city").trim().isEmpty() || c.p("state").trim().isEmpty()) {
            return "Address, city and state are required";
        }
        if (!c.p("postcode").matches("\\d{5}")) {
            return "The postcode must be 5 digits";
        }
        return null;
    }

    static Map<String, String> address(State st, User u, String id) {
        for (Map<String, String> a : st.addresses) {
            if (a.get("add_id").equals(id) && a.get("uid").equals(u.uid)) {
                return a;
            }
        }
        return null;
    }

    static Map<String, String> parcel(State st, User u, String ref) {
        for (Map<String, String> p : st.parcels) {
            if (p.get("referenceNo").equals(ref) && p.get("uid").equals(u.uid)) {
                return p;
            }
        }
        return null;
    }

    static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.trim().isEmpty()) {
                sb.append(sb.length() == 0 ? "" : ", ").append(p.trim());
            }
        }
        return sb.toString();
    }

    static Map<String, Object> prepaidCard(State st, String last4, String serial) {
        for (Map<String, Object> card : st.list("prepaid_cards")) {
            if (Json.s(card, "card_no").endsWith(last4) && Json.s(card, "serial_no").equals(serial)) {
                return card;
            }
        }
        return null;
    }

    static String cardCheck(State st, User u, String last4, String serial) {
        boolean known = false;
        for (Map<String, Object> card : st.list("prepaid_cards")) {
            if (!last4.isEmpty() && Json.s(card, "card_no").endsWith(last4)) {
                known = true;
            }
        }
        if (!known) {
            return "2";
        }
        Map<String, Object> card = prepaidCard(st, last4, serial);
        if (card == null) {
            return "3";
        }
        Account taken = st.accountByNo(Json.s(card, "card_no"));
        if (taken != null) {
            return taken.uid.equals(u.uid) ? "6" : "4";
        }
        return "1";
    }

    static Gift gift(Call c, User u, User rcv, String mobile, BigDecimal amt) {
        Gift g = new Gift();
        g.id = c.st.id();
        g.typeId = c.p("transferTypeID");
        g.senderUid = u.uid;
        g.senderAlias = alias(u, c.p("alias"));
        g.receiverUid = rcv == null ? null : rcv.uid;
        g.receiverMobile = mobile;
        g.amount = amt;
        g.greeting = c.p("reference");
        g.gifId = c.p("grettingGifId");
        g.date = State.now("dd MMM yyyy");
        g.status = rcv == null ? "3" : "1";
        c.st.gifts.add(g);
        return g;
    }

    static String alias(User u, String alias) {
        return alias == null || alias.trim().isEmpty() ? u.name : alias.trim();
    }

    static Map<String, Object> giftJson(State st, Gift g, String status) {
        User sender = st.userByUid(g.senderUid);
        User rcv = g.receiverUid == null ? null : st.userByUid(g.receiverUid);
        Map<String, Object> gif = st.find("gifs", "id", g.gifId);
        return Json.o("transaction_date", g.date, "receiver_name", rcv == null ? g.receiverMobile : rcv.name,
                "amount", State.fmt(g.amount), "open_status", status, "trx_id", g.id, "greeting", g.greeting,
                "gif_id", g.gifId, "gif_url", gif == null ? "" : url(Json.s(gif, "URL")),
                "sender_acc", g.senderAcc == null ? "" : g.senderAcc,
                "receiver_acc", g.receiverAcc == null ? g.receiverMobile : g.receiverAcc,
                "sender_alias", g.senderAlias, "sender_name", sender.name);
    }
}
