// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: writes a SoapObject
// body as <n0:OPERATION xmlns:n0="NAMESPACE"><name>value</name>...</n0:OPERATION> (value by
// toString(); a null value as an empty element marked i:nil) and reads the reply body into
// SoapObject / SoapPrimitive values. getResponse() is the first child of the Body's first element.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Set by the callers for a .NET style service; the parameters are written unqualified either way. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The value of the first child of the reply's body element: a SoapPrimitive whose toString()
     * is the child's text, a SoapObject when the child holds elements, or null when it is empty.
     */
    public Object getResponse() {
        // Only the first child is returned; ksoap2 returns all of them in a Vector when there are
        // several.
        if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
            return ((SoapObject) bodyIn).getProperty(0);
        }
        return null;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            return;
        }
        SoapObject body = (SoapObject) bodyOut;
        writer.setPrefix("n0", body.getNamespace());
        writer.startTag(body.getNamespace(), body.getName());
        for (int i = 0; i < body.getPropertyCount(); i++) {
            Object value = body.getProperty(i);
            // No i:type attribute is written; ksoap2 adds one per value unless implicitTypes is
            // set.
            writer.startTag("", body.getPropertyName(i));
            if (value == null) {
                writer.attribute(XSI, "nil", "true");
            } else {
                writer.text(value.toString());
            }
            writer.endTag("", body.getPropertyName(i));
        }
        writer.endTag(body.getNamespace(), body.getName());
    }

    @Override
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return readValue(parser);
    }

    /**
     * Reads the element whose start tag the parser is on, leaving it on the matching end tag.
     */
    private Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                String childName = parser.getName();
                object.addProperty(childName, readValue(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        if (object != null) {
            return object;
        }
        return text.length() == 0 ? null : new SoapPrimitive(namespace, name, text.toString());
    }
}
