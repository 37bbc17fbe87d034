// Stand-in for ksoap2's org.ksoap2.SoapEnvelope: a SOAP 1.1 envelope. It writes
// <v:Envelope><v:Header>headerOut</v:Header><v:Body>bodyOut</v:Body></v:Envelope> and reads a reply
// envelope into bodyIn (a SoapFault when the body holds a <Fault>).
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {

    /** SOAP 1.1, the only version this stand-in speaks. */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public int version;
    public Object bodyOut;
    public Object bodyIn;
    public Element[] headerOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /**
     * Writes the whole request envelope.
     */
    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", XSI);
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope");
        // No Header is written when headerOut is null; ksoap2 always writes one, empty if need be.
        if (headerOut != null) {
            writer.startTag(ENV, "Header");
            for (Element element : headerOut) {
                if (element != null) {
                    element.write(writer);
                }
            }
            writer.endTag(ENV, "Header");
        }
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
        writer.flush();
    }

    /**
     * Writes the content of the Body from bodyOut (SoapSerializationEnvelope does it).
     */
    protected void writeBody(XmlSerializer writer) throws IOException {
    }

    /**
     * Reads a reply envelope (namespace-aware parser, positioned before the root). Elements are
     * matched on their local names; the header is skipped.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        if (!"Envelope".equals(parser.getName())) {
            throw new XmlPullParserException("not a SOAP envelope: " + parser.getName(), parser, null);
        }
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("Body".equals(parser.getName())) {
                parseBodyElement(parser);
            } else {
                skip(parser);
            }
        }
    }

    private void parseBodyElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.nextTag() == XmlPullParser.END_TAG) {
            return;
        }
        if ("Fault".equals(parser.getName())) {
            bodyIn = parseFault(parser);
        } else {
            bodyIn = parseBody(parser);
        }
        while (parser.getEventType() != XmlPullParser.END_TAG || !"Body".equals(parser.getName())) {
            if (parser.next() == XmlPullParser.START_TAG) {
                skip(parser);
            }
        }
    }

    /**
     * Reads the Body's first element (the parser is on its start tag, and is left on its end tag).
     */
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Leaves bodyIn null; ksoap2's SoapEnvelope parses the body into a kdom Node.
        skip(parser);
        return null;
    }

    private SoapFault parseFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = null;
        String string = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("faultcode".equals(name)) {
                code = parser.nextText();
            } else if ("faultstring".equals(name)) {
                string = parser.nextText();
            } else {
                skip(parser);
            }
        }
        return new SoapFault(code, string);
    }

    /**
     * Skips the element whose start tag the parser is on, leaving it on the matching end tag.
     */
    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
    }
}
