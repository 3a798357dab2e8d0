package common.util;

import java.net.URI;

import brisabex.darc.ATRecargaApp;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.client.params.ClientPNames;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

public class HttpClientFactory {

    /**
     * A client whose default host is the platform's, so that root-relative paths such as
     * RechargeClient's /api/RecargaWS reach the platform's server.
     */
    public static DefaultHttpClient createClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        URI platform = URI.create(ATRecargaApp.getInstance().getWsUrl(ATRecargaApp.Platform.default_platform));
        client.getParams().setParameter(ClientPNames.DEFAULT_HOST,
                new HttpHost(platform.getHost(), platform.getPort(), platform.getScheme()));
        return client;
    }

    /** Prepares the URL connections that the SOAP transport opens: each call on a fresh connection. */
    public static void configure() {
        System.setProperty("http.keepAlive", "false");
    }
}
