/*
 * Command-line tool that prints the factory's connection check for one URL, then reads the whole
 * body into memory and prints it Base64-encoded.
 */
package de.dalrefen.commons.example;

import de.dalrefen.commons.base64.Base64;
import de.dalrefen.commons.net.http.AbstractTransportFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;

/**
 * Prints the connection check state of a URL and its body, Base64-encoded.
 */
public class FetchExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: FetchExample <url>");
			// Exit code 2 signals wrong usage.
			System.exit(2);
		}
		URI uri = new URI(args[0]);
		System.out.println("Connection check: " + AbstractTransportFactory.checkConnection(uri));

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream istr = AbstractTransportFactory.getResource(uri)) {
			istr.transferTo(body);
		}
		System.out.println(Base64.toBase64String(body.toByteArray()));
	}
}
