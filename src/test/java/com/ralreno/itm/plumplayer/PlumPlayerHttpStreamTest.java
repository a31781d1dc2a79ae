/*
 * Serves known bytes from a local HttpServer and runs PlumPlayerHttpStream against it. The test
 * collects every buffering update and checks that the file saved under TEMP_MEDIA_FILE_NAME_STRING
 * matches what was served. A latch set off by the final -1 update tells the test thread that the
 * download has ended.
 */
package com.ralreno.itm.plumplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A media url is downloaded into tempMedia.3gp with running totals, then -1 once complete. */
@RunWith(RobolectricTestRunner.class)
public class PlumPlayerHttpStreamTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Updates arrive on the download thread while the test thread reads them, hence a thread-safe
	 * list.
	 */
	private final List<Integer> updates = new CopyOnWriteArrayList<Integer>();

	@Test
	public void downloadsTheServedBytesAndEndsWithMinusOne() throws Exception {
		final byte[] media = new byte[5000];
		for (int i = 0; i < media.length; i++) {
			// A repeating byte pattern, so a dropped, moved or repeated chunk shows up as a
			// content mismatch.
			media[i] = (byte) (i * 7);
		}
		// Port 0 lets the system pick a free port, which is read back from getAddress below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/media.3gp", exchange -> {
			exchange.sendResponseHeaders(200, media.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(media);
			}
		});
		server.start();
		try {
			stream("http://127.0.0.1:" + server.getAddress().getPort() + "/media.3gp");
		} finally {
			server.stop(0);
		}
		File file = new File(context.getFilesDir(), PlumPlayerHttpStream.TEMP_MEDIA_FILE_NAME_STRING);
		assertArrayEquals(media, Files.readAllBytes(file.toPath()));
		// There must be at least two running totals before the -1. Each total must be larger than
		// the one before it, and the last total must equal the 5000 bytes served.
		assertTrue(updates.size() > 2);
		for (int i = 1; i < updates.size() - 1; i++) {
			assertTrue(updates.get(i) > updates.get(i - 1));
		}
		assertEquals(media.length, (int) updates.get(updates.size() - 2));
		assertEquals(-1, (int) updates.get(updates.size() - 1));
	}

	@Test
	public void aFailedDownloadIsNotReportedComplete() throws Exception {
		// Binding and then closing a socket gives a local port with nothing listening, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		// The latch must not be released within three seconds, and no update, not even -1, may
		// arrive.
		assertFalse(stream("http://127.0.0.1:" + closed.getLocalPort() + "/media.3gp", 3));
		assertEquals(List.of(), updates);
	}

	private void stream(String url) throws InterruptedException {
		assertTrue(stream(url, 20));
	}

	private boolean stream(String url, int seconds) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		PlumPlayerHttpStream stream = new PlumPlayerHttpStream(context);
		stream.setOnMediaBufferingUpdateLisener(progress -> {
			updates.add(progress);
			if (progress == -1) {
				done.countDown();
			}
		});
		stream.startStream(url);
		// Returns false on timeout, which lets the failure test assert that no -1 update was ever
		// sent.
		return done.await(seconds, TimeUnit.SECONDS);
	}
}
