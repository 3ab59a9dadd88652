package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Stands in for ksoap2-android's SoapSerializationEnvelope (no registry serves ksoap2): writes a
 * SoapObject as the body of a request envelope and reads the body of the reply back into
 * SoapObjects.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Writes the parameters in the request's namespace, as ASP.NET services expect. */
    public boolean dotNet;
    private Object bodyOut;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first value inside the reply's body element (the method's result); a SOAP fault is
     * thrown as an IOException.
     */
    public Object getResponse() throws IOException {
        SoapObject body = (SoapObject) bodyIn;
        if (body == null) {
            return null;
        }
        if ("Fault".equals(body.name)) {
            throw new IOException("SOAP fault: " + text(body));
        }
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public void write(XmlSerializer xs) throws IOException {
        xs.setPrefix("soap", env);
        xs.startTag(env, "Envelope");
        xs.startTag(env, "Body");
        SoapObject request = (SoapObject) bodyOut;
        if (dotNet) {
            xs.setPrefix("", request.namespace);
            writeObject(xs, request, request.namespace);
        } else {
            xs.setPrefix("n0", request.namespace);
            xs.startTag(request.namespace, request.name);
            writeProperties(xs, request, "");
            xs.endTag(request.namespace, request.name);
        }
        xs.endTag(env, "Body");
        xs.endTag(env, "Envelope");
    }

    private void writeObject(XmlSerializer xs, SoapObject so, String ns) throws IOException {
        xs.startTag(ns, so.name);
        writeProperties(xs, so, ns);
        xs.endTag(ns, so.name);
    }

    private void writeProperties(XmlSerializer xs, SoapObject so, String ns) throws IOException {
        for (int i = 0; i < so.properties.size(); i++) {
            Object value = so.properties.get(i);
            String name = so.propertyNames.get(i);
            if (value instanceof SoapObject) {
                xs.startTag(ns, name);
                writeProperties(xs, (SoapObject) value, ns);
                xs.endTag(ns, name);
            } else {
                xs.startTag(ns, name);
                if (value != null) {
                    xs.text(value.toString());
                }
                xs.endTag(ns, name);
            }
        }
    }

    /** Reads Envelope, an optional Header, Body, and keeps the body's first element. */
    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        p.nextTag();
        p.require(XmlPullParser.START_TAG, null, "Envelope");
        p.nextTag();
        if ("Header".equals(p.getName())) {
            read(p);
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, null, "Body");
        bodyIn = p.nextTag() == XmlPullParser.START_TAG ? read(p) : null;
    }

    /**
     * Reads the element at the parser into a SoapObject; an element holding only text and no
     * attributes gives its text.
     */
    private Object read(XmlPullParser p) throws IOException, XmlPullParserException {
        SoapObject so = new SoapObject(p.getNamespace(), p.getName());
        for (int i = 0; i < p.getAttributeCount(); i++) {
            so.attributes.put(p.getAttributeName(i), p.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = p.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = p.getName();
                so.addProperty(name, read(p));
            } else if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        if (so.properties.isEmpty() && so.attributes.isEmpty() && text.toString().trim().length() > 0) {
            return text.toString();
        }
        return so;
    }

    private static String text(Object value) {
        if (!(value instanceof SoapObject)) {
            return String.valueOf(value);
        }
        StringBuilder sb = new StringBuilder();
        for (Object child : ((SoapObject) value).properties) {
            sb.append(text(child)).append(' ');
        }
        return sb.toString().trim();
    }
}
