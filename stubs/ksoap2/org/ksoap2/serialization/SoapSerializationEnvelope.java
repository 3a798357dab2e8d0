/*
 * Stand-in for kSOAP2's SoapSerializationEnvelope: writes the request element into a SOAP
 * envelope and reads the answer's Body back into SoapObject and SoapPrimitive values.
 * See the README.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the properties take the request element's namespace. */
    public boolean dotNet;
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the answer's element: the operation's result. */
    public Object getResponse() throws IOException {
        if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).getPropertyCount() == 0)
            return null;
        // Only the first property comes back even when the answer has several; kSOAP2 then returns
        // all of them in a Vector.
        return ((SoapObject) bodyIn).getProperty(0);
    }

    public String write() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // Always the SOAP 1.2 envelope namespace, whatever version was passed to the constructor;
        // kSOAP2 writes the namespace of the version the envelope was made with.
        sb.append("<v:Envelope xmlns:v=\"").append(ENV_VER12).append("\"><v:Header /><v:Body>");
        sb.append('<').append(request.getName()).append(" xmlns=\"").append(request.getNamespace()).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.names.get(i);
            String ns = dotNet ? "" : " xmlns=\"\"";
            sb.append('<').append(name).append(ns).append('>');
            sb.append(escape(text(request.getProperty(i))));
            sb.append("</").append(name).append('>');
        }
        sb.append("</").append(request.getName()).append('>');
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    private String text(Object value) {
        if (value instanceof byte[]) {
            if (!base64)
                throw new RuntimeException("Cannot serialize: " + value);
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value == null ? "" : value.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Reads an answer; a SOAP Fault is thrown as an IOException with its reason. */
    public void parse(String xml) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IOException("Invalid SOAP answer: " + e.getMessage(), e);
        }
        Element body = firstChild(doc.getDocumentElement());
        while (body != null && !"Body".equals(body.getLocalName()))
            body = next(body);
        Element content = body == null ? null : firstChild(body);
        if (content == null)
            throw new IOException("SOAP answer without body");
        if ("Fault".equals(content.getLocalName()))
            throw new IOException("SOAP Fault: " + content.getTextContent().trim());
        bodyIn = read(content);
    }

    private static Object read(Element element) {
        Element child = firstChild(element);
        if (child == null)
            return new SoapPrimitive(element.getTextContent());
        SoapObject result = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (; child != null; child = next(child))
            result.addProperty(child.getLocalName(), read(child));
        return result;
    }

    private static Element firstChild(Node node) {
        Node n = node.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
            n = n.getNextSibling();
        return (Element) n;
    }

    private static Element next(Node node) {
        Node n = node.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
            n = n.getNextSibling();
        return (Element) n;
    }
}
