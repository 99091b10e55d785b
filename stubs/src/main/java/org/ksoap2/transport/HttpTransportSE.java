// Stand-in for ksoap2-android, the SOAP client library the project uses (no registry here serves it),
// written from the project's callers.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends an envelope as a SOAP 1.1 HTTP POST and reads the reply into it.
 *
 * Where the system property service.url is set (e.g. http://127.0.0.1:8765), the request goes to
 * that scheme, host and port, keeping the path (and query) of the URL given here.
 */
public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeoutMs) {
        this.url = url;
        this.timeout = timeoutMs;
    }

    /**
     * Posts the envelope with the quoted soapAction as SOAPAction header and sets envelope.bodyIn to
     * the body that came back. A SOAP Fault throws an IOException with its faultstring; any other
     * HTTP error status throws an IOException with the status and the reply text.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        envelope.bodyIn = null;
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        envelope.write(request);
        byte[] bytes = request.toByteArray();

        HttpURLConnection c = (HttpURLConnection) target().openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setUseCaches(false);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            c.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = c.getOutputStream();
            out.write(bytes);
            out.close();

            int status = c.getResponseCode();
            if (status >= 200 && status < 300) {
                envelope.parse(new ByteArrayInputStream(readAll(c.getInputStream())));
                return;
            }
            byte[] reply = readAll(status >= 400 ? c.getErrorStream() : c.getInputStream());
            if (reply.length > 0) {
                try {
                    envelope.parse(new ByteArrayInputStream(reply)); // a Fault throws here
                } catch (XmlPullParserException notSoap) {
                    // not a SOAP reply: reported with the status below
                }
                envelope.bodyIn = null;
            }
            throw new IOException("HTTP " + status + " " + c.getResponseMessage() + ": " + new String(reply, "UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    private URL target() throws IOException {
        URL given = new URL(url);
        String override = System.getProperty("service.url");
        if (override == null || override.trim().length() == 0) {
            return given;
        }
        URL to = new URL(override.trim());
        return new URL(to.getProtocol(), to.getHost(), to.getPort(), given.getFile());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in == null) {
            return buf.toByteArray();
        }
        try {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        return buf.toByteArray();
    }
}
