/*
 * File-system helpers that choose storage directories, build paths under them, copy files and read
 * text. The directory getters prefer external storage when it is mounted and fall back to the
 * app's internal directories through App.instance. copyFile checks and prepares the destination
 * before copyStreams moves the bytes, and readTextFromPath is an empty-path guard around readText.
 */
package app.util2

import android.os.Environment
import android.text.TextUtils
import com.galrilor.airindex.App
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException

object FileUtils {
    /**
     * Returns silently on an empty path, a missing source, a parent directory that can't be
     * created, or an existing destination that can't be deleted. Only errors during the byte copy
     * propagate as IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyFile(src: String?, dst: String?) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) return
        val source = File(src)
        if (!source.exists()) return
        val destination = File(dst)
        val parentFile = destination.parentFile
        if (!parentFile.exists() && !parentFile.mkdirs()) return
        if (destination.exists() && !destination.delete()) return
        destination.createNewFile()
        copyStreams(source, destination)
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. Both streams are closed in finally whether
     * or not the copy succeeds.
     */
    @Throws(IOException::class)
    fun copyStreams(src: File?, dst: File?) {
        var srcStream: BufferedInputStream? = null
        var dstStream: BufferedOutputStream? = null

        try {
            srcStream = BufferedInputStream(FileInputStream(src))
            dstStream = BufferedOutputStream(FileOutputStream(dst))
            val buffer = ByteArray(8192)
            var read = -1
            while (srcStream.read(buffer).also { read = it } != -1) {
                dstStream.write(buffer, 0, read)
            }
            dstStream.flush()
        } catch (e: Exception) {
            // Copy errors are printed and rethrown to the caller.
            e.printStackTrace()
            throw e
        } finally {
            srcStream?.close()
            dstStream?.close()
        }
    }

    /**
     * Null when external storage is not mounted, so callers must supply their own fallback.
     */
    @JvmStatic
    fun getExternalFilesDir2(): File? {
        return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            App.instance.getExternalFilesDir(null)
        } else null
    }

    /**
     * Uses the external cache when storage is mounted and it exists, otherwise the internal cache.
     */
    @JvmStatic
    fun getCacheDirectory(): File? {
        return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            App.instance.externalCacheDir ?: App.instance.cacheDir
        } else {
            App.instance.cacheDir
        }
    }

    /**
     * Puts the sanitized name inside a PMP folder under external files, or under internal files
     * when external storage is unavailable. The folder is created with a single-level mkdir, and
     * the result is null if that fails.
     */
    @JvmStatic
    fun getPmpFile(fileName: String?): File? {
        val dir = getExternalFilesDir2() ?: App.instance.filesDir ?: return null
        val rootDir = File(dir, "PMP")
        if (rootDir.exists() || rootDir.mkdir()) {
            val name = ViewUtils.sanitizeName(fileName)
            return File(rootDir, name)
        }
        return null
    }

    /**
     * Requires a non-null cache directory, because the !! throws otherwise. The sanitized name is
     * joined to it with a slash.
     */
    @JvmStatic
    fun getCachePath(fileName: String?): String {
        val dir = getCacheDirectory()
        val name = ViewUtils.sanitizeName(fileName)
        return String.format("%s/%s", dir!!.absolutePath, name)
    }

    @JvmStatic
    fun readTextFromPath(path: String?): String? {
        if (TextUtils.isEmpty(path)) {
            return null
        }
        return readText(File(path))
    }

    /**
     * Loads the whole file into one string. Returns null for a missing file or a read error, and
     * errors while closing are only printed.
     */
    fun readText(f: File): String? {
        if (!f.exists()) return null
        var fileReader: FileReader? = null
        var reader: BufferedReader? = null
        return try {
            fileReader = FileReader(f)
            reader = BufferedReader(fileReader)
            reader.readText()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            try {
                reader?.close()
                fileReader?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
