/*
 * Client for the payment and order server endpoints plus the value types they return. Each loader
 * builds a URL from a template or base plus query parameters, sends it through HttpRequests, and
 * parses a JSON array whose first object carries a status field. Results come back in Result:
 * success turns false on HTTP or transport failure. A JSON or date parse failure usually leaves
 * success true with a partly filled or default value. parsePurchases is shared by the payment,
 * status and order loaders to turn subscription arrays into Subscription lists.
 */
package com.obnomex.p4p;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import com.obnomex.util.HttpRequests;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {

    /**
     * Shared static formatter in the default time zone, unlike the GMT parse in AppInfo.
     */
    private static final SimpleDateFormat dateTimeFormat	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat dateFormat			= new SimpleDateFormat("yyyy-MM-dd");

    /**
     * success starts true, so a loader only has to clear it on failure.
     */
    public static class Result<T> {

        public T value;
        public boolean success;
        public String message;

        {
            success = true;
        }
    }

    public static class StatusFlag {

        public boolean enabled;

        {
            enabled = false;
        }
    }

    public static class ResultFlag {

        public boolean enabled;

        {
            enabled = false;
        }
    }

    public static class PdfPlaceInfo {

        public Date currentDate;

        public String productId;

        /** kind of the probe subscription; 0 (default) unless set */
        public int kind;
    }


    public static class AppInfo {

        public boolean success;
        public String appId;
        public String ssoId;

        public boolean isNew;
        public boolean isReset;
        public boolean appChanged;
        public boolean isValid;

        {
            isValid = false;
            appId = null;
            ssoId = null;
            isNew = false;
            isReset = false;
            appChanged = false;
            success = false;
        }

        public AppInfo() {

            // nothing to do
        }

        /**
         * Expects a JSON array whose first object holds appId, new, reset and status; a missing
         * required key throws JSONException.
         */
        public AppInfo(String json) throws ParseException, JSONException {

            JSONArray array = new JSONArray(json);
            JSONObject obj = array.getJSONObject(0);
            appId = obj.getString("appId");
            isNew = obj.getInt("new") == 1;
            isReset = obj.getInt("reset") == 1;

            success = obj.getString("status").equalsIgnoreCase("ok");
            obj.optString("sso_id", null);
            this.ssoId = obj.optString("p4pssoId", null);

            // Validity rules: a new or reset app is always valid. Otherwise it is valid only when
            // the stored app id matches case-insensitively. For example, stored abc and received
            // ABC gives appChanged false and isValid true, while no stored id gives appChanged
            // true and isValid false.
            if( success ){

                if( isNew || isReset )
                    isValid = true;
                else {

                    String oldId = AppSession.getInstance().getAppId();
                    appChanged = oldId == null || !oldId.equalsIgnoreCase(appId);
                    isValid = !appChanged;
                }
            }

            // optString returns an empty string when the key is absent, which skips the time
            // update.
            String currentDate = obj.optString("currentDate");
            if( !currentDate.isEmpty() ){

                //validate
                SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The server time is read as GMT and stored as epoch milliseconds under
                // currServerTime.
                dFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date sDate = dFormat.parse(currentDate);
    
                if( sDate != null )
                    App.getAppPreferences().edit().putLong("currServerTime", sDate.getTime()).apply();
            }
        }
    }

    public static class Purchase {

        public String date;
        public Date parsedDate;
        public int days;

        public String transactionId;

        public String gpToken;

        public String originalStoreProductId;

        /**
         * A date that fails to parse leaves parsedDate null instead of failing construction.
         */
        public Purchase(String date, int days, String transactionId, String gpToken,
                        String originalStoreProductId) {
            this.date = date;
            this.days = days;
            this.transactionId = transactionId;
            this.gpToken = gpToken;
            this.originalStoreProductId = originalStoreProductId;

            try {
                parsedDate = dateFormat.parse(date);
            } catch ( Throwable t ) {
            }
        }


        /**
         * Equality uses only days, date and parsedDate. Purchases that differ only in
         * transactionId, gpToken or originalStoreProductId count as equal, which drives the
         * de-duplication in parsePurchases.
         */
        @Override
        public boolean equals(Object o) {

            if( this == o )
                return true;
            if( o == null )
                return false;
            if( getClass() != o.getClass() )
                return false;

            Purchase p = (Purchase)o;
            if( days != p.days )
                return false;
            if( date == null ){
                if (p.date != null)
                    return false;
            } else if( !date.equals(p.date) )
                return false;

            if( parsedDate == null ){
                if( p.parsedDate != null)
                    return false;
            } else if( !parsedDate.equals(p.parsedDate) )
                return false;

            return true;
        }

        @Override
        public int hashCode() {

            int result = 1;
            // (r << 5) - r equals 31 * r. With days 30 and both dates null: 1 becomes 31 + 30 =
            // 61, then 61 * 31 = 1891, then 1891 * 31 = 58621.
            result = (result << 5) - result + days;
            result = (result << 5) - result + (date == null ? 0 : date.hashCode());
            return (result << 5) - result + (parsedDate == null ? 0 : parsedDate.hashCode());
        }
    }

    public static class Subscription {

        public int groupId;
        public String productId;
        public int subscriptionPeriod;
        public int issueId;

        public Vector<Purchase> purchases;

        {
            // -1 marks a subscription whose JSON had no issueID.
            issueId = -1;
        }
    }

    public static class SubscriptionStatus {

        public boolean ok;
        public String appId;
        public List<Subscription> payments;

        {
            this.ok = false;
            this.appId = null;
            this.payments = null;
        }
    }

    public static class OrderResult {

        public boolean ok;

        public int pdfPlaceId;
        public int pdfDocumentId;
        public int days;

        public Date startDate;
        public Date endDate;
        public Date currentDate;

        public String status;

        public boolean tryAgain;

        public List<Subscription> payments;

        {
            ok = false;
        }


        public boolean isActive() {

            return Constants.OrderStatus.ACTIVE.equals(status) || Constants.OrderStatus.GRANTED.equals(status);
        }
    }

    public static class ConfirmResult {

        public boolean ok;
    }

    public static class PdfDocument {

        public int pdfPlace;
        public String orderId;
    }

    /**
     * PrintAbo.a.b gives [a, b] and PrintAbo.a.b.c gives [a, b, c]. A missing prefix, or any other
     * part count such as PrintAbo.a, gives null.
     */
    public static String[] parseAboId(String aboId) {

        if (aboId == null || !aboId.startsWith("PrintAbo.")) {
            return null;
        }

        // strip the "PrintAbo." prefix
        String data = aboId.substring(9);
        String[] parts = data.split("\\.");
        if (parts.length != 2 && parts.length != 3) {
            return null;
        }

        return parts;
    }

    /**
     * Any missing required key throws JSONException and aborts the whole list, not just one entry.
     */
    private static Vector<Subscription> parsePurchases(JSONArray array)
            throws JSONException {

        Vector<Subscription> out = new Vector<Subscription>();
        for( int i = 0; i < array.length(); i++ ) {

            JSONObject jSub = array.getJSONObject(i);
            JSONObject jProduct = jSub.getJSONObject("product");

            Subscription s = new Subscription();
            s.subscriptionPeriod = jProduct.getInt("subscriptionPeriod");
            s.productId = jProduct.getString("productId");
            s.groupId = jSub.getInt("groupID");
            if( jSub.has("issueID") )
                s.issueId = jSub.getInt("issueID");

            final JSONArray purchases = jSub.getJSONArray("purchases");
            s.purchases = new Vector<Purchase>();
            for( int j = 0; j < purchases.length(); j++ ){

                JSONObject jPurchase = purchases.getJSONObject(j);
                Purchase p = new Purchase(jPurchase.getString("date"),
                        jPurchase.getInt("days"),
                        jPurchase.optString("transactionId", null),
                        jPurchase.optString("gpToken", null),
                        jPurchase.optString("originalStoreProductId", null));
                // Drops purchases equal to one already added, compared by days and dates only.
                if (!s.purchases.contains(p))
                    s.purchases.add(p);
            }
            out.add(s);
        }

        return out;
    }

    /**
     * Every %@ in the URL is replaced by the bundle's app id.
     */
    public static Result<Vector<Subscription>> loadPayments(String url) {

        Result<Vector<Subscription>> result = new Result<Vector<Subscription>>();
        result.value = new Vector<Subscription>();

        String uri = url.replace("%@", App.getInstance().getBundleHelper().getAppId());
        String text = null;
        try {
            HttpRequests.HttpResponse<String> res = HttpRequests.post(uri);
            if (res.isSuccessful()) {
                text = res.getBody();
            } else {
                result.success = false;
                return result;
            }
        } catch (Exception e) {
            result.success = false;
            return result;
        }

        // Only an HTTP failure clears success. A parse failure or a non-ok status returns success
        // with the empty vector set above.
        try {

            JSONArray array = new JSONArray(text);
            JSONObject obj = array.getJSONObject(0);

            if (obj.getString("status").equalsIgnoreCase("ok")) {
                JSONArray purchases = obj.getJSONArray("payments");
                result.value = parsePurchases(purchases);
            }
        } catch (Exception e) {
            // result still success...
        }

        return result;
    }

    public static Result<SubscriptionStatus> loadStatus(String url, String appId, String deviceToken) {

        Result<SubscriptionStatus> result = new Result<SubscriptionStatus>();
        try {
            SubscriptionStatus status = new SubscriptionStatus();
            result.value = status;
            result.value.appId = appId;

            HttpRequests.HttpResponse<String> res = HttpRequests.get(url + "?appid=" + appId);
            String text = null;
            if (res.isSuccessful()) {
                text = res.getBody();
            } else {
                result.success = false;
                return result;
            }
            JSONArray array = new JSONArray(text);
            JSONObject obj = array.getJSONObject(0);
            // ok reflects the server status. success is set true below even when ok is false, in
            // which case payments stays null.
            result.value.ok = obj.getString("status").equalsIgnoreCase("ok");

            if (result.value.ok) {

                final JSONArray payments = obj.getJSONArray("payments");
                result.value.payments = parsePurchases(payments);
            } else {
                obj.optString("error", "error");
            }
            result.success = true;
        } catch (Throwable e) {
            result.success = false;
        }

        return result;
    }

    public static Result<Vector<PdfDocument>> loadPdfDocuments(String orderId) {

        String appId = App.getInstance().getBundleHelper().getAppId();
        // The first %@ becomes the app id and every later one the order id; for a/%@/%@ that gives
        // a/appId/orderId.
        String uri = App.getInstance().getAppState().getConfig().getCouponCheck()
                .replaceFirst("%@", appId)
                .replace("%@", orderId);

        Result<Vector<PdfDocument>> result = new Result<Vector<PdfDocument>>();
        result.value = new Vector<PdfDocument>();

        String text = null;
        try {
            HttpRequests.HttpResponse<String> res = HttpRequests.post(uri);
            if (res.isSuccessful()) {
                text = res.getBody();
            } else {
                result.success = false;
                return result;
            }
        } catch (Exception e) {
            result.success = false;
            return result;
        }

        try {

            final JSONArray array = new JSONArray(text);
            final JSONObject obj = array.getJSONObject(0);
            // The raw status string is kept in message so callers can show non-ok answers.
            result.message = obj.getString("status");

            if (result.message.equalsIgnoreCase("ok")) {

                // The parsed date is not used. A missing or malformed currentDate throws, so
                // parsing stops with an empty list and success still true.
                dateTimeFormat.parse(obj.getString("currentDate"));

                // Three response shapes are checked in order: multiplePdfDocuments, then
                // multiplePdfPlaces, then a single place on the top object.
                if (obj.has("multiplePdfDocuments")) {

                    JSONArray arr = obj.getJSONArray("multiplePdfDocuments");
                    for (int i = 0; i < arr.length(); i++) {

                        JSONObject e = arr.getJSONObject(i);

                        PdfDocument doc = new PdfDocument();
                        // These reads keep no value, but a missing key still throws and ends the
                        // loop with only the documents added so far.
                        e.getInt("pdfDocument");
                        e.getInt("days");
                        e.optString("orderId", null);
                        doc.pdfPlace = obj.getInt("pdfPlace");
                        doc.orderId = orderId;

                        result.value.add(doc);
                    }
                    return result;
                }

                if (obj.has("multiplePdfPlaces")) {

                    JSONArray arr = obj.getJSONArray("multiplePdfPlaces");
                    for (int i = 0; i < arr.length(); i++) {

                        PdfDocument doc = new PdfDocument();
                        JSONObject e = arr.getJSONObject(i);

                        e.getInt("days");
                        doc.pdfPlace = e.getInt("pdfPlace");
                        e.optString("orderId", null);
                        doc.orderId = orderId;

                        result.value.add(doc);
                    }
                } else {

                    PdfDocument doc = new PdfDocument();

                    obj.optInt("pdfDocument", -1);
                    obj.optInt("days", -1);
                    doc.pdfPlace = obj.optInt("pdfPlace", -1);
                    doc.orderId = orderId;

                    // In the single shape a document is added only when pdfPlace exists and is
                    // zero or more; otherwise the list is empty.
                    if (doc.pdfPlace >= 0)
                        result.value.add(doc);
                }
            }
        } catch (Exception e) {
            // result still success...
        }

        return result;
    }

    public static Result<OrderResult> loadPurchaseOptions(String productId, int days, int pdfPlaceId, int pdfDocumentId, Date date,
                                                          String transactionId, String paymentUrlBase, String gpToken,
                                                          String originalStoreProduct, String amount, String currency) {

        Result<OrderResult> result = new Result<OrderResult>();

        OrderResult order = new OrderResult();
        result.value = order;
        order.pdfPlaceId = pdfPlaceId;
        order.pdfDocumentId = pdfDocumentId;

        // If date is null or formatting fails, the date parameter is left out entirely.
        String dateParam = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            dateParam = "&date=" + URLEncoder.encode(format.format(date), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For example, product p, 30 days, place 5 and document 7 give
        // base?product_id=p&days=30&pdf_place_id=5&pdf_document_id=7&date=....
        String uri = paymentUrlBase + String.format("?product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d%s",
                productId, days, order.pdfPlaceId, order.pdfDocumentId, dateParam);
        if (transactionId != null && transactionId.length() > 0)
            uri += "&transactionId=" + transactionId;
        if (gpToken != null && gpToken.length() > 0)
            uri += "&gpToken=" + gpToken;
        if (originalStoreProduct != null && originalStoreProduct.length() > 0)
            uri += "&originalStoreProduct=" + originalStoreProduct;
        if (amount != null)
            uri += "&amount=" + amount;
        if (currency != null) {
            try {
                uri += "&currency=" + URLEncoder.encode(currency, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String text = null;
        try {
            HttpRequests.HttpResponse<String> res = HttpRequests.post(uri);
            if (res.isSuccessful()) {
                text = res.getBody();
            } else {
                result.success = false;
                return result;
            }
        } catch (Exception e) {
            result.success = false;
            return result;
        }

        // success is true once the HTTP call succeeded, whatever happens during parsing; check
        // order.ok for a usable order.
        result.success = true;

        JSONObject object;
        try {
            final JSONArray array = new JSONArray(text);
            object = array.getJSONObject(0);

            if (object.has(Constants.OrderStatus.KEY))
                order.status = object.getString(Constants.OrderStatus.KEY);
            // Accepts either the string 1 or a JSON boolean. optBoolean falls back to the string
            // result when the value is not a boolean.
            order.tryAgain = object.optString("tryAgain", "").equals("1");
            order.tryAgain = object.optBoolean("tryAgain", order.tryAgain);

            if (object.getString("status").equalsIgnoreCase("ok")) {

                Calendar calendar = Calendar.getInstance();

                order.currentDate = dateTimeFormat.parse(object.getString("currentDate"));
                // Without startDate the term starts at the server's currentDate.
                order.startDate = object.has("startDate") ? dateFormat.parse(object.getString("startDate")) : order.currentDate;
                order.days = object.optInt("days", 0);

                // endDate is startDate plus days, so 30 days gives a date 30 days after the start,
                // and 0 days makes endDate equal startDate.
                calendar.setTime(order.startDate);
                calendar.add(Calendar.DAY_OF_YEAR, order.days);
                order.endDate = calendar.getTime();

                if (object.has("orderId"))
                    object.getString("orderId");

                // An ok response without an order status field gets status no, which isActive
                // treats as inactive.
                if (order.status == null)
                    order.status = "no";
                // Set only after the dates parsed; a failure while parsing payments below still
                // leaves ok true with payments null.
                order.ok = true;

                if (object.has("payments"))
                    order.payments = parsePurchases(object.getJSONArray("payments"));
            }
        } catch (Exception e) {
            // result still success...
        }

        return result;
    }

    public static Result<ConfirmResult> requestConfirmation(String inAppReceipt, String receipt,
                                                            String orderId, String confirmUrlBase) {

        Result<ConfirmResult> result = new Result<ConfirmResult>();
        result.value = new ConfirmResult();

        // The placeholders are filled strictly in order: in-app receipt, receipt, then order id.
        String uri = confirmUrlBase.replaceFirst("%@", inAppReceipt)
                .replaceFirst("%@", receipt)
                .replaceFirst("%@", orderId);

        try {
            HttpRequests.HttpResponse<String> res = HttpRequests.send(uri, false);
            if (res.isSuccessful()) {
                String text = res.getBody();

                boolean ok = false;
                // Any body containing the substring ok counts as confirmed, which covers the Alles
                // o.k. text as well.
                if (text.contains("Alles o.k.") || text.contains("ok")) {
                    ok = true;
                }
                result.value.ok = ok;
            } else {
                result.success = false;
            }
        } catch (Throwable e) {
            result.success = false;
        }

        return result;
    }

    public static Result<PdfPlaceInfo> loadPdfPlace(int pdfPlaceId, String productId) {

        Result<PdfPlaceInfo> result = new Result<PdfPlaceInfo>();
        result.value = new PdfPlaceInfo();

        String uri = String.format(App.getInstance().getAppState().getConfig().getPaymentsProbeAbo() +
                "?product_id=%s&pdf_place_id=%d", productId, pdfPlaceId);

        String text = null;
        try {
            HttpRequests.HttpResponse<String> res = HttpRequests.post(uri);
            if (res.isSuccessful()) {
                text = res.getBody();
            } else {
                result.success = false;
                return result;
            }
        } catch (Exception e) {
            result.success = false;
            return result;
        }

        try {

            JSONArray array = new JSONArray(text);
            JSONObject object = array.getJSONObject(0);

            // productId is echoed whatever the status; currentDate is set only for an ok status
            // and otherwise stays null.
            result.value.productId = productId;
            if (object.getString("status").equalsIgnoreCase("ok")) {

                result.value.currentDate = dateTimeFormat.parse(object.getString("currentDate"));
            }
        } catch (JSONException e) {

            return result;
        } catch (Throwable t2) {

            //ignore
        }

        return result;
    }
}
