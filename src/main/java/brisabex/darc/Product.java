/*
 * Represents one sellable product and loads the full catalogue from every platform's transaction
 * service. loadAll starts a thread that calls GetSkuList through ksoap2 for each platform in turn,
 * using the app's credentials. The text of each SOAP result is parsed as its own XML document, a
 * root element holding product entries, and all lists are joined and passed once to setProducts. A
 * platform whose call or parse fails is logged and left out without stopping the others.
 */
package brisabex.darc;

import android.util.Log;
import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import common.util.HttpClientFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Product {
    private static final String NAMESPACE = null;
    public String name;
    public String sku;
    /**
     * amount and cost are float values parsed from the service's monto and costo text.
     */
    public float amount;
    public String info;
    public String regex;
    public int operatorId;
    public int serviceType;
    public float cost;

    /**
     * amount is parsed here, so a product without a monto element (null) throws
     * NullPointerException and non-numeric text throws NumberFormatException. Either exception
     * aborts the parse for that whole platform.
     */
    public Product(String sName, String sSKU, String sAmount, String sInfo, int nOperatorId, String sRegEx, float nCost, int nServiceType) {
        serviceType = 0;
        cost = 0;
        regex = "^[0-9]{10}$";
        name = sName;
        sku = sSKU;
        amount = Float.parseFloat(sAmount);
        info = sInfo;
        operatorId = nOperatorId;
        regex = sRegEx;
        cost = nCost;
        serviceType = nServiceType;
    }

    /**
     * Uses the transaction URL, not the account web service URL. dotNet = true makes ksoap2 encode
     * the request in the style .NET services expect. getResponse().toString() yields the product
     * list as an XML string inside the SOAP result. Any failure is logged and returns null.
     */
    private static List<Product> fetchProducts(ATRecargaApp.Platform platform) {
        try {
            ATRecargaApp app = ATRecargaApp.getInstance();
            String sUrl = app.getTransactUrl(platform);

            // This local name hides the class's null NAMESPACE. It applies only to the SOAP call,
            // while the parsers below still use the null one.
            String NAMESPACE = "http://tempuri.org/";
            String METHOD_NAME = "GetSkuList";
            String SOAP_ACTION = NAMESPACE + METHOD_NAME;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            String user = app.userName;
            String pw = app.password;
            request.addProperty("username", user);
            request.addProperty("password", pw);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);

            HttpClientFactory.configure();

            HttpTransportSE transport = new HttpTransportSE(sUrl);
            transport.call(SOAP_ACTION, soapEnvelope);

            String r = soapEnvelope.getResponse().toString();
            return Product.parse(r);
        } catch (Exception ex) {
            Log.d("Products", "" + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns at once, and products reach the app only when the thread finishes. The previous
     * product list is not cleared first, so it stays visible until it is replaced.
     */
    public static void loadAll() {
        // fetch products
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Product> result = new ArrayList<Product>();
                    ATRecargaApp.Platform platforms[] = ATRecargaApp.Platform.values();
                    for (ATRecargaApp.Platform platform : platforms) {
                        List<Product> products = fetchProducts(platform);
                        if (products != null) {
                            result.addAll(products);
                        }
                    }
                    ATRecargaApp.getInstance().setProducts(result);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * nextTag moves to the document's first start tag, which readProducts requires to be root. Any
     * other first element throws XmlPullParserException.
     */
    private static List<Product> parseStream(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readProducts(parser);
        } finally {
            in.close();
        }
    }

    private static List<Product> parse(String xmlString) throws IOException, XmlPullParserException {
        return parseStream(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
    }

    /**
     * Float.parseFloat throws on empty text. For example, <costo/> makes readText return "" and
     * causes a NumberFormatException that fails the platform's parse.
     */
    private static float readCost(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "costo");
        float s = Float.parseFloat(readText(parser));
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "costo");
        return s;
    }

    private static String readInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "info");
        String s = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "info");
        return s;
    }

    private static String readAmount(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "monto");
        String s = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "monto");
        return s;
    }

    private static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "name");
        String s = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "name");
        return s;
    }

    /**
     * Unlike the other numeric readers, an empty or non-numeric opid falls back to 0 instead of
     * failing. The end-tag check still passes because readText has already moved to the end tag.
     */
    private static int readOperatorId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "opid");
        int op = 0;
        try {
            op = Integer.parseInt(readText(parser));
        } catch (java.lang.NumberFormatException e) {
        }
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "opid");
        return op;

    }

    /**
     * Handles the children in any order and skips unknown ones. A missing child keeps the default
     * set here: 0 for operatorId, stype and cost, a pattern of exactly ten digits for regex, and
     * null for the text fields.
     */
    private static Product readProduct(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "product");
        String name = null;
        String sku = null;
        String amount = null;
        String info = null;
        int operatorId = 0;
        String regex = "^[0-9]{10}$";
        int stype = 0;
        float cost = 0.00f;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String sname = parser.getName();
            if (sname.equals("name")) {
                name = readName(parser);
            } else if (sname.equals("sku")) {
                sku = readSku(parser);
            } else if (sname.equals("monto")) {
                amount = readAmount(parser);
            } else if (sname.equals("info")) {
                info = readInfo(parser);
            } else if (sname.equals("costo")) {
                cost = readCost(parser);
            } else if (sname.equals("regex")) {
                regex = readRegex(parser);
            } else if (sname.equals("stype")) {
                stype = readServiceType(parser);
            } else if (sname.equals("opid")) {
                operatorId = readOperatorId(parser);
            } else {
                skipElement(parser);
            }
        }
        return new Product(name, sku, amount, info, operatorId, regex, cost, stype);
    }

    private static String readRegex(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "regex");
        String s = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "regex");
        return s;
    }

    /**
     * Each product handler leaves the parser on the closing tag of product, so the loop's END_TAG
     * is the closing tag of root. Children other than product are skipped whole.
     */
    private static List<Product> readProducts(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<Product> list = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "root");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("product")) {
                Product p = readProduct(parser);
                if (p != null) {
                    list.add(p);
                }
            } else {
                skipElement(parser);
            }
        }
        return list;
    }

    /**
     * Throws NumberFormatException on empty or non-numeric text. SkuListFragment selects products
     * on stype values 0 and 1.
     */
    private static int readServiceType(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "stype");
        int s = Integer.parseInt(readText(parser));
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "stype");
        return s;
    }

    private static String readSku(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "sku");
        String s = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "sku");
        return s;
    }

    /**
     * Returns "" for an empty element. Either way the parser ends on the element's end tag, which
     * the read methods' require checks rely on.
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
     * Counts depth so that nested children of an unknown element are consumed with it, leaving the
     * parser on that element's end tag.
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
