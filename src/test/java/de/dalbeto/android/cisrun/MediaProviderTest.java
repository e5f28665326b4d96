package de.dalbeto.android.cisrun;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void servesDataFilesAndReshapedImagesOnly() throws Exception {
		File data = Device.prepare();
		FileUtils.writeStringToFile(new File(data, "INCLUDE/page.txt"), "hello", StandardCharsets.UTF_8);
		try (FileOutputStream out = new FileOutputStream(new File(data, "pic.jpg"))) {
			Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		File outside = new File(data.getParentFile(), "secret.txt");
		FileUtils.writeStringToFile(outside, "secret", StandardCharsets.UTF_8);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String base = CISMediaProvider.getURI(RuntimeEnvironment.getApplication());

		try (InputStream in = resolver.openInputStream(Uri.parse(base + "/page.txt"))) {
			assertEquals("hello", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
		try (InputStream in = resolver.openInputStream(Uri.parse(base + "/../secret.txt"))) {
			assertNull(in);
		} catch (FileNotFoundException expected) {
		}
		Bitmap image = reshaped(resolver, base + "/_/0,0,40,30/3/00FF00/-/pic.jpg");
		assertEquals(40, image.getWidth());
		assertEquals(30, image.getHeight());
		image = reshaped(resolver, base + "/_/0,0,40,30/1/00FF00/0,0,20,10/pic.jpg");
		assertEquals(20, image.getWidth());
		assertEquals(10, image.getHeight());
		try {
			resolver.delete(Uri.parse(base + "/pic.jpg"), null, null);
			fail("delete accepted");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
