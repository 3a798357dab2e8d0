/*
 * Sends GetBalance to the platform's machine URL and flattens the XML carried in its result into
 * readable lines. A pull parser walks the reply while remembering the innermost open tag. It
 * appends the text of name, balance and global elements in the order they occur.
 */
package brisabex.darc.soap;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

import brisabex.darc.ATRecargaApp;
import common.util.HttpClientFactory;

/** The platform's transaction web service. */
public class transactWs {
    private static final String NAMESPACE = "http://soap-service.example/";

    /** The account's balances from GetBalance, one "name: balance" line each. */
    public String getBalance(String user, String password) throws IOException, XmlPullParserException {
        SoapObject request = new SoapObject(NAMESPACE, "GetBalance");
        request.addProperty("user", user);
        request.addProperty("password", password);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpClientFactory.configure();
        new HttpTransportSE(ATRecargaApp.getInstance().getMachineUrl(ATRecargaApp.Platform.default_platform))
                .call(NAMESPACE + "GetBalance", envelope);

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(envelope.getResponse().toString()));
        StringBuilder result = new StringBuilder();
        // The innermost start tag seen so far. It is reset on every end tag, so whitespace text
        // between elements isn't taken as part of the previous element.
        String tag = "";
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.TEXT) {
                // Pairs rely on document order: a name element followed by its balance gives e.g.
                // "Main: 120.50", and a global element becomes its own "Balance: ..." line.
                if (tag.equals("name"))
                    result.append(parser.getText()).append(": ");
                else if (tag.equals("balance"))
                    result.append(parser.getText()).append('\n');
                else if (tag.equals("global"))
                    result.append("Balance: ").append(parser.getText()).append('\n');
            } else if (event == XmlPullParser.END_TAG) {
                tag = "";
            }
        }
        // trim drops the newline after the last line; the result is an empty string when none of
        // the three tags appear.
        return result.toString().trim();
    }
}
