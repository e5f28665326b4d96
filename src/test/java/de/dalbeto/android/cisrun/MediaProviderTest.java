/*
 * Robolectric tests, with native graphics, of the content provider CISMediaProvider under the base
 * URI from CISMediaProvider.getURI. Plain paths serve files from the data folder that
 * Device.prepare returns. Paths under /_/ serve a reshaped image, and the segments after /_/ give
 * the canvas as x,y,width,height, a mode number, a background colour as hex RGB, an extended area
 * or -, and the file name. reshaped opens such a URI and decodes the stream into a Bitmap.
 */
package de.dalbeto.android.cisrun;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaProviderTest {
	/** Robolectric's pipe is a file: the conversion thread is given time to write it. */
	private static Bitmap reshaped(ContentResolver resolver, String uri) throws Exception {
		try (InputStream in = resolver.openInputStream(Uri.parse(uri))) {
			Thread.sleep(1000);
			// decodeStream gives null if the stream holds no image yet, so a slow writer shows up
			// as a NullPointerException in the caller.
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void servesDataFilesAndReshapedImagesOnly() throws Exception {
		File data = Device.prepare();
		// The file lies under INCLUDE yet is requested at the base, so the provider must also look
		// in that folder.
		FileUtils.writeStringToFile(new File(data, "INCLUDE/page.txt"), "hello", StandardCharsets.UTF_8);
		try (FileOutputStream out = new FileOutputStream(new File(data, "pic.jpg"))) {
			Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// secret.txt sits beside the data folder, so only a .. segment can reach it.
		File outside = new File(data.getParentFile(), "secret.txt");
		FileUtils.writeStringToFile(outside, "secret", StandardCharsets.UTF_8);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String base = CISMediaProvider.getURI(RuntimeEnvironment.getApplication());

		try (InputStream in = resolver.openInputStream(Uri.parse(base + "/page.txt"))) {
			assertEquals("hello", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
		// A refusal may come as a null stream or as a FileNotFoundException; the test accepts
		// both.
		try (InputStream in = resolver.openInputStream(Uri.parse(base + "/../secret.txt"))) {
			assertNull(in);
		} catch (FileNotFoundException expected) {
		}
		// With no extended area (-), the output has the canvas size, 40x30.
		Bitmap image = reshaped(resolver, base + "/_/0,0,40,30/3/00FF00/-/pic.jpg");
		assertEquals(40, image.getWidth());
		assertEquals(30, image.getHeight());
		// With the extended area 0,0,20,10, the output takes that area's size, 20x10, instead of
		// the canvas size.
		image = reshaped(resolver, base + "/_/0,0,40,30/1/00FF00/0,0,20,10/pic.jpg");
		assertEquals(20, image.getWidth());
		assertEquals(10, image.getHeight());
		try {
			// The provider takes no deletes and throws UnsupportedOperationException.
			resolver.delete(Uri.parse(base + "/pic.jpg"), null, null);
			fail("delete accepted");
		} catch (UnsupportedOperationException expected) {
		}
	}

	/** A 100x50 red image on a 40x30 canvas at 0,10; the background is green. */
	@Test
	public void reshapedImageFillsCanvasFromItsOriginOnBackground() throws Exception {
		File data = Device.prepare();
		Bitmap red = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(data, "red.png"))) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String base = CISMediaProvider.getURI(RuntimeEnvironment.getApplication()) + "/_/0,10,40,30/";

		// centred and clipped: the image covers the whole canvas
		assertEquals(Color.RED, reshaped(resolver, base + "1/00FF00/-/red.png").getPixel(20, 2));
		// fitted: 40x20 in the middle, background above and below
		Bitmap fitted = reshaped(resolver, base + "3/00FF00/-/red.png");
		// Worked numbers: the 100x50 image scaled to the canvas width of 40 becomes 40x20, centred
		// in 30 rows, so rows 0 to 4 and 25 to 29 stay green and rows 5 to 24 are red.
		assertEquals(Color.GREEN, fitted.getPixel(20, 2));
		assertEquals(Color.RED, fitted.getPixel(20, 15));
		assertEquals(Color.GREEN, fitted.getPixel(20, 27));
		// tiled: no unfilled strip
		assertEquals(Color.RED, reshaped(resolver, base + "4/00FF00/-/red.png").getPixel(20, 2));
		// the extended area at 0,0 starts 10 rows above the canvas
		Bitmap extended = reshaped(resolver, base + "1/00FF00/0,0,40,30/red.png");
		// The canvas starts at y 10 inside the extended area, so rows 0 to 9 show background, and
		// row 15 is canvas row 5, which the centred image covers.
		assertEquals(Color.GREEN, extended.getPixel(20, 2));
		assertEquals(Color.RED, extended.getPixel(20, 15));
	}
}
