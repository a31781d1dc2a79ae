/*
 * Starts DroidGap under Robolectric, finds its WebView and the registered "camera" object, then
 * drives both flows end to end. Each flow starts the matching activity for a result and feeds back
 * a reply. The test then checks the JavaScript URL the page last received. Success must carry a
 * Base64 JPEG, and a cancelled reply must call the fail function with no argument.
 */
package com.ralreno.itm.hbunicom.zhidao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

/** The start page takes a photo or picks a picture through SystemCamera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DroidGapTest {
	private DroidGap gap;
	private ShadowWebView page;
	private SystemCamera camera;
	/**
	 * An 8×6 bitmap, filled green in setup, so there are real pixels to compress and send.
	 */
	private final Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);

	@Before
	public void startLauncher() {
		// setup() runs onCreate, which means the WebView is already loaded and the interface
		// registered.
		gap = Robolectric.buildActivity(DroidGap.class).setup().get();
		ViewGroup content = gap.findViewById(android.R.id.content);
		// The WebView is the only child of the content view because onCreate sets it as the whole
		// content.
		page = shadowOf((WebView) content.getChildAt(0));
		assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
		camera = (SystemCamera) page.getJavascriptInterface("camera");
		photo.eraseColor(Color.GREEN);
	}

	@Test
	public void takePictureHandsThePhotoToThePage() {
		// Robolectric does not open a camera; it records the request, which the next line reads
		// back.
		camera.takePicture(80);
		IntentForResult started = shadowOf(gap).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(SystemCamera.TAKE_PICTURE, started.requestCode);
		// Passing the recorded intent back makes Robolectric route the reply to the pending
		// TAKE_PICTURE request.
		shadowOf(gap).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertJpegSentTo("takePicture_success");

		camera.takePicture(80);
		// A cancelled reply with null data reaches the fail branch, which the expected URL
		// confirms.
		shadowOf(gap).receiveResult(shadowOf(gap).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:takePicture_fail();", page.getLastLoadedUrl());
	}

	@Test
	public void showPicturesHandsThePickedImageToThePage() {
		camera.showPictures();
		IntentForResult started = shadowOf(gap).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
		assertEquals("image/*", inner.getType());
		assertEquals(SystemCamera.SHOW_PICTURE, started.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Stands in for the media store: reading the picked Uri returns these PNG bytes, so
		// DroidGap must decode them itself.
		shadowOf(gap.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(gap).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertJpegSentTo("showPictures_success");

		camera.showPictures();
		shadowOf(gap).receiveResult(shadowOf(gap).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:showPictures_fail();", page.getLastLoadedUrl());
	}

	/**
	 * Expects a URL of the form javascript:callback('…');. The Base64 text between the prefix and
	 * the trailing three characters "');" must decode to data that starts with 0xFF 0xD8, the JPEG
	 * start-of-image marker. So the test checks that the image is re-encoded as JPEG, even when
	 * the source was a PNG.
	 */
	private void assertJpegSentTo(String callback) {
		String url = page.getLastLoadedUrl();
		String prefix = "javascript:" + callback + "('";
		assertTrue(url, url.startsWith(prefix) && url.endsWith("');"));
		byte[] jpeg = Base64.decodeBase64(url.substring(prefix.length(), url.length() - 3));
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}
}
