package brisabex.darc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class RechargeClient {

    public String endpointUrl;
    public int timeoutMillis;

    public RechargeClient() {
        endpointUrl = "/api/RecargaWS";
        timeoutMillis = 30000;
    }

    private String sendSoap(String xml) throws IOException {
        d.a.a.a.q0.i.e_2 http = f.a.c_2.a();
        http.c().b("setConnectionTimeout", timeoutMillis);
        http.c().b("setSoTimeout", timeoutMillis);

        d.a.a.a.j0.r.h request = new d.a.a.a.j0.r.h(endpointUrl);
        request.z("Content-Type", "application/soap+xml; charset=utf-8");

        d.a.a.a.o0.a entity = new d.a.a.a.o0.g_2(xml, StandardCharsets.UTF_8);
        entity.l("text/xml");
        request.e(entity);

        return d.a.a.a.x0.f_2.b(http.e(request).f());
    }

    public String recharge(String accountNumber) throws IOException {
        String xml = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
                "xmlns:rec=\"http://recargas_brisabex.org/\"><soap:Header/><soap:Body><rec:Recarga>" +
                "<rec:numero>" + f.a.f_2.c(String.valueOf(accountNumber)) + "</rec:numero></rec:Recarga></soap:Body></soap:Envelope>";
        return sendSoap(xml);
    }

}
