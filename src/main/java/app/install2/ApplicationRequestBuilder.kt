package app.install2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import app.config.dsl.ServiceConnection
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.ApplicationRequestData
import com.welsavel.ignite.cl.aidl.internal.models.InstallByFileInfo
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.ParameterizedType
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import org.json.JSONObject
import app.config.dsl.JsonField

/**
 * Holds no fields, so one instance can serve any number of calls.
 */
class ApplicationRequestBuilder {

    /**
     * Wraps the application in ApplicationRequestData and returns the JSON text of that wrapper's
     * properties.
     */
    fun toJson(application: Application): String {
        val applicationRequestData = ApplicationRequestData(
            data = application
        )
        return JSONObject().also { jsonObject ->
            val dataClass = ApplicationRequestData::class
            dataClass.memberProperties.forEach { prop ->
                var value = prop.call(applicationRequestData)
                // The JSON key is the value of a JsonField annotation on the backing field, if
                // there is one, and otherwise the Kotlin property name.
                val key = prop.javaField?.annotations
                    ?.filterIsInstance<JsonField>()
                    ?.firstOrNull()
                    ?.value ?: prop.name
                val returnType = prop.returnType
                // Primitive and string values are stored as they are, other types go through the converter
                if (returnType != Boolean::class.createType() &&
                    returnType != Int::class.createType() &&
                    returnType != String::class.createType() &&
                    returnType != Double::class.createType() &&
                    returnType != Boolean::class.createType().withNullability(true) &&
                    returnType != String::class.createType().withNullability(true) &&
                    returnType != Int::class.createType().withNullability(true) &&
                    returnType != Double::class.createType().withNullability(true)
                ) {
                    // The test passes when the erased type is List or a supertype that List can be
                    // assigned to, such as Collection, and only such values take the list path
                    // below.
                    if (!prop.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        jsonObject.put(
                            key,
                            if (value == null) {
                                // A null object value is written as JSONObject.NULL so the key
                                // stays in the output, while a null primitive or string reaches
                                // put at the end, and org.json's put with null removes the key.
                                JSONObject.NULL
                            } else {
                                ServiceConnection.JsonConverter.toJson(
                                    value,
                                    prop.returnType.jvmErasure
                                )
                            }
                        )
                        // Converted values are already stored, so the generic put at the end of
                        // the loop is skipped.
                        return@forEach
                    }
                    val genericType = prop.javaGetter?.genericReturnType
                    // A list property without a parameterized getter type writes no key at all.
                    if (genericType !is ParameterizedType) {
                        return@forEach
                    }
                    // The cast expects the first type argument to be a plain class.
                    val elementClass = genericType.actualTypeArguments.first() as Class<*>
                    if (!elementClass.isAssignableFrom(String::class.java) &&
                        !elementClass.isAssignableFrom(Int::class.java)
                    ) {
                        // The element check only decides this cast, and the list is put as it is
                        // in every case.
                        value = value as List<*>
                    }
                }
                jsonObject.put(key, value)
            }
        }.toString()
    }

    /**
     * Returns null when the context is null for a file path, or when data matches none of the
     * three patterns.
     */
    fun createApplication(
        data: String,
        metadata: Bundle,
        context: Context?,
        requestDataTransferring: TransferMode = TransferMode.DEFAULT
    ): Application? {
        var application: Application? = null
        // Matches dotted names such as "com.example.app", where backtracking splits the segments
        // so that each repeat holds one dot, and it never matches a string of digits only.
        if (Regex("^(\\w+\\.\\w+)+$").matches(data)) {
            application = Application(
                packageName = data
            )
        }
        // matches needs the whole string, so "42" becomes applicationId 42, while "4a" does not
        // match. A run of digits beyond the Int range makes toInt throw NumberFormatException.
        if (Regex("\\d+").matches(data)) {
            application = Application(
                applicationId = data.toInt()
            )
        }
        // The pattern accepts only names that end in .apk or .apks, so file.extension below is
        // always one of the two.
        if (Regex("^file:///([\\w\\s]+.*/)*[\\w\\s]+.*\\.apk(s?)$").matches(data)) {
            val uri = Uri.parse(data)
            val file = File(requireNotNull(uri.path))
            if (context == null) return null
            // The authority is this app's package name plus a fixed suffix. FileProvider throws
            // IllegalArgumentException when the file is outside the paths configured for that
            // authority.
            val uriForFile = FileProvider.getUriForFile(
                context,
                context.packageName + ".welsavel.fileprovider",
                file
            )
            var packageName: String? = null
            when (file.extension) {
                "apks" -> {
                    var rootFolderForApks: File? = null
                    try {
                        // Entries are extracted into a new sibling folder named after the archive,
                        // for example "/x/app.apks" extracts to "/x/app" plus a unique number.
                        rootFolderForApks = Files.createTempDirectory(
                            file.parentFile?.toPath(), file.nameWithoutExtension
                        ).toFile()
                    } catch (e: Exception) {
                        // If the folder cannot be created, nothing is extracted and packageName
                        // stays null.
                        Log.i(
                            context.javaClass.simpleName,
                            "failed to create root folder for apks: $e"
                        )
                    }
                    // Extracts the archive entries and takes the package name of the first readable apk
                    rootFolderForApks?.let { apksFolder ->
                        try {
                            val zip = ZipFile(file)
                            // The trailing separator stops a sibling such as "/x/app12-other" from
                            // passing the prefix test below.
                            val apksFolderPath = apksFolder.canonicalPath + File.separator
                            // use closes the archive even when reading an entry fails.
                            zip.use { zipFile ->
                                val entryContentPairs = zip
                                    .entries()
                                    .iterator()
                                    .asSequence()
                                    .map { entry -> entry to File(apksFolder, entry.name) }
                                    .filter { (entry, _) -> !entry.isDirectory }
                                    .filter { (_, output) ->
                                        output.canonicalPath.startsWith(apksFolderPath)
                                    }
                                // Every entry is written to disk, but only apk entries are parsed.
                                // Other files leave packageName null, so they are deleted right
                                // away.
                                for ((entry, output) in entryContentPairs) {
                                    output.parentFile?.mkdirs()
                                    zipFile.getInputStream(entry)
                                        .use { input ->
                                            FileOutputStream(output).use { fos ->
                                                input.copyTo(fos)
                                            }
                                        }

                                    if (output.extension == "apk") {
                                        packageName = context.packageManager
                                            .getPackageArchiveInfo(
                                                output.path,
                                                0
                                            )?.packageName
                                    }

                                    if (packageName == null) {
                                        output.delete()
                                    } else {
                                        // The first apk that yields a package name ends the loop,
                                        // and the entries after it are not extracted.
                                        break
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.i(
                                context.javaClass.simpleName,
                                "Failed to unzip apks: $e"
                            )
                        } finally {
                            // Extracted files serve only to read the package name, so the folder
                            // is removed whether or not reading worked.
                            apksFolder.deleteRecursively()
                        }
                    }
                }

                "apk" -> packageName = context.packageManager
                    .getPackageArchiveInfo(file.path, 0)?.packageName

                else -> {
                    Log.i(
                        context.javaClass.simpleName,
                        "Unsupported extensions ${file.extension}"
                    )
                }
            }
            application = Application(
                uri = uriForFile.toString()
            )
            when (requestDataTransferring) {
                // Serializes InstallByFileInfo with the same reflection rules as toJson. The JSON
                // string is stored in the bundle under the content URI string as its key.
                TransferMode.DATA_CONTAINER -> {
                    val applicationInstallationInfoData = InstallByFileInfo(
                        initialFileUri = data,
                        packageName = packageName
                    )
                    val idKey = uriForFile.toString()
                    JSONObject().apply {
                        val dataClass = InstallByFileInfo::class
                        for (prop in dataClass.memberProperties) {
                            var value = prop.call(applicationInstallationInfoData)
                            val key = prop.javaField?.annotations
                                ?.filterIsInstance<JsonField>()
                                ?.firstOrNull()
                                ?.value ?: prop.name
                            val returnType = prop.returnType
                            if (returnType != Boolean::class.createType() &&
                                returnType != Int::class.createType() &&
                                returnType != String::class.createType() &&
                                returnType != Double::class.createType() &&
                                returnType != Boolean::class.createType().withNullability(true) &&
                                returnType != String::class.createType().withNullability(true) &&
                                returnType != Int::class.createType().withNullability(true) &&
                                returnType != Double::class.createType().withNullability(true)
                            ) {
                                if (!prop.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                                    put(
                                        key,
                                        if (value == null) {
                                            JSONObject.NULL
                                        } else {
                                            ServiceConnection.JsonConverter.toJson(
                                                value,
                                                prop.returnType.jvmErasure
                                            )
                                        }
                                    )
                                    continue
                                }
                                val genericType = prop.javaGetter?.genericReturnType
                                if (genericType !is ParameterizedType) {
                                    continue
                                }
                                val elementClass = genericType.actualTypeArguments.first() as Class<*>
                                if (!elementClass.isAssignableFrom(String::class.java) &&
                                    !elementClass.isAssignableFrom(Int::class.java)
                                ) {
                                    value = value as List<*>
                                }
                            }
                            put(key, value)
                        }
                    }.toString()
                        .let {
                            metadata.putString(idKey, it)
                        }
                }

                // Writes two flat entries. The package-name entry holds null when the package name
                // could not be read.
                TransferMode.DEFAULT -> {
                    metadata.run {
                        putString("initialFileUri", data)
                        putString("application_to_install_package_name", packageName)
                    }
                }
            }
            val remoteServiceIntent = Intent("com.welsavel.ignite.cl.IgniteRemoteService")
            val packageManager = context.packageManager
            // Flags 0 asks for matching services with no extra resolve filters.
            val remoteServices = packageManager.queryIntentServices(remoteServiceIntent, 0)
            // The first service that answers the action is taken. The result is null when none is
            // installed, and then no grant is made.
            val remotePackage = remoteServices
                .takeIf { it.isNotEmpty() }
                ?.first()
                ?.serviceInfo
                ?.packageName
            // Only read access is granted, and only to the package of the service chosen above.
            if (remotePackage != null) context.grantUriPermission(
                remotePackage,
                uriForFile,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        // When several patterns match, the later check's Application is the one returned.
        return application
    }


    /**
     * Chooses the bundle layout for file installs. DEFAULT writes flat keys, and DATA_CONTAINER
     * writes one JSON string keyed by the content URI.
     */
    enum class TransferMode {
        DEFAULT,
        DATA_CONTAINER
    }

}
