/*
 * Shows a local start page in a WebView with JavaScript on, and lets the page take a photo or pick
 * a gallery image through one SystemCamera object registered under the name "camera". SystemCamera
 * is built with this activity so it can start the camera or picker for a result. When that result
 * comes back, onActivityResult turns it into a Bitmap and hands it to the same SystemCamera
 * instance, which reports success or failure to the page. The request codes
 * SystemCamera.TAKE_PICTURE and SHOW_PICTURE link each request to its reply.
 */
package com.ralreno.itm.hbunicom.zhidao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.InputStream;

/**
 * The app's start: shows the start page in a WebView and lets it reach the camera and the gallery
 * through SystemCamera, registered as the page's "camera" object.
 */
public class DroidGap extends Activity {
	private WebView mWebView;
	private SystemCamera mCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// SystemCamera must exist before it is registered and is kept in a field, because
		// onActivityResult later calls back into this same instance.
		mCamera = new SystemCamera(mWebView, this);
		mWebView.addJavascriptInterface(mCamera, "camera");
		setContentView(mWebView);
		mWebView.loadUrl("file:///android_asset/index.html");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stays null for a cancelled result, a missing intent, a missing Uri or a failed decode,
		// so every one of those cases reaches the fail callback below.
		Bitmap bitmap = null;
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == SystemCamera.TAKE_PICTURE) {
				// The camera reply carries the picture itself in the "data" extra, so nothing has
				// to be read from storage.
				bitmap = data.getParcelableExtra("data");
			} else if (requestCode == SystemCamera.SHOW_PICTURE && data.getData() != null) {
				try {
					// The picker reply carries only a content Uri, so the image is read through
					// the content resolver and decoded here.
					InputStream in = getContentResolver().openInputStream(data.getData());
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
				}
			}
		}
		// Runs whatever the result code, so a cancelled request still gets exactly one success or
		// fail callback; any other request code is ignored.
		if (requestCode == SystemCamera.TAKE_PICTURE) {
			if (bitmap != null) {
				mCamera.takePictureSuccess(bitmap);
			} else {
				mCamera.takePictureFail();
			}
		} else if (requestCode == SystemCamera.SHOW_PICTURE) {
			if (bitmap != null) {
				mCamera.showPicturesSuccess(bitmap);
			} else {
				mCamera.showPicturesFail();
			}
		}
	}
}
