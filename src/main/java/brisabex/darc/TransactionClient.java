/*
 * Talks to a SOAP 1.2 web service over HTTP POST and maps its XML replies to plain objects. Each
 * public call builds an envelope by string concatenation, escaping every string argument with
 * XmlHelper, then sends it through postSoap to the endpoint and parses the reply.
 * getTransactionRequestId reads a single tag, getInfo yields a Form describing input fields, and
 * doTransaction and checkTransaction yield a Transaction. A Form from getInfo can be passed into
 * doTransaction, which serializes its fields as an addons block inside the request. Apart from the
 * endpoint and timeout fields, the client keeps no state between calls.
 */
package brisabex.darc;

import android.util.Xml;

import common.util.HttpClientFactory;
import common.util.XmlHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.xmlpull.v1.XmlPullParser;

public class TransactionClient {

    /**
     * Resolved once per client instance from the app's default platform; it can be reassigned
     * before calls to target another URL.
     */
    public String endpoint = ATRecargaApp.getInstance().getTransactUrl(ATRecargaApp.Platform.default_platform);
    /**
     * Used in postSoap for both the connect and the socket timeout, in milliseconds, so the
     * default is 30 seconds.
     */
    public int timeoutMillis = 30000;

    private String postSoap(String envelope) throws IOException {
        DefaultHttpClient client = HttpClientFactory.createClient();
        // Failures while setting the timeouts are swallowed, so the request still goes out with
        // the client's own defaults.
        try {
            client.getParams().setIntParameter("setConnectionTimeout", timeoutMillis);
            client.getParams().setIntParameter("setSoTimeout", timeoutMillis);
        } catch (Exception ex) { /* best-effort */ }

        HttpPost request = new HttpPost(endpoint);
        request.setHeader("Content-Type", "application/soap+xml; charset=utf-8");

        // The envelope is encoded as UTF-8 to match the charset declared in the header and in the
        // XML prolog.
        AbstractHttpEntity body = new StringEntity(envelope, StandardCharsets.UTF_8);
        body.setContentType("text/xml");
        request.setEntity(body);

        // Returns the raw response body as text whatever the HTTP status; callers parse it, and
        // any IO failure propagates as IOException.
        return EntityUtils.toString(client.execute(request).getEntity());
    }

    /**
     * Asks the service for the state of an earlier transaction identified by its request id, and
     * parses the reply the same way as doTransaction.
     */
    public Transaction checkTransaction(String trequestId, String username) throws IOException {
        String envelope = "<?xml version='1.0' encoding='utf-8'?><soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>" +
                "  <soap12:Body>" +
                "    <CheckTransaction xmlns='http://tempuri.org/'>" +
                "      <TRequestID>" + XmlHelper.escapeXml(trequestId) + "</TRequestID>" +
                "      <username>" + XmlHelper.escapeXml(username) + "</username>" +
                "    </CheckTransaction>" +
                "  </soap12:Body>" +
                "</soap12:Envelope>";
        return Transaction.parse(postSoap(envelope));
    }

    /**
     * Submits a transaction. The amount is written with Java's float formatting, so 25f goes out
     * as 25.0 and 12.5f as 12.5. A null form sends no addons; otherwise the form's addons XML is
     * inserted unescaped because it is already markup whose values toAddonsXml escaped.
     */
    public Transaction doTransaction(String trequestId, String username, String skuCode,
                                     String operatorAccount, float amount, Form form) throws IOException {
        String addons = (form != null) ? form.toAddonsXml() : "";
        String envelope = "<?xml version='1.0' encoding='utf-8'?><soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>" +
                "  <soap12:Body>" +
                "    <DoT xmlns='http://tempuri.org/'>" +
                "      <TRequestID>" + XmlHelper.escapeXml(trequestId) + "</TRequestID>" +
                "      <username>" + XmlHelper.escapeXml(username) + "</username>" +
                "      <skuCode>" + XmlHelper.escapeXml(skuCode) + "</skuCode>" +
                "      <op_account>" + XmlHelper.escapeXml(operatorAccount) + "</op_account>" +
                "      <monto>" + amount + "</monto>" +
                addons +
                "    </DoT>" +
                "  </soap12:Body>" +
                "</soap12:Envelope>";
        return Transaction.parse(postSoap(envelope));
    }

    /**
     * Requests the input form for a product and account. It declares Exception because Form.parse
     * can fail on malformed XML or on number and enum fields it cannot read.
     */
    public Form getInfo(String username, String password, String licence,
                        String skuCode, String operatorAccount, String devData) throws Exception {
        String envelope = "<?xml version='1.0' encoding='utf-8'?><soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>" +
                "  <soap12:Body>" +
                "    <GetInfo xmlns='http://tempuri.org/'>" +
                "      <username>" + XmlHelper.escapeXml(username) + "</username>" +
                "      <password>" + XmlHelper.escapeXml(password) + "</password>" +
                "      <licence>" + XmlHelper.escapeXml(licence) + "</licence>" +
                "      <skuCode>" + XmlHelper.escapeXml(skuCode) + "</skuCode>" +
                "      <op_account>" + XmlHelper.escapeXml(operatorAccount) + "</op_account>" +
                "      <xmlDevData>" + XmlHelper.escapeXml(devData) + "</xmlDevData>" +
                "    </GetInfo>" +
                "  </soap12:Body>" +
                "</soap12:Envelope>";
        return Form.parse(postSoap(envelope));
    }

    /**
     * Returns only the text of the GetTRequestIDResult element from the reply; the other
     * operations take such an id as trequestId.
     */
    public String getTransactionRequestId(String username, String password, String licence) throws IOException {
        String envelope = "<?xml version='1.0' encoding='utf-8'?><soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>" +
                "  <soap12:Body>" +
                "    <GetTRequestID xmlns='http://tempuri.org/'>" +
                "      <username>" + XmlHelper.escapeXml(username) + "</username>" +
                "      <password>" + XmlHelper.escapeXml(password) + "</password>" +
                "      <licence>" + XmlHelper.escapeXml(licence) + "</licence>" +
                "    </GetTRequestID>" +
                "  </soap12:Body>" +
                "</soap12:Envelope>";
        String response = postSoap(envelope);
        return XmlHelper.getTagValue(response, "GetTRequestIDResult");
    }

    /**
     * Flattens a form into the simpler form XML, and returns an empty string for a null form.
     */
    public String toFormText(Form form) {
        if (form == null) return "";
        return form.toFormXml();
    }

    /**
     * Result of a transaction call. Each field starts with a neutral default, with resultCode as
     * DESCONOCIDO, until parse fills it.
     */
    public static class Transaction {
        public String deviceData = "";
        public long transactionId = 0;
        public TransactionStatus resultCode = TransactionStatus.DESCONOCIDO;
        public String operatorAuthorization = "";
        public String operatorAccount = "";
        public String rcodeDetail = "";
        public String rcodeDescription = "";
        /**
         * Ticket lines, in the order their PrintData blocks appear in the reply.
         */
        public List<TicketLine> printData = new ArrayList<TicketLine>();

        public enum TransactionStatus {
            EXITO(0), PENDIENTE(1), EN_PROCESO(2), FRACASO(3), ErrorGeneral(4), CuentaInvalida(5),
            TRequestID_invalido(6), NoExisteTransaccionAsociadaATRequestID(7),
            TRequestID_noEncontrado(8), ErrorRuteandoTransaccion(9), DESCONOCIDO(10);

            /**
             * The numeric code is accepted but not stored, and the mapping from numbers lives only
             * in fromCode, so a new constant needs a matching case there.
             */
            TransactionStatus(int code) {}

            /**
             * Maps reply codes 0 through 9 to their constants; every other value, for example 42
             * or -1, becomes DESCONOCIDO.
             */
            public static TransactionStatus fromCode(int code) {
                switch (code) {
                    case 0: return EXITO;
                    case 1: return PENDIENTE;
                    case 2: return EN_PROCESO;
                    case 3: return FRACASO;
                    case 4: return ErrorGeneral;
                    case 5: return CuentaInvalida;
                    case 6: return TRequestID_invalido;
                    case 7: return NoExisteTransaccionAsociadaATRequestID;
                    case 8: return TRequestID_noEncontrado;
                    case 9: return ErrorRuteandoTransaccion;
                    default: return DESCONOCIDO;
                }
            }

            public static TransactionStatus fromString(String text) {
                // Non-numeric text raises NumberFormatException from Integer.parseInt instead of
                // falling back to DESCONOCIDO.
                return fromCode(Integer.parseInt(text));
            }
        }

        /**
         * Reads each scalar field by tag name from the whole reply, then walks the printData
         * section block by block; transaction_id and rcode must hold numeric text or the parsing
         * calls throw.
         */
        public static Transaction parse(String xml) {
            Transaction result = new Transaction();
            result.transactionId = Long.parseLong(XmlHelper.getTagValue(xml, "transaction_id"));
            result.resultCode = TransactionStatus.fromString(XmlHelper.getTagValue(xml, "rcode"));
            result.rcodeDescription = XmlHelper.getTagValue(xml, "rcode_description");
            result.rcodeDetail = XmlHelper.getTagValue(xml, "rcode_detail");
            result.operatorAccount = XmlHelper.getTagValue(xml, "op_account");
            result.operatorAuthorization = XmlHelper.getTagValue(xml, "op_authorization");
            result.deviceData = XmlHelper.getTagValue(xml, "xmlDevData");

            String printData = XmlHelper.getTagValue(xml, "printData");
            int index = printData.indexOf("<PrintData>");
            // Consumes printData from the front: each pass reads the first PrintData block and
            // stores its label and data, then cuts the string just past that block's closing tag
            // and looks for the next opening tag.
            while (index >= 0) {
                String block = XmlHelper.getTagValue(printData, "PrintData");
                TicketLine line = new TicketLine();
                line.label = XmlHelper.getTagValue(block, "m_label");
                line.data = XmlHelper.getTagValue(block, "m_data");
                result.printData.add(line);
                // For a first block found at index 0 with 40 characters of inner text, the cut
                // starts at 0 + 40 + 23 = 63, right after its closing tag; a start beyond the end
                // of the string throws and ends the loop.
                try {
                    // 23 = length of "<PrintData>" plus "</PrintData>"
                    printData = printData.substring(index + block.length() + 23);
                    index = printData.indexOf("<PrintData>");
                } catch (Exception e) {
                    break;
                }
            }
            return result;
        }
    }

    /**
     * One printed ticket line, a label and its value, both taken verbatim from the reply.
     */
    public static class TicketLine {
        public String label;
        public String data;
    }

    /**
     * Describes a dynamic input form sent by the service. elements stays null until parse meets an
     * m_form tag, and both serializers iterate over it, so they expect a parsed form that had one.
     */
    public static class Form {
        public int moduleId = 0;
        public List<FormField> elements = null;
        public String deviceData = "";

        public static Form parse(String xml) throws Exception {
            Form result = new Form();
            FormField currentField = null;
            Option currentOption = null;

            // The reply is turned into UTF-8 bytes, and the null encoding argument lets the parser
            // detect the charset from the XML declaration; try-with-resources closes the stream.
            try (InputStream xmlStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
                XmlPullParser parser = Xml.newPullParser();
                // Namespaces are not processed, so tag names are compared as raw text, prefix
                // included.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(xmlStream, null);

                // tag name and depth of the last start or end tag seen; text events reuse them, and
                // an end tag clears the name so that text after it belongs to no tag
                String currentTag = "";
                // Depth is the parser's nesting level, 1 for the root. Form data is located purely
                // by depth: form-level values at 5, each element at 6, its properties and m_input
                // or m_select at 7, input limits at 8, each option at 9 and option properties at
                // 10.
                int depth = 0;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String text;
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentTag = parser.getName();
                            depth = parser.getDepth();
                            if (depth == 5) {
                                if (currentTag.equals("m_form")) {
                                    result.elements = new ArrayList<FormField>();
                                }
                            } else if (depth == 6) {
                                if (currentTag.equals("element")) {
                                    currentField = new FormField();
                                    // Starting a new element drops any option left over from the
                                    // previous one.
                                    currentOption = null;
                                }
                            } else if (depth == 7) {
                                if (currentTag.equals("m_input")) {
                                    // Text at depth 8 writes into the FieldConfig created here,
                                    // and options at depth 9 are added to the list created for
                                    // m_select.
                                    currentField.input = new FieldConfig();
                                } else if (currentTag.equals("m_select")) {
                                    currentField.select = new FormSelect();
                                    currentField.select.options = new ArrayList<Option>();
                                    currentOption = null;
                                }
                            } else if (depth == 9) {
                                if (currentTag.equals("option")) {
                                    currentOption = new Option();
                                }
                            }
                            break;
                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            if (depth == 5) {
                                // m_moduleId must be integer text, or Integer.parseInt throws out
                                // of parse.
                                if (currentTag.equals("m_moduleId")) result.moduleId = Integer.parseInt(text);
                                else if (currentTag.equals("xmlDevData")) result.deviceData = text;
                            } else if (depth == 7 && currentField != null) {
                                // An unknown m_eType falls back to input instead of failing,
                                // unlike m_iType below, whose FieldKind error propagates out of
                                // parse.
                                if (currentTag.equals("m_eType")) {
                                    try {
                                        currentField.type = FieldType.fromString(text);
                                    } catch (Exception ex) {
                                        currentField.type = FieldType.input;
                                    }
                                } else if (currentTag.equals("m_name")) currentField.name = text;
                                else if (currentTag.equals("m_value")) currentField.value = text;
                                else if (currentTag.equals("m_readonly")) currentField.readonly = Boolean.parseBoolean(text);
                            } else if (depth == 8 && currentField != null) {
                                // The limits must be integer text such as 10; a decimal such as
                                // 10.5 makes Integer.parseInt throw.
                                if (currentTag.equals("m_iType")) currentField.input.inputType = FieldKind.fromString(text);
                                else if (currentTag.equals("m_iMinValue")) currentField.input.minValue = Integer.parseInt(text);
                                else if (currentTag.equals("m_iMaxValue")) currentField.input.maxValue = Integer.parseInt(text);
                            } else if (depth == 10 && currentField != null) {
                                // m_value here is an option's value, while the same tag at depth 7
                                // is the field's value; depth alone tells them apart.
                                if (currentTag.equals("m_text")) currentOption.text = text;
                                else if (currentTag.equals("m_value")) currentOption.value = text;
                                else if (currentTag.equals("m_amount")) currentOption.amount = Float.parseFloat(text);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            currentTag = parser.getName();
                            // For an end tag the parser reports the same depth as for its start
                            // tag, so these checks mirror the start-tag branches.
                            depth = parser.getDepth();
                            // Closing tags commit finished objects: an element at depth 6 appends
                            // its field to elements, and an option at depth 9 appends to the
                            // field's select options.
                            if (depth == 6) {
                                if (currentTag.equals("element")) {
                                    result.elements.add(currentField);
                                    currentField = null;
                                    currentOption = null;
                                }
                            } else if (depth == 9) {
                                if (currentTag.equals("option")) {
                                    currentField.select.options.add(currentOption);
                                    currentOption = null;
                                }
                            }
                            currentTag = "";
                            break;
                    }
                    eventType = parser.next();
                }
            }
            return result;
        }

        /**
         * Serializes the form back in the element layout that parse reads, as the addons block for
         * doTransaction. Enums and booleans are written by name, for example select and true, and
         * xmlDevData is always written empty regardless of deviceData.
         */
        public String toAddonsXml() {
            StringBuilder sb = new StringBuilder();
            sb.append("<form_addons>");
            sb.append("<m_moduleId>").append(moduleId).append("</m_moduleId>");
            sb.append("<m_form>");
            for (FormField field : elements) {
                sb.append("<element>");
                sb.append("<m_eType>").append(field.type).append("</m_eType>");
                sb.append("<m_name>").append(XmlHelper.escapeXml(field.name)).append("</m_name>");
                sb.append("<m_value>").append(XmlHelper.escapeXml(field.value)).append("</m_value>");
                sb.append("<m_readonly>").append(field.readonly).append("</m_readonly>");
                // Select fields write their options and no m_input; any other field writes
                // m_input, so a non-select field needs a non-null input.
                if (field.type == FieldType.select) {
                    sb.append("<m_select>");
                    sb.append("<m_options>");
                    if (field.select.options != null) {
                        for (Option opt : field.select.options) {
                            sb.append("<option>");
                            sb.append("<m_text>").append(XmlHelper.escapeXml(opt.text)).append("</m_text>");
                            sb.append("<m_value>").append(XmlHelper.escapeXml(opt.value)).append("</m_value>");
                            sb.append("<m_amount>").append(opt.amount).append("</m_amount>");
                            sb.append("</option>");
                        }
                    }
                    sb.append("</m_options>");
                    sb.append("</m_select>");
                } else {
                    sb.append("<m_input>");
                    sb.append("<m_iType>").append(field.input.inputType).append("</m_iType>");
                    sb.append("<m_iMinValue>").append(field.input.minValue).append("</m_iMinValue>");
                    sb.append("<m_iMaxValue>").append(field.input.maxValue).append("</m_iMaxValue>");
                    sb.append("</m_input>");
                }
                sb.append("</element>");
            }
            sb.append("</m_form>");
            sb.append("<xmlDevData />");
            sb.append("</form_addons>");
            return sb.toString();
        }

        /**
         * Produces a flatter form with just name, value and type for each element: select for
         * select fields, otherwise the input kind's name, for example numero or dinero.
         */
        public String toFormXml() {
            StringBuilder sb = new StringBuilder();
            sb.append("<form>");
            sb.append("<m_moduleId>").append(moduleId).append("</m_moduleId>");
            sb.append("<m_form>");
            for (FormField field : elements) {
                String fieldType = (field.type == FieldType.select) ? "select" : field.input.inputType.toString();
                sb.append("<element><m_name>").append(XmlHelper.escapeXml(field.name))
                  .append("</m_name><m_value>").append(XmlHelper.escapeXml(field.value))
                  .append("</m_value><type>").append(fieldType).append("</type></element>");
            }
            sb.append("</m_form>");
            sb.append("</form>");
            return sb.toString();
        }
    }

    /**
     * One form element; type chooses whether select or input holds its configuration, and parse
     * creates only the one whose tag appears.
     */
    public static class FormField {
        public FieldType type = FieldType.input;
        public String name = "";
        public String value = "";
        public Boolean readonly = false;
        public FieldConfig input = null;
        public FormSelect select = null;
    }

    /**
     * Input settings for a non-select field; minValue and maxValue stay 0 when the reply omits
     * them.
     */
    public static class FieldConfig {
        public FieldKind inputType = FieldKind.texto;
        public int minValue = 0;
        public int maxValue = 0;
    }

    public static class FormSelect {
        public List<Option> options = new ArrayList<Option>();
    }

    /**
     * A choice in a select field; amount is a float parsed from m_amount, and 0 when absent.
     */
    public static class Option {
        public String text = "";
        public String value = "";
        public float amount = 0f;
    }

    public enum FieldType {
        input, select;
        /**
         * Matches the text exactly against constant names, case included, so Select or a padded
         * value throws.
         */
        public static FieldType fromString(String text) throws Exception {
            for (FieldType type : FieldType.values()) {
                if (type.toString().equals(text)) return type;
            }
            throw new Exception("Opcion invalida de elementType");
        }
    }

    public enum FieldKind {
        texto, numero, dinero, password, submit, fecha;
        /**
         * Same exact-name lookup as FieldType, but Form.parse does not catch this exception, so it
         * aborts the whole parse.
         */
        public static FieldKind fromString(String text) throws Exception {
            for (FieldKind kind : FieldKind.values()) {
                if (kind.toString().equals(text)) return kind;
            }
            throw new Exception("Opcion invalida de iType");
        }
    }
}
