/*
 * Bitmap helpers for decoding, rendering, rotating and saving images. Views become bitmaps through
 * renderViewToBitmap, which captureView and getShareBanner both call with different sizes. Saving
 * goes from saveBitmapToCache, which finds the cache directory through FileUtils, to
 * compressToFile, which writes the JPEG.
 */
package app.util2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import app.db.Preferences
import com.galrilor.airindex.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object BitmapUtils {
    /**
     * Reads only the image bounds, then picks an even inSampleSize from the shorter side. For
     * example, with a 700 px shorter side and a request of 300, 700/300 + 0.2 ≈ 2.53 rounds to 3,
     * and odd becomes 4. With 500, 1.87 rounds to 2. When the shorter side is not larger than the
     * request, the sample size stays 1, and so does an undecodable file, whose bounds come back as
     * -1.
     */
    @JvmStatic
    fun calculateSampleOptions(
        filePath: String?,
        requestWidth: Float
    ): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)

        val minSize = Math.min(options.outWidth, options.outHeight)
        options.inSampleSize = 1
        if (minSize > requestWidth) {
            val scaleSize = Math.round(minSize / requestWidth + 0.2f)
            options.inSampleSize = if (scaleSize % 2 == 0) scaleSize else scaleSize + 1
        }
        options.inInputShareable = true
        options.inPurgeable = true
        // Resets the bounds-only flag so the returned options decode pixels when the caller reuses
        // them.
        options.inJustDecodeBounds = false
        return options
    }

    /**
     * Returns the saved file's absolute path, or null when there is no cache directory, the bitmap
     * is null, or writing fails. An existing file with the same name is replaced with a quality-80
     * JPEG.
     */
    @JvmStatic
    fun saveBitmapToCache(bm: Bitmap?, name: String?): String? {
        val cacheDirectory = FileUtils.getCacheDirectory() ?: return null
        if (bm == null) return null
        val destFile = File(cacheDirectory, name)
        return if (compressToFile(bm, Bitmap.CompressFormat.JPEG, 80, destFile)) {
            destFile.absolutePath
        } else null
    }

    /**
     * A width or height of zero or less is measured UNSPECIFIED, so the view picks its own size.
     * Layout then uses the measured size only when the requested value is exactly 0.
     */
    @JvmStatic
    fun renderViewToBitmap(v: View, bitmapWidth: Int, bitmapHeight: Int): Bitmap {
        val heightSpec =
            if (0 >= bitmapHeight) View.MeasureSpec.UNSPECIFIED else View.MeasureSpec.EXACTLY
        v.measure(
            View.MeasureSpec.makeMeasureSpec(
                bitmapWidth, if (0 >= bitmapWidth) View.MeasureSpec.UNSPECIFIED else View.MeasureSpec.EXACTLY
            ), View.MeasureSpec.makeMeasureSpec(bitmapHeight, heightSpec)
        )
        v.layout(
            0, 0, if (0 == bitmapWidth) v.measuredWidth else bitmapWidth,
            if (0 == bitmapHeight) v.measuredHeight else bitmapHeight
        )

        if (!v.isDrawingCacheEnabled) {
            v.isDrawingCacheEnabled = true
        }
        v.buildDrawingCache()
        // Copies the cache into a separate immutable ARGB_8888 bitmap, so the result stays usable
        // after the drawing cache is destroyed on the next line.
        val bitmap = v.drawingCache.copy(Bitmap.Config.ARGB_8888, false)
        v.destroyDrawingCache()
        return bitmap
    }

    /** The bitmap turned by the given degrees. */
    @JvmStatic
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        val matrix = android.graphics.Matrix()
        matrix.postRotate(degrees.toFloat())
        // Creating the bitmap through the matrix sizes it to the rotated bounds, so a 90-degree
        // turn swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** The share footer (share_footer_layout) as wide as the screen, drawn below shared pictures. */
    @JvmStatic
    fun getShareBanner(): Bitmap {
        val context = Preferences.getInstance().context
        val footer = ViewUtils.inflate(context, R.layout.share_footer_layout)
        val width = context.resources.displayMetrics.widthPixels
        return renderViewToBitmap(footer, width, context.resources.getDimensionPixelSize(R.dimen.share_footer_height))
    }

    /**
     * Takes the larger of the laid-out and measured sizes. A view that is neither laid out nor
     * measured gives 0 x 0, which renderViewToBitmap then measures freely.
     */
    @JvmStatic
    fun captureView(v: View): Bitmap {
        val bitmapWidth = Math.max(v.width, v.measuredWidth)
        val bitmapHeight = Math.max(v.height, v.measuredHeight)
        return renderViewToBitmap(v, bitmapWidth, bitmapHeight)
    }

    /**
     * Deletes and recreates destFile before writing. Any exception during writing yields false,
     * and a failure while flushing or closing returns false from the finally block, overriding
     * success.
     */
    fun compressToFile(bitmap: Bitmap, compressFormat: Bitmap.CompressFormat?, quality: Int, destFile: File): Boolean {
        var fileOutputStream: FileOutputStream? = null
        var success = false
        try {
            if (destFile.exists()) {
                destFile.delete()
            }
            destFile.createNewFile()
            fileOutputStream = FileOutputStream(destFile)
            bitmap.compress(compressFormat, quality, fileOutputStream)
            success = true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fileOutputStream?.flush()
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }
        return success
    }
}
