/*
 * Starts the device camera or an image picker through the host activity, then hands the chosen
 * bitmap back to the web page as a Base64 JPEG string. The host must route the activity result to
 * takePictureSuccess/showPicturesSuccess or the matching fail method, using the request codes
 * below to tell the two flows apart. Every outcome ends in exactly one JavaScript callback on the
 * page: takePicture_success or takePicture_fail, showPictures_success or showPictures_fail.
 */
package com.ralreno.itm.hbunicom.zhidao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import org.apache.commons.codec.binary.Base64;

public class SystemCamera {
	private DroidGap mGap;
	/**
	 * JPEG quality from 0 to 100 used by both success handlers; only takePicture sets it, so
	 * gallery picks reuse the last camera quality, or 100 if the camera was never used.
	 */
	private int quality = 100;
	/**
	 * Request codes passed to startActivityForResult, so the host's result handler can tell a
	 * camera result from a gallery result.
	 */
	public static final int TAKE_PICTURE = 1;
	public static final int SHOW_PICTURE = 2;
	private WebView mWebView;

	public SystemCamera(WebView view, DroidGap gap) {
		this.mGap = gap;
		this.mWebView = view;
	}

	public void takePicture(int quality) {
		this.quality = quality;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mGap.startActivityForResult(intent, TAKE_PICTURE);
	}

	public void takePictureSuccess(Bitmap bitmap) {
		ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
		try {
			// If compress returns false, or anything throws, the page gets the fail callback.
			if (bitmap.compress(CompressFormat.JPEG, quality, jpeg_data)) {
				byte[] code = jpeg_data.toByteArray();
				// encodeBase64 gives unchunked standard Base64, with no quote or newline
				// characters, so the result can sit inside the single-quoted JavaScript string
				// below.
				byte[] output = Base64.encodeBase64(code);
				String js_out = new String(output);
				mWebView.loadUrl("javascript:takePicture_success('" + js_out
						+ "');");
			} else {
				takePictureFail();
			}
		} catch (Exception e) {
			takePictureFail();
		}
	}

	public void takePictureFail() {
		mWebView.loadUrl("javascript:takePicture_fail();");
	}

	public void showPictures() {
		Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		String IMAGE_UNSPECIFIED = "image/*";
		innerIntent.setType(IMAGE_UNSPECIFIED);
		// A null title lets the system use its default chooser title.
		Intent wrapperIntent = Intent.createChooser(innerIntent, null);
		mGap.startActivityForResult(wrapperIntent, SHOW_PICTURE);
	}

	public void showPicturesSuccess(Bitmap bitmap) {
		ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
		try {
			// Same encoding path as takePictureSuccess, with compression failure or any exception
			// ending in showPicturesFail.
			if (bitmap.compress(CompressFormat.JPEG, quality, jpeg_data)) {
				byte[] code = jpeg_data.toByteArray();
				byte[] output = Base64.encodeBase64(code);
				String js_out = new String(output);
				mWebView.loadUrl("javascript:showPictures_success('" + js_out
						+ "');");
			} else {
				showPicturesFail();
			}
		} catch (Exception e) {
			showPicturesFail();
		}
	}

	public void showPicturesFail() {
		mWebView.loadUrl("javascript:showPictures_fail();");
	}
}
