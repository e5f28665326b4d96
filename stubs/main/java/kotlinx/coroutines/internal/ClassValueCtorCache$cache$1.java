package kotlinx.coroutines.internal;

import java.lang.reflect.Constructor;

/**
 * Stand-in for an anonymous class inside kotlinx-coroutines that no compiler can name: a
 * ClassValue that caches a type's public no-argument constructor (null when it has none).
 */
public class ClassValueCtorCache$cache$1 extends ClassValue<Constructor<?>> {
	@Override
	protected Constructor<?> computeValue(Class<?> type) {
		try {
			return type.getConstructor();
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
