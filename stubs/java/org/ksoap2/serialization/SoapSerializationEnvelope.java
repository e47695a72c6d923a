// Stand-in for the ksoap2 library, which is not served to this build.
// A minimal SOAP 1.1 envelope: writes bodyOut (a SoapObject) as the body of a request and reads a
// response body into bodyIn. An element with child elements is read as a SoapObject, any other
// element as a SoapPrimitive holding its text. A SOAP fault is thrown as an IOException.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Unlike ksoap2, whose envelope writes to an XmlSerializer and parses from an XmlPullParser, this
 * stub writes the request as UTF-8 bytes and parses an InputStream with the JDK's DOM parser.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject body) {
        this.bodyOut = body;
    }

    public byte[] write() {
        SoapObject bodyOut = (SoapObject) this.bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<soapenv:Envelope xmlns:soapenv=\"").append(ENV_NS).append("\"><soapenv:Body>")
                .append("<n0:").append(bodyOut.getName()).append(" xmlns:n0=\"").append(escape(bodyOut.getNamespace())).append("\">");
        writeProperties(xml, bodyOut);
        xml.append("</n0:").append(bodyOut.getName()).append("></soapenv:Body></soapenv:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void writeProperties(StringBuilder xml, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo property = object.getPropertyInfo(i);
            xml.append('<').append(property.name).append('>');
            if (property.getValue() instanceof SoapObject) {
                writeProperties(xml, (SoapObject) property.getValue());
            } else if (property.getValue() != null) {
                xml.append(escape(property.getValue().toString()));
            }
            xml.append("</").append(property.name).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public void parse(InputStream in) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            document = factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException("not a SOAP envelope: " + e, e);
        }
        Element body = firstChildElement(document.getDocumentElement(), "Body");
        Element content = body != null ? firstChildElement(body, null) : null;
        if (content == null) {
            throw new IOException("SOAP envelope without body content");
        }
        // A fault becomes a plain IOException whose message holds only the fault string, where
        // ksoap2 throws a SoapFault, its IOException subclass with faultcode and faultstring
        // fields.
        if ("Fault".equals(content.getLocalName()) && ENV_NS.equals(content.getNamespaceURI())) {
            Element reason = firstChildElement(content, "faultstring");
            throw new IOException("SOAP fault: " + (reason != null ? reason.getTextContent() : content.getTextContent()));
        }
        Object value = read(content);
        bodyIn = value instanceof SoapObject ? (SoapObject) value
                : new SoapObject(content.getNamespaceURI(), content.getLocalName());
    }

    private static Object read(Element element) {
        if (firstChildElement(element, null) == null) {
            return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                object.addProperty(child.getLocalName(), read((Element) child));
            }
        }
        return object;
    }

    private static Element firstChildElement(Element parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (localName == null || localName.equals(child.getLocalName()))) {
                return (Element) child;
            }
        }
        return null;
    }
}
