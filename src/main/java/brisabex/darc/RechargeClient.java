/*
 * Sends one Recarga SOAP 1.2 request carrying an account number and returns the reply as raw text.
 * recharge builds and escapes the envelope, and sendSoap posts it with a new HttpClientFactory
 * client per call. endpointUrl and timeoutMillis are public, so they can be set between
 * construction and the call.
 */
package brisabex.darc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;
import common.util.HttpClientFactory;
import common.util.XmlHelper;

public class RechargeClient {

    public String endpointUrl;
    public int timeoutMillis;

    public RechargeClient() {
        endpointUrl = "/api/RecargaWS";
        timeoutMillis = 30000;
    }

    /**
     * Returns the whole response body without checking the HTTP status, so an error reply reaches
     * the caller as ordinary text.
     */
    private String sendSoap(String xml) throws IOException {
        DefaultHttpClient http = HttpClientFactory.createClient();
        http.getParams().setIntParameter("setConnectionTimeout", timeoutMillis);
        http.getParams().setIntParameter("setSoTimeout", timeoutMillis);

        HttpPost request = new HttpPost(endpointUrl);
        request.setHeader("Content-Type", "application/soap+xml; charset=utf-8");

        AbstractHttpEntity entity = new StringEntity(xml, StandardCharsets.UTF_8);
        entity.setContentType("text/xml");
        request.setEntity(entity);

        return EntityUtils.toString(http.execute(request).getEntity());
    }

    /**
     * The reply is not parsed, so callers must pull any result out of the SOAP text themselves.
     * String.valueOf turns a null number into the text "null".
     */
    public String recharge(String accountNumber) throws IOException {
        String xml = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
                "xmlns:rec=\"http://recargas_brisabex.org/\"><soap:Header/><soap:Body><rec:Recarga>" +
                "<rec:numero>" + XmlHelper.escapeXml(String.valueOf(accountNumber)) + "</rec:numero></rec:Recarga></soap:Body></soap:Envelope>";
        return sendSoap(xml);
    }

}
