/*
 * Calls the platform's SOAP operations for packs, RFCs and payment methods and turns the JSON text
 * in each result into plain holder objects. Every operation goes through call, which builds the
 * request from alternating name and value arguments and answers "[]" when anything fails.
 * fetchRfcs and fetchPaymentMethods then return an empty list. loadCarriers parses on a background
 * thread and stores its result in the app's carrierPacks only when at least one carrier arrived.
 */
package brisabex.darc.soap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.util.ArrayList;
import java.util.List;

import brisabex.darc.ATRecargaApp;
import common.util.HttpClientFactory;

/** The platform's packs, RFCs and payment methods, answered as JSON inside SOAP results. */
public class PacksService {
    /**
     * Namespace of every request; the SOAP action is this namespace followed by the operation
     * name.
     */
    private static final String NAMESPACE = "http://ws.example/";

    public static class CarriersResponse {
        public List<CarrierEntry> carriers = new ArrayList<>();
    }

    public static class CarrierEntry {
        public int cid;
        public List<PackInfo> packs = new ArrayList<>();
    }

    /**
     * Read from a JSON object whose "pack" key holds the label and whose "packs" key holds an
     * array of strings.
     */
    public static class PackInfo {
        /** The tab label. */
        public String pack;
        /** The SKU prefixes of the pack's products. */
        public List<String> packs = new ArrayList<>();
    }

    public static class RfcEntry {
        public String rfc;
    }

    public static class PaymentMethod {
        public String name;
    }

    /** Fetches each carrier's packs in the background and hands them to the app. */
    public static void loadCarriers() {
        // Runs off the calling thread because the SOAP call blocks on the network; callers see the
        // result only through app.carrierPacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ATRecargaApp app = ATRecargaApp.getInstance();
                    // Expects an object with a "carriers" array. When call fell back to "[]", the
                    // JSONObject constructor throws, and the empty catch leaves carrierPacks as it
                    // was.
                    JSONArray carriers = new JSONObject(new PacksService().call("GetPacks",
                            "username", app.userName, "password", app.password)).getJSONArray("carriers");
                    CarriersResponse response = new CarriersResponse();
                    for (int i = 0; i < carriers.length(); i++) {
                        JSONObject c = carriers.getJSONObject(i);
                        CarrierEntry entry = new CarrierEntry();
                        entry.cid = c.getInt("cid");
                        JSONArray packs = c.getJSONArray("packs");
                        for (int j = 0; j < packs.length(); j++) {
                            PackInfo info = new PackInfo();
                            info.pack = packs.getJSONObject(j).getString("pack");
                            JSONArray prefixes = packs.getJSONObject(j).getJSONArray("packs");
                            for (int k = 0; k < prefixes.length(); k++)
                                info.packs.add(prefixes.getString(k));
                            entry.packs.add(info);
                        }
                        response.carriers.add(entry);
                    }
                    // An empty carriers list leaves any packs loaded earlier in place rather than
                    // replacing them with nothing.
                    if (response.carriers.size() > 0)
                        app.carrierPacks = response;
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public List<RfcEntry> fetchRfcs(String user, String password, String licence) throws JSONException {
        // The result is a bare JSON array of objects with an "rfc" field. A failed call yields
        // "[]" and so an empty list, while a reply that isn't a JSON array throws JSONException to
        // the caller.
        JSONArray rows = new JSONArray(call("GetRfcs", "username", user, "password", password, "licence", licence));
        List<RfcEntry> result = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            RfcEntry entry = new RfcEntry();
            entry.rfc = rows.getJSONObject(i).getString("rfc");
            result.add(entry);
        }
        return result;
    }

    public List<PaymentMethod> fetchPaymentMethods(String user, String password, String licence, int id) throws JSONException {
        JSONArray rows = new JSONArray(call("GetPaymentMethods", "username", user, "password", password,
                "licence", licence, "id", id));
        List<PaymentMethod> result = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            PaymentMethod method = new PaymentMethod();
            method.name = rows.getJSONObject(i).getString("name");
            result.add(method);
        }
        return result;
    }

    /** The JSON text of the operation's result; an empty list when the platform can't be reached. */
    private String call(String method, Object... properties) {
        try {
            SoapObject request = new SoapObject(NAMESPACE, method);
            // Properties come in name and value pairs; e.g. ("GetRfcs", "username", u, "password",
            // p, "licence", l) adds three properties. An odd count reads past the array, and the
            // catch turns that into "[]".
            for (int i = 0; i < properties.length; i += 2)
                request.addProperty((String) properties[i], properties[i + 1]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            // dotNet switches ksoap2 to the encoding that .NET web services use.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            // Turns off HTTP keep-alive before the transport connects, so each call opens a new
            // connection.
            HttpClientFactory.configure();
            new HttpTransportSE(ATRecargaApp.getInstance().getWsUrl(ATRecargaApp.Platform.default_platform))
                    .call(NAMESPACE + method, envelope);
            // The string form of the response is what the callers parse as JSON.
            return envelope.getResponse().toString();
        } catch (Exception e) {
            return "[]";
        }
    }
}
