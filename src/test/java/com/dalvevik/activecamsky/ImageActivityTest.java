/*
 * Checks ImageActivity when it is started with the camera URL in its "urlpath" extra. A file the
 * server has must end up decoded in R.id.image at its own size. A 404 must leave the view's bitmap
 * null. show launches the activity, waits for the background load to post back, then runs the main
 * looper before reading the view.
 */
package com.dalvevik.activecamsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest extends CameraTest {

	private ImageView show(String path) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
				.putExtra("urlpath", cameraUrl(path));
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		// the worker posts to the main looper when loading is done, found or not
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			// This polls up to 200 times at 25 ms, about five seconds, while nothing is queued on
			// the main looper. If nothing ever arrives, the loop just ends and the asserts fail.
			Thread.sleep(25);
		}
		// Runs the posted result so the view holds it before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(R.id.image);
	}

	@Test
	public void showsImageFromCamera() throws Exception {
		photo("DCIM/100MEDIA/YDXJ0001.JPG", 40, 30);
		Bitmap bitmap = ((BitmapDrawable) show("DCIM/100MEDIA/YDXJ0001.JPG").getDrawable()).getBitmap();
		assertEquals(40, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
	}

	@Test
	public void imageTheCameraLacksLeavesViewEmpty() throws Exception {
		assertNull(((BitmapDrawable) show("DCIM/100MEDIA/MISSING.JPG").getDrawable()).getBitmap());
	}
}
