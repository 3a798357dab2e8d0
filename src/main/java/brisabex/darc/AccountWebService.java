package brisabex.darc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AccountWebService {
    public String endpointUrl;
    public int timeoutMillis;

    public AccountWebService() {
        endpointUrl = ATRecargaApp.getInstance().getWsUrl(ATRecargaApp.Platform.default_platform);
        timeoutMillis = 30000;
    }

    private String sendSoap(String xml) throws IOException {
        d.a.a.a.q0.i.e_2 http = f.a.c_2.a();
        d.a.a.a.j0.r.h request = new d.a.a.a.j0.r.h(endpointUrl);
        request.z("Content-Type", "application/soap+xml; charset=utf-8");
        d.a.a.a.o0.a entity = new d.a.a.a.o0.g_2(xml, StandardCharsets.UTF_8);
        entity.l("text/xml");
        request.e(entity);
        return d.a.a.a.x0.f_2.b(http.e(request).f());
    }

    public Boolean changePassword(String user, String password, String licence, String newPass, String email) throws IOException {
        String xml = "<?xml version='1.0' encoding='utf-8'?>"
                + "<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
                + "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
                + "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>"
                + "<soap12:Body>"
                + "<ChgPass xmlns='http://brisabex.org/'>"
                + "<username>" + f.a.f_2.c(user) + "</username>"
                + "<password>" + f.a.f_2.c(password) + "</password>"
                + "<licence>" + f.a.f_2.c(licence) + "</licence>"
                + "<new_passs>" + f.a.f_2.c(newPass) + "</new_passs>"
                + "<email>" + f.a.f_2.c(email) + "</email>"
                + "</ChgPass>"
                + "</soap12:Body>"
                + "</soap12:Envelope>";
        return Boolean.parseBoolean(f.a.f_2.a(sendSoap(xml), "ChgPassResult"));
    }

    public String resetPassword(String user, String email) throws IOException {
        String xml = "<?xml version='1.0' encoding='utf-8'?>"
                + "<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
                + "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
                + "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>"
                + "<soap12:Body>"
                + "<ResetPassword xmlns='http://brisabex.org/'>"
                + "<username>" + f.a.f_2.c(user) + "</username>"
                + "<email>" + f.a.f_2.c(email) + "</email>"
                + "</ResetPassword>"
                + "</soap12:Body>"
                + "</soap12:Envelope>";
        return f.a.f_2.a(sendSoap(xml), "ResetPasswordResult");
    }

    public NotificationsResult getNotificationPays(Date fromDate, Date toDate) throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        sdf.format(new Date());

        String xml =
                "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:lom=\"http://brisabex.org/\">" +
                        "<soap:Header/>" +
                        "<soap:Body>" +
                        "<lom:GetNotificationPays>" +
                        "<lom:username>" + f.a.f_2.c(ATRecargaApp.getInstance().userName) + "</lom:username>" +
                        "<lom:password>" + f.a.f_2.c(ATRecargaApp.getInstance().password) + "</lom:password>" +
                        "<lom:licence>" + f.a.f_2.c(ATRecargaApp.getInstance().appCode) + "</lom:licence>" +
                        "<lom:f1>" + f.a.f_2.c(sdf.format(fromDate)) + "</lom:f1>" +
                        "<lom:f2>" + f.a.f_2.c(sdf.format(toDate)) + "</lom:f2>" +
                        "</lom:GetNotificationPays>" +
                        "</soap:Body>" +
                        "</soap:Envelope>";

        String json = f.a.f_2.a(sendSoap(xml), "GetNotificationPaysResult");
        return new c.a.b.e_2().i(json, NotificationsResult.class);
    }

    public DepositVerifyResult verifyDeposit(DepositVerifyRequest req) throws IOException {
        String xml =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                        "<soap12:Body>" +
                        "<VerificaNotificacionDeposito xmlns=\"http://brisabex.org/\">" +
                        "<datos>" +
                        "<user>" + f.a.f_2.c(String.valueOf(req.user)) + "</user>" +
                        "<password>" + f.a.f_2.c(String.valueOf(req.password)) + "</password>" +
                        "<ddMMyyyyHHmmss>" + f.a.f_2.c(String.valueOf(req.dateTime)) + "</ddMMyyyyHHmmss>" +
                        "<bank>" + f.a.f_2.c(String.valueOf(req.bank)) + "</bank>" +
                        "<reference>" + f.a.f_2.c(String.valueOf(req.reference)) + "</reference>" +
                        "<amount>" + req.amount + "</amount>" +
                        "<carrier>" + f.a.f_2.c(String.valueOf(req.carrier)) + "</carrier>" +
                        "<bank_account>" + f.a.f_2.c(String.valueOf(req.bankAccount)) + "</bank_account>" +
                        "<forma_pago>" + f.a.f_2.c(String.valueOf(req.paymentMethod)) + "</forma_pago>" +
                        "<rfc_factura>" + f.a.f_2.c(String.valueOf(req.invoiceRfc)) + "</rfc_factura>" +
                        "</datos>" +
                        "</VerificaNotificacionDeposito>" +
                        "</soap12:Body>" +
                        "</soap12:Envelope>";

        String json = f.a.f_2.a(sendSoap(xml), "VerificaNotificacionDepositoResult");
        return new c.a.b.e_2().i(json, DepositVerifyResult.class);
    }

    public class NotificationsResult {
        @c.a.b.x.c_2("rc")
        public int returnCode;
        @c.a.b.x.c_2("msg")
        public String message;
        @c.a.b.x.c_2("tabla")
        public ArrayList<NotificationItem> rows;
    }

    public class NotificationItem {
        @c.a.b.x.c_2("id")
        public long id;

        @c.a.b.x.c_2("fechaNotificacion")
        public String notificationDate;

        @c.a.b.x.c_2("fechaDeposito")
        public String depositDate;

        @c.a.b.x.c_2("Banco")
        public String bank;

        @c.a.b.x.c_2("Referencia")
        public String reference;

        @c.a.b.x.c_2("Monto")
        public double amount;

        @c.a.b.x.c_2("Informacion")
        public String info;

        @c.a.b.x.c_2("estado")
        public String status;

    }

    public static class DepositVerifyRequest {
        @c.a.b.x.c_2("user")
        public String user;

        @c.a.b.x.c_2("password")
        public String password;

        @c.a.b.x.c_2("ddMMyyyyHHmmss")
        public String dateTime;

        @c.a.b.x.c_2("bank")
        public String bank;

        @c.a.b.x.c_2("reference")
        public String reference;

        @c.a.b.x.c_2("amount")
        public double amount;

        @c.a.b.x.c_2("carrier")
        public String carrier;

        @c.a.b.x.c_2("bank_account")
        public String bankAccount;

        @c.a.b.x.c_2("forma_pago")
        public String paymentMethod;

        @c.a.b.x.c_2("rfc_factura")
        public String invoiceRfc;
    }

    public static class DepositVerifyResult {
        @c.a.b.x.c_2("rc")
        public int returnCode;
        @c.a.b.x.c_2("msg")
        public String message;
    }

}
