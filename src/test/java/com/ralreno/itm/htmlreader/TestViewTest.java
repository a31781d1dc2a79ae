/*
 * Puts TestView into a bare activity, touches it at two points and draws a frame after each touch
 * to check the colours on both sides of the fold. The test then reads the view's private redraw
 * thread and checks that destroying the activity stops it.
 */
package com.ralreno.itm.htmlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The page curl follows the touch; page image in the back triangle, fold in red. Its
 * redraw thread ends with the activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestViewTest {
	/**
	 * The page colour expected in the part of the view the fold has not reached.
	 */
	private static final int PAGE = Color.rgb(255, 250, 220);

	@Test
	public void foldFollowsTheTouch() throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();
		TestView view = new TestView(activity);
		activity.setContentView(view);

		// Touch (100, 50): the fold cuts the top edge at 62.5 and the left edge at 125.
		Bitmap frame = frameAfterTouch(view, 100, 50);
		assertEquals(PAGE, frame.getPixel(5, 5));
		// (50, 55) lies past the fold line, because 50/62.5 + 55/125 = 1.24 > 1.
		assertEquals(Color.RED, frame.getPixel(50, 55));
		assertEquals(Color.BLUE, frame.getPixel(150, 150));

		// Touch (200, 100): the cuts move to 125 and 250.
		frame = frameAfterTouch(view, 200, 100);
		// With the cuts now at 125 and 250, the same point gives 0.4 + 0.22 = 0.62 < 1, so it
		// shows page colour again.
		assertEquals(PAGE, frame.getPixel(50, 55));
		assertEquals(Color.RED, frame.getPixel(120, 90));
		assertEquals(Color.BLUE, frame.getPixel(250, 250));

		// The redraw thread is private, so reflection is the only way to reach it and check that
		// it stops.
		java.lang.reflect.Field field = TestView.class.getDeclaredField("thread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(view);
		controller.destroy();
		// Gives the thread up to two seconds after destroy to see its end and return.
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	private static Bitmap frameAfterTouch(TestView view, float x, float y) throws InterruptedException {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The redraw runs on the view's own thread, so the test waits for it to take up the touch
		// before drawing a frame.
		Thread.sleep(200);
		Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(frame));
		return frame;
	}
}
