package de.dalrefen.commons.net.http.impl.apache;

import de.dalrefen.commons.net.http.HttpTransport;
import de.dalrefen.commons.net.http.RequestParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartBase;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * Transport that sends a map of parameters as one multipart/form-data POST. A File value becomes a
 * file part under its file name, any other value a text field; the parts carry the same headers
 * as those of the java.net transport. The response is read through the usual HttpTransport
 * methods.
 */
class MultiPartRequest extends CommonsHttpTransport implements HttpTransport {

	MultiPartRequest(CommonsHttpTransportFactory factory, RequestParameter requestParameter) {
		super(factory, requestParameter);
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
		// One part per entry, in the iteration order of the map. An empty map gives a body with
		// only the closing boundary.
		Part[] parts = new Part[parameters.size()];
		int i = 0;
		for (Entry<String, Object> entry : parameters.entrySet()) {
			PartBase part;
			if (entry.getValue() instanceof File) {
				part = new FilePart(entry.getKey(), (File) entry.getValue());
				// Without a charset parameter, the file part's Content-Type matches the plain one
				// of the java.net transport.
				part.setCharSet(null);
			} else {
				// A null value is sent as the text "null", as in the java.net transport.
				part = new StringPart(entry.getKey(), String.valueOf(entry.getValue()), "UTF-8");
				// A text part carries no Content-Type line, so the value follows
				// Content-Disposition and a blank line.
				part.setContentType(null);
			}
			// No Content-Transfer-Encoding header on any part.
			part.setTransferEncoding(null);
			parts[i++] = part;
		}
		// The method must exist first, since the entity takes its params.
		createMethod();
		MultipartRequestEntity entity = new MultipartRequestEntity(parts, method.getParams());
		// Set explicitly so the header carries the boundary the entity writes.
		method.setRequestHeader("Content-type", entity.getContentType());
		method.setRequestEntity(entity);
		// The status is not checked here; it is read with the response.
		factory.execute(requestParameter.getUri(), method);
	}
}
