/*
 * Static forwarding helpers that read a class-keyed value from a cache and build file-system
 * exceptions; each call only delegates, with no shared state and no required call order.
 */
package kotlin.streams.jdk8

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    /**
     * The type is passed to cache.get as is, even when null.
     */
    @JvmStatic
    fun getCachedValue(cache: `ClassValueCtorCache$cache$1`, type: Class<*>?): Any? =
        cache.get(type)

    @JvmStatic
    fun newFileSystemException(
        path: String?,
        otherString: String?,
        reasonString: String?
    ): FileSystemException =
        FileSystemException(path, otherString, reasonString)

    @JvmStatic
    fun newNoSuchFileException(name: String?): NoSuchFileException =
        NoSuchFileException(name)

    /**
     * Unlike newNoSuchFileException, this also forwards the other-path and reason strings.
     */
    @JvmStatic
    fun createNoSuchFileException(
        path: String?,
        otherString: String?,
        reasonString: String?
    ): NoSuchFileException =
        NoSuchFileException(path, otherString, reasonString)

    @JvmStatic
    fun noOp() {}
}
