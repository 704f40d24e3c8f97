/*
 * Checks that OnlineFinder falls back on the earlier copy when a download breaks off halfway. A
 * one-shot loopback server reads the request, then sends a chunked 200 whose only chunk is never
 * followed by the closing zero-size chunk. The test first writes the earlier copy at the path it
 * hands to execute. It then blocks on get() and expects the returned file to hold that copy
 * unchanged.
 */
package com.pellaTia.androidAppUtils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download that always goes to the network first, and falls back on the copy kept before. */
@RunWith(RobolectricTestRunner.class)
public class OnlineFinderTest {

	@Test
	public void aDownloadBrokenOffLeavesTheEarlierCopyToFallBackOn() throws Exception {
		// a server whose answer breaks off after its first chunk
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The reply runs on its own thread because accept() blocks until OnlineFinder
			// connects; the socket closing when the lambda ends is what cuts the body short.
			Thread risposta = new Thread(() -> {
				try (Socket s = server.accept()) {
					// The request is read once and ignored, so the reply is written only after the
					// client has sent it.
					s.getInputStream().read(new byte[4096]);
					OutputStream out = s.getOutputStream();
					// The chunk size b is hex for 11, the length of <data><item, so the client
					// reads a complete first chunk and then reaches end of stream with no
					// terminating 0 chunk.
					out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nb\r\n<data><item\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			risposta.start();
			// The same path is passed to execute below, and the returned file must read exactly
			// what is written here.
			File copia = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1/partecipantichat.xml");
			copia.getParentFile().mkdirs();
			Files.writeString(copia.toPath(), "<data><item id=\"1\"/></data>");
			// get() waits for the task's result, so the assertion runs only once the broken
			// download has been dealt with.
			File trovato = new OnlineFinder(RuntimeEnvironment.getApplication())
					.execute(copia.getPath(), "http://127.0.0.1:" + server.getLocalPort() + "/partecipantichat.do").get();
			assertEquals("<data><item id=\"1\"/></data>", Files.readString(trovato.toPath()));
		}
	}
}
