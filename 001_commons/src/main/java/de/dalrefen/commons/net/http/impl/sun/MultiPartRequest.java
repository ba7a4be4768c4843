package de.dalrefen.commons.net.http.impl.sun;

import de.dalrefen.commons.net.http.HttpTransport;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transport that sends a map of parameters as one multipart/form-data POST. A File value becomes a
 * file part under its file name, any other value a text field. The response is read through the
 * usual HttpTransport methods.
 */
class MultiPartRequest extends SunTransport implements HttpTransport {
	private static final Log LOG = LogFactory.getLog(MultiPartRequest.class);

	/**
	 * Differs per instance. Parts are written as they are, so none may contain this text.
	 */
	private final String boundary = "----MultiPartBoundary" + Long.toHexString(System.nanoTime());

	MultiPartRequest(TransportConfiguration transportConfiguration,
			RequestParameter requestParameter, SSLContext _sslCtx) {
		super(transportConfiguration, requestParameter, _sslCtx);
	}

	/**
	 * The body is written by post, so there is no request stream to hand out.
	 */
	public OutputStream getRequestStream() throws IOException {
		throw new IllegalStateException("A multipart request is sent by post");
	}

	/**
	 * Sends the parameters; afterwards the response can be read.
	 */
	void post(Map<String, Object> parameters) throws IOException {
		createConnection();
		// Must be set before getOutputStream, which starts the request.
		conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
		LOG.debug("Posting " + parameters.size() + " parts to " + requestParameter.getUri());
		OutputStream out = conn.getOutputStream();
		try {
			for (Entry<String, Object> entry : parameters.entrySet()) {
				// Each part is "--boundary CRLF", headers, blank line, content, CRLF. The body
				// ends with "--boundary--CRLF".
				StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
				head.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"');
				if (entry.getValue() instanceof File) {
					File file = (File) entry.getValue();
					head.append("; filename=\"").append(file.getName()).append("\"\r\n");
					head.append("Content-Type: application/octet-stream\r\n\r\n");
					out.write(head.toString().getBytes(StandardCharsets.UTF_8));
					// The file is copied as raw bytes, whatever its content.
					InputStream istr = new FileInputStream(file);
					try {
						istr.transferTo(out);
					} finally {
						TransportHelper.close(istr);
					}
				} else {
					// append(Object) gives "null" for a null value. Text is written as UTF-8, but
					// no charset is announced.
					head.append("\r\n\r\n").append(entry.getValue());
					out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				}
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			// Closing the stream ends the body; the response is read later through the
			// HttpTransport methods.
			out.close();
		}
	}
}
