/*
 * Calls static helpers of StreamsKt$$ExternalSyntheticApiModelOutline0 that build java.nio.file
 * exceptions from null and non-null arguments and read a ClassValue cache.
 */
package kotlin.streams.jdk8;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class WrappersTest {
	@Test
	public void wrappersPassNullsAndReadTheCache() throws Exception {
		assertNull(StreamsKt$$ExternalSyntheticApiModelOutline0.createNoSuchFileException(null, null, null).getFile());
		// With a null other file, the message joins the file and the reason as "a: b".
		assertEquals("a: b", StreamsKt$$ExternalSyntheticApiModelOutline0.newFileSystemException("a", null, "b").getMessage());
		assertEquals("x", StreamsKt$$ExternalSyntheticApiModelOutline0.newNoSuchFileException("x").getFile());

		ClassValueCtorCache$cache$1 cache = new ClassValueCtorCache$cache$1();
		Object value = StreamsKt$$ExternalSyntheticApiModelOutline0.getCachedValue(cache, StringBuilder.class);
		// The cache yields StringBuilder's no-argument constructor, the same object that cache.get
		// returns.
		assertEquals(StringBuilder.class.getConstructor(), value);
		assertSame(cache.get(StringBuilder.class), value);
	}
}
