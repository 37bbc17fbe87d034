/*
 * Sends a ksoap2 request object to the SOAP service and returns the response as a string. call
 * posts to ServiceConfig.serviceUrl through postSoap. postSoap wraps the body in a SOAP 1.1
 * envelope, adds a WS-Security UsernameToken header and sends it over HttpTransportSE. SoapFault,
 * IOException and XmlPullParserException reach the caller unchanged through rethrow, and any other
 * exception gives a null result.
 */
package com.talmelia.hospital.service.soap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapRequest {

    protected static String call(SoapObject soapObject) throws IOException, XmlPullParserException {
        return postSoap(ServiceConfig.serviceUrl,"",soapObject);
    }

    protected static String postSoap(String url,String soapAction,SoapObject soapObject) throws IOException, XmlPullParserException {
        String response = null;

        try {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet=true;
            envelope.bodyOut = soapObject;

            // The timeout is in milliseconds, so 15*1000 gives 15 seconds.
            HttpTransportSE httpTransportSE = new HttpTransportSE(url,15*1000);
            // WS-Security UsernameToken header
            Element[] wssecuity = new Element[1];
            wssecuity[0] = new Element().createElement("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","Security");
            // mustUnderstand=1 tells the receiver it must process this header or reject the
            // message with a fault.
            wssecuity[0].setAttribute(null,"mustUnderstand","1");
            Element securitytoken = new Element().createElement("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","UsernameToken");
            securitytoken.setAttribute(null,"Id","UsernameToken-1");
            wssecuity[0].addChild(Node.ELEMENT,securitytoken);
            // The prefix is written into the element name itself with no namespace URI, so it is
            // emitted literally.
            Element soapuser = new Element().createElement(null,"n0:Username");
            soapuser.addChild(Node.IGNORABLE_WHITESPACE,"webservice");
            securitytoken.addChild(Node.ELEMENT,soapuser);
            Element soappassword = new Element().createElement(null,"n0:Password");
            // PasswordText marks the password as sent as-is rather than as a digest.
            soappassword.setAttribute(null,"Type","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
            soappassword.addChild(Node.TEXT,"YOUR_PASSWORD");
            securitytoken.addChild(Node.ELEMENT,soappassword);

            envelope.headerOut = wssecuity;


            List headerList = new ArrayList();
            // Connection: close asks the server to drop the connection after this response.
            headerList.add(new HeaderProperty("Connection","close"));
            httpTransportSE.call(null,envelope,headerList);
            // getResponse gives the body's first result, or null when the body has none. A fault
            // body makes it throw SoapFault, which is handled below.
            if (envelope.getResponse()!=null){
                response = envelope.getResponse().toString();
            }


        } catch (SoapFault soapFault) {
            throw  rethrow(soapFault);

        } catch (IOException e) {
            throw  rethrow(e);

        } catch (XmlPullParserException e) {
            throw  rethrow(e);

        }catch (Exception e){

        }
        // Exceptions outside the three rethrown types are swallowed, so a null return means either
        // an empty response or a failure.
        return  response;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original checked exception is thrown as is. The
        // RuntimeException return type only lets callers write throw rethrow(e), so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }
}
