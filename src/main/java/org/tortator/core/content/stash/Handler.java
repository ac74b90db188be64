/*
 * Implements the stash: scheme by resolving the URL to a file through Stash.getFile when the
 * connection is opened; the connection then reads, writes and describes that file.
 */
package org.tortator.core.content.stash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.tortator.core.content.Stash;

/**
 * The stash: URL scheme (found through java.protocol.handler.pkgs, see Stash.registerURLHandler):
 * a connection reads and writes the file of the stash folder that the URL names.
 */
public class Handler extends URLStreamHandler {
	protected URLConnection openConnection(URL url) throws IOException {
		final File file = Stash.getFile(url);
		return new URLConnection(url) {
			public void connect() throws IOException {
				// Reading needs an existing regular file; with setDoOutput(true) connecting
				// succeeds anyway, so a new file can be written.
				if (!getDoOutput() && !file.isFile())
					throw new FileNotFoundException(url.toString());
				connected = true;
			}

			public InputStream getInputStream() throws IOException {
				connect();
				return new FileInputStream(file);
			}

			public OutputStream getOutputStream() throws IOException {
				// Missing parent folders are made before the file is opened for writing.
				File dir = file.getParentFile();
				if (dir != null)
					dir.mkdirs();
				return new FileOutputStream(file);
			}

			public long getContentLengthLong() {
				// -1 is URLConnection's value for an unknown length.
				return file.isFile() ? file.length() : -1;
			}

			public long getLastModified() {
				return file.lastModified();
			}

			public String getContentType() {
				// The type is guessed from the file name alone, through the platform's file-name
				// map.
				return guessContentTypeFromName(file.getName());
			}
		};
	}
}
