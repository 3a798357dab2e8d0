/*
 * Wraps four SOAP 1.2 operations of the account web service. Each public method builds an envelope
 * by string concatenation, escapes its text values with XmlHelper.escapeXml, posts it through
 * sendSoap and pulls the text of one result element out of the raw reply with
 * XmlHelper.getTagValue. changePassword and resetPassword turn that text into a value directly.
 * getNotificationPays and verifyDeposit treat it as JSON and map it with Gson onto the nested
 * result classes. Every call does blocking network I/O.
 */
package brisabex.darc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import common.util.HttpClientFactory;
import common.util.XmlHelper;

public class AccountWebService {
    /**
     * Every request is posted here. The value is taken once in the constructor, and the field is
     * public so a caller can point one instance at another endpoint.
     */
    public String endpointUrl;
    public int timeoutMillis;

    /**
     * Resolves the URL for the default platform once, as a String, so later changes to the app's
     * platform settings do not reach an existing instance.
     */
    public AccountWebService() {
        endpointUrl = ATRecargaApp.getInstance().getWsUrl(ATRecargaApp.Platform.default_platform);
        timeoutMillis = 30000;
    }

    /**
     * Creates a new client from HttpClientFactory on each call, sends the envelope as UTF-8 to
     * match the charset in the header, and returns the whole response body as text. The HTTP
     * status is not inspected, so every result, including an error page, reaches the caller's tag
     * lookup as an ordinary string.
     */
    private String sendSoap(String xml) throws IOException {
        DefaultHttpClient http = HttpClientFactory.createClient();
        HttpPost request = new HttpPost(endpointUrl);
        request.setHeader("Content-Type", "application/soap+xml; charset=utf-8");
        AbstractHttpEntity entity = new StringEntity(xml, StandardCharsets.UTF_8);
        entity.setContentType("text/xml");
        request.setEntity(entity);
        return EntityUtils.toString(http.execute(request).getEntity());
    }

    /**
     * The result is true only when the ChgPassResult text equals "true", ignoring case.
     * Boolean.parseBoolean maps anything else to false, including null when the tag is absent. The
     * element name new_passs is sent exactly as written, so the request matches only a schema that
     * uses that spelling.
     */
    public Boolean changePassword(String user, String password, String licence, String newPass, String email) throws IOException {
        String xml = "<?xml version='1.0' encoding='utf-8'?>"
                + "<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
                + "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
                + "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>"
                + "<soap12:Body>"
                + "<ChgPass xmlns='http://brisabex.org/'>"
                + "<username>" + XmlHelper.escapeXml(user) + "</username>"
                + "<password>" + XmlHelper.escapeXml(password) + "</password>"
                + "<licence>" + XmlHelper.escapeXml(licence) + "</licence>"
                + "<new_passs>" + XmlHelper.escapeXml(newPass) + "</new_passs>"
                + "<email>" + XmlHelper.escapeXml(email) + "</email>"
                + "</ChgPass>"
                + "</soap12:Body>"
                + "</soap12:Envelope>";
        return Boolean.parseBoolean(XmlHelper.getTagValue(sendSoap(xml), "ChgPassResult"));
    }

    /**
     * Returns the raw ResetPasswordResult text unchanged, including whatever getTagValue yields
     * when that element is missing.
     */
    public String resetPassword(String user, String email) throws IOException {
        String xml = "<?xml version='1.0' encoding='utf-8'?>"
                + "<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
                + "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
                + "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>"
                + "<soap12:Body>"
                + "<ResetPassword xmlns='http://brisabex.org/'>"
                + "<username>" + XmlHelper.escapeXml(user) + "</username>"
                + "<email>" + XmlHelper.escapeXml(email) + "</email>"
                + "</ResetPassword>"
                + "</soap12:Body>"
                + "</soap12:Envelope>";
        return XmlHelper.getTagValue(sendSoap(xml), "ResetPasswordResult");
    }

    /**
     * Takes the credentials from the app singleton instead of from parameters, so they must be set
     * there first. Gson returns null for null or empty result text, so callers must handle a null
     * result.
     */
    public NotificationsResult getNotificationPays(Date fromDate, Date toDate) throws IOException {
        // Each Date is sent as a day in yyyy-MM-dd form, so its time of day is dropped. Locale.UK
        // keeps the digits ASCII whatever the device locale. A new formatter is made per call
        // because SimpleDateFormat keeps mutable state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);

        // This envelope qualifies its elements through the lom prefix. That prefix binds to the
        // same namespace the other envelopes declare as their default.
        String xml =
                "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:lom=\"http://brisabex.org/\">" +
                        "<soap:Header/>" +
                        "<soap:Body>" +
                        "<lom:GetNotificationPays>" +
                        "<lom:username>" + XmlHelper.escapeXml(ATRecargaApp.getInstance().userName) + "</lom:username>" +
                        "<lom:password>" + XmlHelper.escapeXml(ATRecargaApp.getInstance().password) + "</lom:password>" +
                        "<lom:licence>" + XmlHelper.escapeXml(ATRecargaApp.getInstance().appCode) + "</lom:licence>" +
                        "<lom:f1>" + XmlHelper.escapeXml(sdf.format(fromDate)) + "</lom:f1>" +
                        "<lom:f2>" + XmlHelper.escapeXml(sdf.format(toDate)) + "</lom:f2>" +
                        "</lom:GetNotificationPays>" +
                        "</soap:Body>" +
                        "</soap:Envelope>";

        String json = XmlHelper.getTagValue(sendSoap(xml), "GetNotificationPaysResult");
        return new Gson().fromJson(json, NotificationsResult.class);
    }

    /**
     * String.valueOf turns a null field into the text "null", so an unset field is sent as that
     * word rather than as an empty element. amount is a double appended directly, for example
     * 150.0, and needs no escaping.
     */
    public DepositVerifyResult verifyDeposit(DepositVerifyRequest req) throws IOException {
        String xml =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                        "<soap12:Body>" +
                        "<VerificaNotificacionDeposito xmlns=\"http://brisabex.org/\">" +
                        "<datos>" +
                        "<user>" + XmlHelper.escapeXml(String.valueOf(req.user)) + "</user>" +
                        "<password>" + XmlHelper.escapeXml(String.valueOf(req.password)) + "</password>" +
                        "<ddMMyyyyHHmmss>" + XmlHelper.escapeXml(String.valueOf(req.dateTime)) + "</ddMMyyyyHHmmss>" +
                        "<bank>" + XmlHelper.escapeXml(String.valueOf(req.bank)) + "</bank>" +
                        "<reference>" + XmlHelper.escapeXml(String.valueOf(req.reference)) + "</reference>" +
                        "<amount>" + req.amount + "</amount>" +
                        "<carrier>" + XmlHelper.escapeXml(String.valueOf(req.carrier)) + "</carrier>" +
                        "<bank_account>" + XmlHelper.escapeXml(String.valueOf(req.bankAccount)) + "</bank_account>" +
                        "<forma_pago>" + XmlHelper.escapeXml(String.valueOf(req.paymentMethod)) + "</forma_pago>" +
                        "<rfc_factura>" + XmlHelper.escapeXml(String.valueOf(req.invoiceRfc)) + "</rfc_factura>" +
                        "</datos>" +
                        "</VerificaNotificacionDeposito>" +
                        "</soap12:Body>" +
                        "</soap12:Envelope>";

        // Unwraps the result the same way getNotificationPays does, with JSON inside the SOAP
        // result element.
        String json = XmlHelper.getTagValue(sendSoap(xml), "VerificaNotificacionDepositoResult");
        return new Gson().fromJson(json, DepositVerifyResult.class);
    }

    public class NotificationsResult {
        @SerializedName("rc")
        public int returnCode;
        @SerializedName("msg")
        public String message;
        @SerializedName("tabla")
        public ArrayList<NotificationItem> rows;
    }

    /**
     * One entry of the tabla array. The two dates arrive as strings and are kept unparsed, and
     * Monto is read as a double.
     */
    public class NotificationItem {
        @SerializedName("id")
        public long id;

        @SerializedName("fechaNotificacion")
        public String notificationDate;

        @SerializedName("fechaDeposito")
        public String depositDate;

        @SerializedName("Banco")
        public String bank;

        @SerializedName("Referencia")
        public String reference;

        @SerializedName("Monto")
        public double amount;

        @SerializedName("Informacion")
        public String info;

        @SerializedName("estado")
        public String status;

    }

    /**
     * Static, so a caller can build one without an AccountWebService instance. verifyDeposit
     * writes each field into XML by hand and does not use these annotations, so the element names
     * there have to be kept in step separately.
     */
    public static class DepositVerifyRequest {
        @SerializedName("user")
        public String user;

        @SerializedName("password")
        public String password;

        @SerializedName("ddMMyyyyHHmmss")
        public String dateTime;

        @SerializedName("bank")
        public String bank;

        @SerializedName("reference")
        public String reference;

        @SerializedName("amount")
        public double amount;

        @SerializedName("carrier")
        public String carrier;

        @SerializedName("bank_account")
        public String bankAccount;

        @SerializedName("forma_pago")
        public String paymentMethod;

        @SerializedName("rfc_factura")
        public String invoiceRfc;
    }

    /**
     * Gson target for verifyDeposit's JSON. A key that is absent leaves returnCode at 0 and
     * message null.
     */
    public static class DepositVerifyResult {
        @SerializedName("rc")
        public int returnCode;
        @SerializedName("msg")
        public String message;
    }

}
