/*
 * Builds a multipart/related message with an XML part and a text part, writes it after the HTTP
 * SOAP header and parses it back. The result must keep its boundary, parts and headers. Input with
 * an error status line or no bytes at all is refused with MultipartParsingException.
 */
package org.tortator.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * A multipart/related message built with Multipart parses back into the same parts.
 */
public class MultipartTest {
	static BodyPart part(String type, String cid, String body) {
		BodyPart p = new BodyPart();
		p.setBody(body);
		p.addHeader("Content-Type", type);
		p.addHeader("Content-ID", "<" + cid + ">");
		// length() counts characters, which equals bytes only for ASCII bodies such as these.
		p.addHeader("Content-Length", body.length() + "");
		return p;
	}

	static String read(InputStream in) throws Exception {
		return new String(in.readAllBytes());
	}

	@Test
	public void builtMessageParsesBackIntoItsParts() throws Exception {
		String boundary = Multipart.createBoundary();
		// The prefix is followed by 15 letters alternating lower and upper case, starting and
		// ending with lower case.
		assertTrue(boundary, boundary.matches("--=_Part_([a-z][A-Z]){7}[a-z]"));
		Multipart m = new Multipart("related", boundary);
		m.addParameter("Content-Type", "type", "text/xml");
		m.addBodyPart(part("text/xml", "soap", "<a>x</a>"));
		m.addBodyPart(part("text/plain", "file", "line one\nline two\n"));
		// The payload length is taken once both parts are in.
		m.addHeader("Content-Length", m.getPayloadLength() + "");

		Multipart back = new Multipart(new ByteArrayInputStream(
			(Multipart.HTTP_SOAP_HEADER + "\r\n" + m).getBytes()));
		assertEquals(boundary, back.getBoundary());
		assertTrue(back.writeHeaders(), back.writeHeaders().contains("boundary=\"" + boundary + "\""));
		assertEquals(2, back.getBodyPartCount());
		// The XML part parses into a document whose root text is x.
		assertEquals("x", back.toDOMlet().getDocumentElement().getTextContent());
		// Parts are found by Content-ID, angle brackets included, as part() wrote them.
		assertEquals("text/plain", back.getBodyPart("<file>").getHeader("Content-Type"));
		assertEquals("line one\nline two\n", read(back.getBodyPart("<file>").getBody()));
	}

	@Test(expected = MultipartParsingException.class)
	public void errorResponseIsRefused() throws Exception {
		new Multipart(new ByteArrayInputStream("HTTP/1.0 500 Internal\r\n\r\n".getBytes()));
	}

	@Test(expected = MultipartParsingException.class)
	public void emptyInputIsRefused() throws Exception {
		new Multipart(new ByteArrayInputStream(new byte[0]));
	}
}
