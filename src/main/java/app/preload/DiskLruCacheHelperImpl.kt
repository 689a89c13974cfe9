/*
 * Wraps a DiskLruCache kept in the app's files directory so callers can write a stream under a
 * key, check, measure or remove an entry, clear everything and get an entry's file path.
 * initialize opens the cache and must run first; until then, or once the cache is closed, the
 * operations return false or 0. Entry operations share one coroutine Mutex and switch to
 * Dispatchers.IO, so they run one at a time. Each entry holds a single value at index 0, and
 * clearAllCache empties the folder and reopens the cache through initialize.
 */
package app.preload

import android.content.Context
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import utils.DiskLruCache
import utils.Util
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

internal class DiskLruCacheHelperImpl(private val context: Context) : DiskLruCacheHelper {

    /**
     * Null until initialize succeeds, and set back to null when opening throws IOException; every
     * operation checks it through isInitialized.
     */
    var diskCache: DiskLruCache? = null
        private set

    /**
     * Locks on the cache object itself, the same monitor isInitialized and clearAllCache use;
     * reports 0 when no cache is open.
     */
    override val size: Long
        get() = diskCache?.run { synchronized(this) { this.size() } } ?: 0

    /**
     * Serialises the entry operations. Kotlin's Mutex is not reentrant, so initialize and
     * isInitialized, which run while it is held, must never take it.
     */
    private val mutex = Mutex()

    @Synchronized
    override suspend fun putToDiskCache(key: String, stream: InputStream): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // An unusable cache still closes the caller's stream, because stream.use below is
                // never reached.
                if (!isInitialized()) {
                    stream.close()
                    return@withContext false
                }
                stream.use { inputStream ->
                    var editor: DiskLruCache.Editor? = null
                    var isCopied = false
                    try {
                        // With no editor this returns false; the finally block then sees a null
                        // editor, so neither commit nor abort runs.
                        editor = diskCache?.edit(key) ?: return@withContext false
                        val isSuccessful = BufferedOutputStream(editor.newOutputStream(0)).use { bufferedOutputStream ->
                            val shouldCancel = {
                                !isActive
                            }
                            // Copies in 8 KiB chunks: a 20,000-byte stream reads 8192, 8192 and
                            // 3616 bytes, then -1 ends the loop.
                            val buffer = ByteArray(8 * 1024)
                            while (true) {
                                val count = inputStream.read(buffer)

                                if (count >= 0) {
                                    // Cancellation is checked after each successful read, so the
                                    // chunk just read is dropped and the loop stops.
                                    if (shouldCancel()) {
                                        break
                                    }
                                    bufferedOutputStream.write(buffer, 0, count)
                                } else {
                                    break
                                }
                            }
                            // The copy reports whether the coroutine is still active, so a
                            // cancelled copy yields false and finally aborts the editor.
                            isActive
                        }
                        // Set only after use has closed the output stream, so a failure while
                        // writing or closing leaves it false and the edit is aborted.
                        isCopied = isSuccessful
                        isSuccessful
                    } catch (ex: Exception) {
                        HyprMXLog.e("Unable to finish writing to DiskLruCache with exception: " + ex.message)
                        false
                    } finally {
                        // The edit is committed only after a complete copy and aborted otherwise; a failed commit aborts it
                        try {
                            if (isCopied) editor?.commit() else editor?.abort()

                            // hasErrors is checked after both commit and abort, turning a reported
                            // write error into false even when the copy finished.
                            if (editor?.hasErrors() == true) {
                                HyprMXLog.e("There was an error during writing to the disk. key: $key")
                                // Returning from finally replaces whatever value the try or catch
                                // produced.
                                return@withContext false
                            }
                        } catch (ex: Exception) {
                            HyprMXLog.e("Unable to put to DiskLruCache with exception: " + ex.message)
                            if (editor != null) {
                                try {
                                    // A commit or abort that throws is followed by one more abort,
                                    // whose IOException is ignored so the call can still return
                                    // false.
                                    editor.abort()
                                } catch (ignore: IOException) {
                                }
                            }
                            return@withContext false
                        }
                    }
                }
            }
        }

    @Synchronized
    override suspend fun removeFromDiskCache(key: String): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                if (!isInitialized()) {
                    return@withContext false
                }
                var result = false
                try {
                    // A missing key gives false; an IOException is logged and also gives false.
                    result = diskCache?.remove(key) ?: false
                } catch (e: IOException) {
                    HyprMXLog.e("Exception removing $key from disk cache", e)
                }
                result
            }
        }

    @Synchronized
    override suspend fun getLength(key: String): Long =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                if (!isInitialized()) {
                    return@withContext 0L
                }
                var length = 0L
                var snapshot: DiskLruCache.Snapshot? = null
                try {
                    snapshot = diskCache?.get(key)
                } catch (e: Exception) {
                    HyprMXLog.e("Failed to get key, $key, from DiskLruCache", e)
                }
                // A null snapshot, from a missing key or a thrown exception, leaves the length at
                // 0; use closes the snapshot after reading value 0.
                snapshot?.use { length = it.getLength(0) }
                length
            }
        }

    @Synchronized
    override suspend fun initialize() {
        withContext(Dispatchers.IO) {
            // The folder is filesDir/hyprmx_cache, the same path getFilePathDiskCache builds.
            val cacheFolder = File(
                context.filesDir.path +
                        File.separator +
                        DISK_CACHE_NAME
            )
            try {
                // Initialize DiskLruCache
                diskCache = DiskLruCache.open(
                    cacheFolder,
                    DISK_CACHE_VERSION,
                    DISK_CACHE_VALUE_COUNT,
                    DISK_CACHE_STORAGE_LIMIT
                )
            } catch (e: IOException) {
                HyprMXLog.e("Unable to create DiskLruCache", e)
                diskCache = null
            }
            if (diskCache != null) {
                HyprMXLog.d("DiskLRUCache created successfully")
            }
        }
    }

    @Synchronized
    suspend fun isInitialized() = withContext(Dispatchers.IO) {
        val diskCache = this@DiskLruCacheHelperImpl.diskCache
        // No cache counts as closed, so a null or a closed cache both make this false.
        val isCacheClosed = diskCache?.let {
            synchronized(it) {
                it.isClosed
            }
        } ?: true
        !isCacheClosed
    }

    @Synchronized
    override suspend fun clearAllCache(): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // An unusable cache is reopened, but the call still reports false.
                if (!isInitialized()) {
                    initialize()
                    return@withContext false
                }
                try {
                    diskCache?.run {
                        synchronized(this) {
                            // Rebuild and flush the journal before the cache is closed
                            processJournal()
                            rebuildJournal()
                            this.journalWriter.flush()
                        }
                    }
                    // Closing first releases the journal and entry files; the folder is then
                    // emptied and initialize opens a fresh cache in it.
                    diskCache?.run {
                        close()
                        Util.deleteContents(directory)
                    }
                    diskCache?.run {
                        close()
                    }
                    HyprMXLog.d("DiskLRUCache cleared")
                    initialize()
                    true
                } catch (e: IOException) {
                    HyprMXLog.e("Exception clearing DiskLruCache", e)
                    // Reopens the cache even after a failure so later calls can still use it.
                    initialize()
                    false
                }
            }
        }

    override suspend fun getFilePathDiskCache(key: String, context: Context): String? =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                "${File(
                    context.filesDir.path + File.separator + DISK_CACHE_NAME
                )}${File.separator}$key.0"
            }
        }

    @Synchronized
    override suspend fun containsKeyDiskCache(key: String): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                if (!isInitialized()) return@withContext false
                var snapshot: DiskLruCache.Snapshot? = null
                try {
                    snapshot = diskCache?.get(key)
                } catch (exception: Exception) {
                    HyprMXLog.e("Failed to get from DiskLruCache: " + exception.message)
                    return@withContext false
                }
                // The snapshot only proves the entry exists, so it is closed at once.
                snapshot?.close()
                snapshot != null
            }
        }

    @Throws(IOException::class)
    override fun close() {
        // Takes neither the mutex nor the cache's lock and leaves diskCache set, so later calls
        // depend on the cache's closed state.
        diskCache?.close()
    }

    companion object {
        private const val DISK_CACHE_NAME = "hyprmx_cache"
        private const val DISK_CACHE_VERSION = 1
        /**
         * One value per entry, which is why every read, write and path uses index 0.
         */
        private const val DISK_CACHE_VALUE_COUNT = 1
        private const val DISK_CACHE_STORAGE_LIMIT = 0L
    }
}
