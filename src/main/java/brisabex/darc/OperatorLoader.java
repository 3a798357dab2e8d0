/*
 * Loads the carrier operators from every platform's web service on a background thread and stores
 * them in the app singleton. The same class also serves as the record for one operator. startLoad
 * clears the app's bolsa value and carriers, then the task posts a GetOperators request per
 * platform with the app's credentials and parses each reply with an XmlPull parser. It joins the
 * lists and makes a single setCarriers call. Parsing writes bolsa through the static app reference
 * that startLoad sets, so parse relies on startLoad having run first.
 */
package brisabex.darc;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;
import common.util.HttpClientFactory;
import common.util.XmlHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OperatorLoader {
    /**
     * A null namespace makes parser.require match on the element name alone, which fits with
     * namespace processing being switched off.
     */
    private static final String NAMESPACE = null;
    /**
     * operatorId through amount are filled from the matching child elements of an Operator
     * element. A missing child leaves 0 or null, and amount stays as the text received.
     */
    public int operatorId;
    public String operatorName;
    public String accountName;
    public String accountRegex;
    public String amount;
    /**
     * Set by startLoad and read by parseStream to store the bolsa value.
     */
    private static ATRecargaApp app;

    /**
     * Scans the current carriers linearly and returns the first operator with that id. It returns
     * null when nothing matches or when iteration throws for any reason, because the exception is
     * swallowed.
     */
    public static OperatorLoader findById(int id) {
        try {
            for (OperatorLoader op : ATRecargaApp.getInstance().getCarriers()) {
                if (op.operatorId == id) return op;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private static class OperatorFetchTask implements Runnable {
        /**
         * Runs on the caller's thread before the worker starts, so from this point readers see an
         * empty bolsa and carriers set to null until run stores the new list.
         */
        public OperatorFetchTask() {
            ATRecargaApp app = ATRecargaApp.getInstance();
            app.bolsa = "";
            app.setCarriers(null);
        }

        /**
         * Returns the parsed operators, or null when the request or the parse fails. IO errors are
         * logged, and any other exception, such as a NumberFormatException from parsing, is
         * swallowed by the outer catch. A reply without an operators element yields an empty list.
         */
        private List<OperatorLoader> fetchOperators(ATRecargaApp.Platform platform) {
            try {
                List<OperatorLoader> operators = null;
                ATRecargaApp app = ATRecargaApp.getInstance();
                String endpointUrl = app.getWsUrl(platform);
                DefaultHttpClient httpClient = HttpClientFactory.createClient();

                HttpPost request = new HttpPost(endpointUrl);
                try {
                    // Sends only the user name and password. String.valueOf turns a null
                    // credential into the text "null" before escaping.
                    String requestXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><GetOperators xmlns=\"http://brisabex.org/\"><req><AuthenticationId>" +
                            XmlHelper.escapeXml(String.valueOf(app.userName)) +
                            "</AuthenticationId><AuthenticationPassword>" +
                            XmlHelper.escapeXml(String.valueOf(app.password)) +
                            "</AuthenticationPassword></req></GetOperators></soap12:Body></soap12:Envelope>";

                    StringEntity reqEntity = new StringEntity(requestXml, StandardCharsets.UTF_8);
                    reqEntity.setContentType("application/soap+xml");

                    request.setEntity(reqEntity);
                    String responseBody = EntityUtils.toString(httpClient.execute(request).getEntity());

                    operators = OperatorLoader.parse(responseBody);
                } catch (ClientProtocolException e) {
                    Log.d("ATRecargas", "ATRecargas.Operator() " + e.getMessage());
                } catch (IOException exi) {
                    Log.d("ATRecargas", "ATRecargas.Operator() " + exi.getMessage());
                }

                return operators;
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * Fetches the platforms one after another. When a fetch returns null, addAll throws
         * NullPointerException, which the inner catch absorbs so the other platforms still count.
         * setCarriers is called once with the combined list, which is empty if every platform
         * failed.
         */
        @Override
        public void run() {
            try {
                List<OperatorLoader> operators = new ArrayList<OperatorLoader>();
                ATRecargaApp.Platform platforms[] = ATRecargaApp.Platform.values();

                for (ATRecargaApp.Platform platform : platforms) {
                    try {
                        operators.addAll(fetchOperators(platform));
                    } catch (Exception e) {

                    }
                }

                ATRecargaApp.getInstance().setCarriers(operators);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stores the app reference for parseStream before the task is built. The thread is not joined,
     * so this returns at once and carriers must be read later.
     */
    public static void startLoad() {
        app = ATRecargaApp.getInstance();
        try {
            OperatorFetchTask task = new OperatorFetchTask();
            Thread thread = new Thread(task);
            thread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Walks start tags and stores any bolsa value into the app until it meets operators, then
     * reads that element and stops. A bolsa after operators is ignored, and with several platforms
     * the last bolsa read wins. A reply without operators gives an empty list. The input is closed
     * in every case.
     */
    private static List<OperatorLoader> parseStream(InputStream in)
            throws IOException, XmlPullParserException {
        List<OperatorLoader> operators = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String header;
            while (true) {
                int tag = parser.next();
                if (tag == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (tag == XmlPullParser.START_TAG) {
                    header = parser.getName();
                    if (header.equals("bolsa")) {
                        app.bolsa = readTagText(parser, "bolsa");
                    } else if (header.equals("operators")) {
                        operators = readOperators(parser);
                        break;
                    }
                }
            }
        } finally {
            in.close();
        }
        return operators;
    }

    protected static List<OperatorLoader> parse(String xmlString) throws IOException, XmlPullParserException {
        // Hands the parser UTF-8 bytes, and passing null as the encoding to setInput lets the
        // parser detect it from the bytes.
        return parseStream(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
    }


    /**
     * Expects the parser on the start tag and leaves it on the matching end tag, which is what the
     * callers' loops advance from. An element holding child elements instead of text fails the
     * end-tag check with XmlPullParserException.
     */
    private static String readTagText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, tag);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, tag);
        return text;
    }

    /**
     * Each child handler leaves the parser on that child's end tag, so the next END_TAG the loop
     * sees is the closing tag of operators. Children other than Operator are skipped whole.
     */
    private static List<OperatorLoader> readOperators(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<OperatorLoader> list = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, NAMESPACE, "operators");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Operator")) {
                list.add(readOperator(parser));
            } else {
                skipElement(parser);
            }
        }
        return list;
    }

    /**
     * Children may come in any order, and unknown ones are skipped. A non-numeric operator_id
     * throws NumberFormatException, which escapes parse and makes fetchOperators return null for
     * that platform.
     */
    private static OperatorLoader readOperator(XmlPullParser parser) throws IOException, XmlPullParserException {
        OperatorLoader op = new OperatorLoader();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "Operator");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("operator_id")) {
                op.operatorId = Integer.parseInt(readTagText(parser, "operator_id"));
            } else if (name.equals("name")) {
                op.operatorName = readTagText(parser, "name");
            } else if (name.equals("accountName")) {
                op.accountName = readTagText(parser, "accountName");
            } else if (name.equals("accountRegex")) {
                op.accountRegex = readTagText(parser, "accountRegex");
            } else if (name.equals("amount")) {
                op.amount = readTagText(parser, "amount");
            } else {
                skipElement(parser);
            }
        }
        return op;
    }

    /**
     * For an empty element, next() lands directly on the END_TAG and "" is returned. With text
     * present, nextTag moves on to the end tag, so either way the parser ends on the end tag.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes a whole subtree by counting depth. For <a><b/></a> it starts at 1, the start of b
     * gives 2, the end of b gives 1 and the end of a gives 0, leaving the parser on the closing
     * tag of a.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

}
