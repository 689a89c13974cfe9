/*
 * Keeps an in-memory index of ad entries and media asset entries in two concurrent maps, mirrors
 * each map into its own journal file, and keeps asset files in a disk cache. initialize must run
 * first: it loads both journals, replaces the maps and then cleans up assets. After that, every
 * change to a map is followed by a full rewrite of the matching journal. Asset entries are keyed
 * by a hash of their URL, and ad entries by ad id. Work on disk and journals runs on IO under
 * supervisorJob, so cancelDownloads(null) can cancel all of it at once.
 */
package app.preload

import ad.model.AdCacheEntity
import ad.model.AssetCacheEntity
import android.content.Context
import app.analytics.AdEventListener
import app.network.NetworkController
import app.utils.ByteFormatFunction
import app.utils.CacheJournalStore
import app.utils.CacheJournalStorage
import app.utils.CacheScope
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.ErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * CacheController is responsible for storing and retrieving Ad and Asset data from an internal storage journal.
 */
internal class CacheController(
    private val clientErrorController: AdEventListener,
    private val appContext: Context,

    networkController: NetworkController,
    private val diskLruCacheHelper: DiskCacheStore = DiskLruCacheHelperImpl(appContext),
    private val adCacheSerializer: CacheJournalStore = CacheJournalStorage(
        "hyprmx_cache_journal_internal_vast",
        clientErrorController
    ),
    private val assetCacheSerializer: CacheJournalStore = CacheJournalStorage(
        "hyprmx_cache_journal_internal_asset",
        clientErrorController
    ),
    scope: CoroutineScope,
    private val assert: ThreadAssert,
    private val supervisorJob: Job = SupervisorJob()
) : AdDataSource, CoroutineScope by (
    scope + scope.newCoroutineContext(supervisorJob + Dispatchers.IO)
) {

    /**
     * Key names used when writing the ad notification JSON in commitAd and the per-asset journal
     * objects in writeAssetsToDisk; renaming one changes the JSON written.
     */
    companion object {
        private const val KEY_LENGTH = "Length"
        private const val KEY_URL = "url"
        private const val KEY_IDENTIFIER = "identifier"
        private const val KEY_ASSET_URL = "mediaAssetURL"
        private const val KEY_LAST_PARSE_DATE = "last_parse_date"
        private const val KEY_TAG_PARSE_FAILURES = "tag_parse_failures"
        private const val KEY_TAG_DOWNLOAD_FAILURES = "tag_download_failures"
        private const val KEY_ASSET_CACHING_FAILURES = "media_download_failures"
        private const val KEY_LAST_CACHE_DATE = "LastCacheDate"
        private const val KEY_PRELOADED_OFFERS = "PreloadedOffers"
        private const val KEY_VAST_JSON_STRING = "vastJSONString"
        private const val KEY_CACHE_COMPLETE = "CacheComplete"

        /**
         * Gives the key for assetCacheMap and the disk cache: the MD5 digest of the URL's bytes,
         * with each byte formatted by ByteFormatFunction and joined with no separator. Several
         * methods below repeat this computation inline, so all copies must stay identical or
         * lookups will miss.
         */
        fun hashUrl(url: String) =
            MessageDigest
                .getInstance("MD5")
                .digest(url.toByteArray())
                .joinToString("", transform = ByteFormatFunction)
    }

    /**
     * Only one listener is held; setListener replaces any earlier one.
     */
    private var listener: AdStateListener? = null

    /**
     * Serializes startVideoCacheJob so that finding or creating an asset entry and adding an offer
     * to it happen as one step.
     */
    private val mutex = Mutex()
    /**
     * Looked up by ad id in cancelDownloads to cancel a single job.
     */
    private val downloadJobs = ConcurrentHashMap<String, Job>()
    /**
     * Ad entries keyed by ad id; adCache exposes a read-only view of this map.
     */
    private val internalAdCacheMap = ConcurrentHashMap<String, AdCacheEntity>()
    private val assetCacheMap = ConcurrentHashMap<String, AssetCacheEntity>()

    private val downloader = CacheScope(
        appContext,
        clientErrorController,
        networkController,
        diskLruCacheHelper,
        scope
    )

    /**
     * An id with no cached entry gets a new entity that is not stored; it only enters the map
     * through commitAd.
     */
    override fun getAd(adId: String): AdCacheEntity = internalAdCacheMap[adId] ?: AdCacheEntity(adId, this)

    /**
     * A null id cancels every child of supervisorJob, which covers the work started on this
     * controller's context; a non-null id cancels only the job stored for that id and does nothing
     * if there is none.
     */
    override suspend fun cancelDownloads(adId: String?) {
        if (adId == null) {
            HyprMXLog.d("cancelDownloads()")
            HyprMXLog.d("Jobs being cancelled:")
            supervisorJob.children.forEach {
                HyprMXLog.d(it.toString())
            }
            supervisorJob.cancelChildren()
        } else {
            downloadJobs[adId]?.cancel()
        }
    }

    /**
     * Returns the first asset whose preloadedOffers contains the id, or null. ConcurrentHashMap
     * has no defined iteration order, so if several assets list the same id, which one is returned
     * is not fixed.
     */
    override fun findAssetForAd(adId: String): AssetCacheEntity? {
        assetCacheMap.forEach {
            if (it.value.preloadedOffers.contains(adId)) {
                return it.value
            }
        }
        return null
    }

    /**
     * Maps each ad id to whether its asset is complete. An ad with no mediaAssetUrl maps to false
     * without a lookup. Reading adCache asserts the main thread, so the caller must be on it.
     */
    override suspend fun getAdCacheState(): Map<String, Boolean> {
        return adCache.mapValues {
            val mediaAssetUrl = it.value.mediaAssetUrl ?: return@mapValues false
            getAsset(mediaAssetUrl).assetComplete
        }
    }

    /**
     * Any exception from the disk cache is turned into null, so null means either not cached or a
     * failed lookup. The context given by the caller, not appContext, is passed to the disk
     * helper.
     */
    override suspend fun retrieveAssetFilePath(assetUrl: String, context: Context): String? {
        return withContext(this@CacheController.coroutineContext) {
            val assetKeyHash = MessageDigest
                .getInstance("MD5")
                .digest(assetUrl.toByteArray())
                .joinToString("", transform = ByteFormatFunction)

            try {
                if (diskLruCacheHelper.containsKeyDiskCache(assetKeyHash)) {
                    diskLruCacheHelper.getFilePathDiskCache(assetKeyHash, context)
                } else {
                    null
                }
            } catch (e: Exception) {
                return@withContext null
            }
        }
    }

    override suspend fun removeAssetFromDisk(assetUrl: String) {
        withContext(this@CacheController.coroutineContext) {
            val assetKeyHash = MessageDigest
                .getInstance("MD5")
                .digest(assetUrl.toByteArray())
                .joinToString("", transform = ByteFormatFunction)

            withContext(this@CacheController.coroutineContext) {
                removeAssetFromDiskByAssetKey(assetKeyHash)
            }
        }
        return
    }

    /**
     * Must be called on the main thread. The entity is stored and the whole ad journal rewritten
     * before listeners are notified. putOpt leaves out the asset URL key when mediaAssetUrl is
     * null, so listeners must handle a missing key.
     */
    override suspend fun commitAd(adId: String, entity: AdCacheEntity) {
        assert.runningOnMainThread()
        internalAdCacheMap[adId] = entity
        writeAdsToDisk()
        val jsonObject = JSONObject().apply {
            put(KEY_URL, entity.url)
            put(KEY_IDENTIFIER, entity.identifier)
            put(KEY_LAST_PARSE_DATE, entity.lastParseDate)
            put(KEY_TAG_PARSE_FAILURES, entity.tagParseFailures)
            put(KEY_TAG_DOWNLOAD_FAILURES, entity.tagDownloadFailures)
            put(KEY_VAST_JSON_STRING, entity.vastJsonData)
            putOpt(KEY_ASSET_URL, entity.mediaAssetUrl)
        }
        val validJsonString = jsonObject.toString()
        withContext(Dispatchers.Main) { notifyAdStateChange(validJsonString) }
    }

    /**
     * Only an existing entry is changed; for an unknown URL nothing is marked and the journal is
     * not rewritten.
     */
    override suspend fun setAssetIncomplete(assetUrl: String) {
        val hash = MessageDigest
            .getInstance("MD5")
            .digest(assetUrl.toByteArray())
            .joinToString("", transform = ByteFormatFunction)
        assetCacheMap[hash]?.apply {
            assetComplete = false
            writeAssetsToDisk()
        }
    }

    /**
     * Deletes the file first, then drops the entry and rewrites the asset journal, so the journal
     * never lists an asset that was kept in memory after its file was deleted.
     */
    suspend fun removeAssetFromDiskAndCache(assetCacheEntity: AssetCacheEntity) {
        withContext(this@CacheController.coroutineContext) {
            removeAssetFromDisk(assetCacheEntity.assetUrl)

            val hash = MessageDigest
                .getInstance("MD5")
                .digest(assetCacheEntity.assetUrl.toByteArray())
                .joinToString("", transform = ByteFormatFunction)

            assetCacheMap.remove(hash)
            writeAssetsToDisk()
        }
    }

    /**
     * Rewrites the whole ad journal from the current map on each call. Each value is stored as the
     * string from toJsonString, not as a nested object.
     */
    suspend fun writeAdsToDisk() {
        withContext(this@CacheController.coroutineContext) {
            val cacheJournalJsonString = JSONObject().apply {
                internalAdCacheMap.forEach {
                    put(it.key, it.value.toJsonString())
                }
            }

            // Placed after the switch to the controller's IO context, which is where this check is
            // expected to pass.
            assert.runningOnBackgroundThread()
            val success = adCacheSerializer.writeCacheJournalToStorage(
                contextWeakRef = appContext,
                cacheData = cacheJournalJsonString.toString()
            )

            if (success) {
                HyprMXLog.d("Cache Journal saved to file")
            } else {
                HyprMXLog.e("There was an error saving the Ad cache journal")
                // The failure is reported to the event listener as well as logged, but the
                // in-memory map stays as it is.
                clientErrorController.reportError(
                    ErrorType.HYPRErrorTypeCacheJournal,
                    "There was an error saving the Ad cache journal",
                    4
                )
            }
        }
    }

    /**
     * Rewrites the whole asset journal on each call. Each entry becomes a nested object under its
     * URL hash, and the output is indented by two spaces. JSONObject.wrap turns preloadedOffers
     * into a JSON value.
     */
    suspend fun writeAssetsToDisk() {
        withContext(this@CacheController.coroutineContext) {
            val cacheJournalJsonString = JSONObject().apply {
                assetCacheMap.forEach {
                    val jsonString = JSONObject().apply {
                        put(KEY_LENGTH, it.value.assetSize)
                        put(KEY_ASSET_CACHING_FAILURES, it.value.assetCachingFailures)
                        put(KEY_LAST_CACHE_DATE, it.value.lastCacheDate)
                        put(KEY_CACHE_COMPLETE, it.value.assetComplete)
                        put(KEY_ASSET_URL, it.value.assetUrl)
                        put(KEY_PRELOADED_OFFERS, JSONObject.wrap(it.value.preloadedOffers))
                    }

                    put(it.key, jsonString)
                }
            }

            HyprMXLog.d(
                """
        |writing the following to asset cache
        |${cacheJournalJsonString.toString(2)}
      """.trimMargin()
            )

            val success = assetCacheSerializer.writeCacheJournalToStorage(
                contextWeakRef = appContext,
                cacheData = cacheJournalJsonString.toString(2)
            )

            if (success) {
                HyprMXLog.d("Cache Journal saved to file")
            } else {
                HyprMXLog.e("There was an error saving the Asset cache journal")
                clientErrorController.reportError(
                    ErrorType.HYPRErrorTypeCacheJournal,
                    "There was an error saving the Asset cache journal",
                    4
                )
            }
        }
    }

    /**
     * Loads the disk cache and the cache journal files into memory.
     */
    override suspend fun initialize() {
        // The disk cache is initialized before the journals are read, and both loads run on the
        // controller's IO context.
        diskLruCacheHelper.initialize()
        val cachedAdJsonMap: MutableMap<String, AdCacheEntity> = withContext(this@CacheController.coroutineContext) {
            loadAdCacheMap(this@CacheController)
        }
        val cachedAssetJsonMap: MutableMap<String, AssetCacheEntity> = withContext(this@CacheController.coroutineContext) {
            loadAssetCacheMap(this@CacheController)
        }

        // After the loads, execution is back on the caller's dispatcher, so initialize must be
        // called from the main thread.
        assert.runningOnMainThread()
        HyprMXLog.d("setCacheStateToMemory")
        // Clearing before putAll makes the loaded journals replace the maps entirely instead of
        // merging with older entries.
        internalAdCacheMap.apply {
            clear()
            putAll(cachedAdJsonMap)
        }
        assetCacheMap.apply {
            clear()
            putAll(cachedAssetJsonMap)
        }

        // Cleanup runs only after both maps hold the loaded state, so it sees the current set of
        // assets and ads.
        withContext(Dispatchers.IO) {
            cleanupUnreferencedAssets(this@CacheController)
        }
    }

    /**
     * Clears the currently loaded asset and ad cache (in memory) and writes changes to journal.
     * Then, clears the disk cache and deletes the cache journals.
     */
    override suspend fun clearCache(): Boolean {
        return withContext(Dispatchers.IO) {
            HyprMXLog.d("clearCache")
            // Downloads are cancelled first so that no running job can write entries back after
            // the maps are cleared.
            cancelDownloads(null)

            // clear in memory cache and write the change to the journals
            internalAdCacheMap.clear()
            assetCacheMap.clear()
            writeAdsToDisk()
            writeAssetsToDisk()

            // clear disk cache
            return@withContext diskLruCacheHelper.clearAllCache().also { wasCacheCleared ->
                if (!adCacheSerializer.deleteCacheJournal(appContext)) {
                    HyprMXLog.e("Error deleting file in internal storage")
                }

                if (!assetCacheSerializer.deleteCacheJournal(appContext)) {
                    HyprMXLog.e("Error deleting file in internal storage")
                }
            }
        }
    }

    override fun close() {
        diskLruCacheHelper.close()
    }

    /**
     * The unmodifiable wrapper is a live view of the concurrent map, not a copy, so later changes
     * show through it.
     */
    override val adCache: Map<String, AdCacheEntity> get() {
        assert.runningOnMainThread()
        return Collections.unmodifiableMap(internalAdCacheMap as Map<String, AdCacheEntity>)
    }

    /**
     * For an unknown URL it returns a new entity that is not stored in the map.
     */
    override suspend fun getAsset(url: String) = assetCacheMap[hashUrl(url)] ?: AssetCacheEntity(url)

    override suspend fun startVideoCacheJob(videoUrl: String, identifier: String) {
        coroutineScope {
            mutex.withLock {
                withContext(Dispatchers.IO) {
                    val assetKeyHash = MessageDigest
                        .getInstance("MD5")
                        .digest(videoUrl.toByteArray())
                        .joinToString("", transform = ByteFormatFunction)

                    // putIfAbsent keeps the entry that another caller may have inserted first. For
                    // example, two calls with the same URL and identifiers A and B end with one
                    // entry whose preloadedOffers holds both A and B.
                    val asset = assetCacheMap[assetKeyHash] ?: AssetCacheEntity(videoUrl).let {
                        assetCacheMap.putIfAbsent(assetKeyHash, it) ?: it
                    }

                    asset.preloadedOffers.add(identifier)

                    withContext(this@CacheController.coroutineContext) {
                        writeAssetCacheEntry(asset, this@CacheController)
                    }
                }
            }
        }
    }

    /**
     * Replaces any existing entry for the URL's hash and rewrites the whole asset journal.
     */
    override suspend fun commitAsset(videoUrl: String, asset: AssetCacheEntity) {
        withContext(Dispatchers.IO) {
            val assetKeyHash = MessageDigest
                .getInstance("MD5")
                .digest(videoUrl.toByteArray())
                .joinToString("", transform = ByteFormatFunction)

            assetCacheMap[assetKeyHash] = asset
            writeAssetsToDisk()
        }
    }

    /**
     * An unknown id leaves the map unchanged, but both journals are still rewritten. The asset
     * journal is written first, after removeAdFromAsset has run for the id.
     */
    override suspend fun removeAd(identifier: String) {
        withContext(Dispatchers.IO) {
            HyprMXLog.d("remove ad with id $identifier")
            val ad = internalAdCacheMap[identifier]
            internalAdCacheMap.remove(identifier)

            withContext(this@CacheController.coroutineContext) {
                removeAdFromAsset(identifier)
            }
            writeAssetsToDisk()
            writeAdsToDisk()
        }
    }

    override fun setListener(listener: AdStateListener) {
        this.listener = listener
    }
}
