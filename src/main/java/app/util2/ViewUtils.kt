package app.util2

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.db.Preferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Small helpers for views, text, collections, dates, JSON, permissions, links and hashes. Several
 * names stand for one helper; each such name hands on to it.
 */
object ViewUtils {

    /** Date and time as sent to and read from the backend. */
    const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

    /** Fixed locale for dates and numbers exchanged with servers and devices. */
    @JvmField
    val LOCALE: Locale = Locale.US

    @JvmField
    val locale: Locale = LOCALE

    @JvmField
    val UTC_TIME_ZONE: TimeZone = TimeZone.getTimeZone("UTC")

    // ---- empty checks

    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.length == 0

    @JvmStatic
    fun isEmpty(items: Collection<*>?): Boolean = items == null || items.isEmpty()

    @JvmStatic
    fun isEmpty(map: Map<*, *>?): Boolean = map == null || map.isEmpty()

    @JvmStatic
    fun isEmpty(items: Array<*>?): Boolean = items == null || items.isEmpty()

    @JvmStatic
    fun isEmpty(items: IntArray?): Boolean = items == null || items.isEmpty()

    @JvmStatic
    fun isEmpty(bytes: ByteArray?): Boolean = bytes == null || bytes.isEmpty()

    @JvmStatic
    fun isNullOrEmpty(items: Collection<*>?): Boolean = isEmpty(items)

    @JvmStatic
    fun isNullOrEmpty(map: Map<*, *>?): Boolean = isEmpty(map)

    @JvmStatic
    fun isListEmpty(items: Collection<*>?): Boolean = isEmpty(items)

    @JvmStatic
    fun isEmptyList(items: Collection<*>?): Boolean = isEmpty(items)

    @JvmStatic
    fun isEmptyMap(map: Map<*, *>?): Boolean = isEmpty(map)

    @JvmStatic
    fun isMapEmpty(map: Map<*, *>?): Boolean = isEmpty(map)

    @JvmStatic
    fun isEmptyArray(items: IntArray?): Boolean = isEmpty(items)

    @JvmStatic
    fun isEmptyText(text: CharSequence?): Boolean = isEmpty(text)

    @JvmStatic
    fun isTextEmpty(text: CharSequence?): Boolean = isEmpty(text)

    /** True when index is not a position of items, or items is null. */
    @JvmStatic
    fun isOutOfBounds(items: List<*>?, index: Int): Boolean = items == null || index < 0 || index >= items.size

    @JvmStatic
    fun isIndexOutOfBounds(items: List<*>?, index: Int): Boolean = isOutOfBounds(items, index)

    @JvmStatic
    fun isIndexOutOfRange(items: List<*>?, index: Int): Boolean = isOutOfBounds(items, index)

    @JvmStatic
    fun isOutOfRange(items: List<*>?, index: Int): Boolean = isOutOfBounds(items, index)

    @JvmStatic
    fun isInvalidIndex(items: List<*>?, index: Int): Boolean = isOutOfBounds(items, index)

    // ---- views

    @JvmStatic
    fun setVisibility(view: View?, visibility: Int) {
        view?.visibility = visibility
    }

    @JvmStatic
    fun setViewVisibility(view: View?, visibility: Int) = setVisibility(view, visibility)

    /** Inflates without attaching, so parent only supplies the layout params. */
    @JvmStatic
    fun inflate(context: Context?, parent: ViewGroup?, resId: Int): View =
        LayoutInflater.from(context).inflate(resId, parent, false)

    @JvmStatic
    fun inflate(context: Context?, resId: Int): View = inflate(context, null, resId)

    @JvmStatic
    fun inflateLayout(context: Context?, resId: Int): View = inflate(context, null, resId)

    @JvmStatic
    fun getScreenSize(context: Context): Point {
        val metrics = context.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    @JvmStatic
    fun getScreenWidth(context: Context): Int = getScreenSize(context).x

    /** The screen size that an ad request sends. */
    @JvmStatic
    fun getUserLocation(context: Context): Point = getScreenSize(context)

    @JvmStatic
    fun isLargeScreen(context: Context): Boolean {
        val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    @JvmStatic
    fun isTablet(context: Context): Boolean = isLargeScreen(context)

    @JvmStatic
    fun getVersionName(): String = com.galrilor.airindex.BuildConfig.VERSION_NAME

    @JvmStatic
    fun getVersionCode(): Int = com.galrilor.airindex.BuildConfig.VERSION_CODE

    /** "true" in any case is true; anything else, null included, is false. */
    @JvmStatic
    fun parseBoolean(text: String?): Boolean = text.toBoolean()

    /** 1 is light, 3 and 4 are dark, 6 follows the system. */
    @JvmStatic
    fun themeName(themeMode: Int): String = when (themeMode) {
        1 -> "light"
        3, 4 -> "dark"
        else -> "system"
    }

    // ---- links

    @JvmStatic
    fun openUrl(context: Context?, url: String?) {
        if (context == null || url.isNullOrEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun openExternalUrl(context: Context?, url: String?) = openUrl(context, url)

    @JvmStatic
    fun openInBrowser(context: Context?, url: String?) = openUrl(context, url)

    @JvmStatic
    fun openLink(context: Context?, url: String?) = openUrl(context, url)

    /** The app's page in the app store, or on the store's web site when useBrowser is set. */
    @JvmStatic
    fun openMarket(context: Context?, useBrowser: Boolean) = openUrl(context,
        (if (useBrowser) "https://play.google.com/store/apps/details?id=" else "market://details?id=") + context?.packageName)

    /** Links open in the in-app page on every device. */
    @JvmStatic
    fun shouldOpenExternally(activity: Activity?): Boolean = false

    // ---- permissions, services, device

    @JvmStatic
    fun hasLocationPermission(context: Context?): Boolean = context != null &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun isLocationGranted(context: Context?): Boolean = hasLocationPermission(context)

    @JvmStatic
    fun isLocationPermitted(context: Context?): Boolean = hasLocationPermission(context)

    @JvmStatic
    fun isLocationPermissionGranted(context: Context?): Boolean = hasLocationPermission(context)

    /** Scanning for Bluetooth devices needs the location permission. */
    @JvmStatic
    fun hasRequiredPermissions(context: Context?): Boolean = hasLocationPermission(context)

    @JvmStatic
    fun hasCameraPermission(context: Context?): Boolean = context != null &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun allGranted(grantResults: IntArray?): Boolean =
        grantResults != null && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun isGranted(grantResults: IntArray?): Boolean = allGranted(grantResults)

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    @JvmStatic
    fun isLocationServiceEnabled(context: Context): Boolean = isLocationEnabled(context)

    @JvmStatic
    fun isAppInstalled(context: Context?, packageName: String): Boolean {
        if (context == null) return false
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun isGooglePlayAvailable(context: Context?): Boolean = isAppInstalled(context, "com.google.android.gms")

    @JvmStatic
    fun isGoogleMapAvailable(context: Context?): Boolean = isGooglePlayAvailable(context)

    @JvmStatic
    fun useGoogleMap(context: Context?): Boolean = isGooglePlayAvailable(context)

    @JvmStatic
    fun useMapFragment(context: Context?): Boolean = isGooglePlayAvailable(context)

    @JvmStatic
    fun getAndroidId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    @JvmStatic
    fun getAppId(context: Context): String? = getAndroidId(context)

    @JvmStatic
    fun getMobilePlatform(): String = "Android " + Build.VERSION.RELEASE

    @JvmStatic
    fun platformName(): String = getMobilePlatform()

    @JvmStatic
    fun defaultRegionCode(): String = Locale.getDefault().country

    /** The region code chosen on the developer screen, null when none was chosen. */
    @JvmStatic
    fun loadDeviceUuid(): String? = Preferences.getInstance().region

    /** Matches only the exact models "AC4373" and "AC4375". */
    @JvmStatic
    fun isAc4373Model(model: String?): Boolean = "AC4373" == model || "AC4375" == model

    /** Calendar's Sunday-first day (1..7) as the devices count it: Monday 1 to Sunday 7. */
    @JvmStatic
    fun toDeviceDayOfWeek(calendarDay: Int): Int = if (calendarDay == Calendar.SUNDAY) 7 else calendarDay - 1

    @JvmStatic
    fun toDayOfWeekCode(calendarDay: Int): Int = toDeviceDayOfWeek(calendarDay)

    // ---- locale

    /** Splits at the first hyphen: "pt-BR" gives Locale("pt", "BR"), "en-" gives Locale("en", ""). */
    @JvmStatic
    fun parseLocale(tag: String): Locale {
        val i = tag.indexOf('-')
        return if (i > -1) Locale(tag.substring(0, i), tag.substring(i + 1)) else Locale(tag)
    }

    /** A context whose resources use locale; a null locale leaves base as it is. */
    @JvmStatic
    fun wrapContext(base: Context, locale: Locale?): Context {
        if (locale == null) return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    @JvmStatic
    fun wrapLocale(base: Context, locale: Locale?): Context = wrapContext(base, locale)

    @JvmStatic
    fun createLocaleContext(base: Context, locale: Locale?): Context = wrapContext(base, locale)

    // ---- dates: zone 0 is the device's time zone, any other value UTC

    private fun dateFormat(pattern: String, zone: Int): SimpleDateFormat {
        val format = SimpleDateFormat(pattern, LOCALE)
        format.timeZone = if (zone == 0) TimeZone.getDefault() else UTC_TIME_ZONE
        return format
    }

    /** Null for empty or unreadable text. */
    @JvmStatic
    fun parseDateWithFormat(text: String?, pattern: String, zone: Int): Date? {
        if (text.isNullOrEmpty()) return null
        return try {
            dateFormat(pattern, zone).parse(text)
        } catch (e: ParseException) {
            null
        }
    }

    @JvmStatic
    fun parseDate(text: String?, zone: Int): Date? = parseDateWithFormat(text, DATE_FORMAT, zone)

    @JvmStatic
    fun formatDate(date: Date, zone: Int): String = dateFormat(DATE_FORMAT, zone).format(date)

    @JvmStatic
    fun formatTime(date: Date, zone: Int): String = formatDate(date, zone)

    @JvmStatic
    fun formatTime(millis: Long, zone: Int): String = formatDate(Date(millis), zone)

    /** UTC without zone suffix, e.g. "2017-10-18T08:30:00". */
    @JvmStatic
    fun formatIsoDate(date: Date): String = dateFormat("yyyy-MM-dd'T'HH:mm:ss", 1).format(date)

    /** Midnight at the start of date's day, in the device's time zone. */
    @JvmStatic
    fun startOfDay(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    // ---- numbers and JSON

    /** 0 for null or unreadable text. */
    @JvmStatic
    fun parseFloat(text: String?): Float = text?.toFloatOrNull() ?: 0f

    /** 0 for null or unreadable text. */
    @JvmStatic
    fun parseIntValue(text: String?): Int = text?.toIntOrNull() ?: 0

    @JvmStatic
    fun toInt(text: String?): Int = parseIntValue(text)

    @JvmStatic
    fun toFloatList(items: List<String?>?): ArrayList<Float>? = items?.mapTo(ArrayList()) { parseFloat(it) }

    @JvmStatic
    fun parseFloatList(items: List<String?>?): ArrayList<Float>? = toFloatList(items)

    @JvmStatic
    fun lengthOf(array: JSONArray?): Int = array?.length() ?: 0

    /** The string at key, or null when json is null or key is missing or JSON null. */
    @JvmStatic
    fun optStringOrNull(json: JSONObject?, key: String): String? =
        if (json == null || json.isNull(key)) null else json.optString(key)

    @JvmStatic
    fun optJsonString(json: JSONObject?, key: String): String? = optStringOrNull(json, key)

    @JvmStatic
    fun optJsonString(json: JSONObject?, key: String, fallback: String?): String? = optStringOrNull(json, key) ?: fallback

    @JvmStatic
    fun optStringOf(json: JSONObject?, key: String): String? = optStringOrNull(json, key)

    @JvmStatic
    fun getString(json: JSONObject?, key: String): String? = optStringOrNull(json, key)

    /** The colour named at key ("#rrggbb" or "#aarrggbb"), 0 when missing or unreadable. */
    @JvmStatic
    fun getColor(json: JSONObject?, key: String): Int {
        val color = optStringOrNull(json, key) ?: return 0
        return try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            0
        }
    }

    /** Empty or missing type counts as "none". */
    @JvmStatic
    fun parseAdType(type: String?): String = if (type.isNullOrEmpty()) "none" else type

    // ---- files and hashes

    @JvmStatic
    fun readFile(file: File?): String? {
        if (file == null || !file.exists()) return null
        return try {
            file.readText()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits. */
    @JvmStatic
    fun hash(text: String?): String =
        hex(MessageDigest.getInstance("MD5").digest((text ?: "").toByteArray(Charsets.UTF_8)))

    @JvmStatic
    fun hashKey(text: String?): String = hash(text)

    /** A file name made from any text (a URL, say): its hash. */
    @JvmStatic
    fun sanitizeName(name: String?): String = hash(name)

    @JvmStatic
    fun verifyCode(udid: String?): String = hash(udid)

    /** MD5 of the file's bytes in lower-case hex, or null when it can't be read. */
    @JvmStatic
    fun fileMd5(file: File?): String? {
        if (file == null || !file.exists()) return null
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read != -1) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            hex(digest.digest())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** HMAC-SHA256 of data with key, Base64 without line breaks. */
    @JvmStatic
    fun sign(data: String, key: String?): String {
        val keyBytes = (key ?: "").toByteArray(Charsets.UTF_8)
        val mac = Mac.getInstance("HmacSHA256")
        // HMAC pads short keys with zeros, so an empty key equals one zero byte; SecretKeySpec
        // refuses an empty array.
        mac.init(SecretKeySpec(if (keyBytes.isEmpty()) ByteArray(1) else keyBytes, "HmacSHA256"))
        return Base64.encodeToString(mac.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Percent-encoding, for URL parameters and the request cache. */
    @JvmStatic
    fun encode(text: String?): String? = Uri.encode(text)

    /** Undoes encode: only %XX escapes are read. */
    @JvmStatic
    fun decode(text: String?): String? = Uri.decode(text)

    // Account values and keys are kept as given.

    @JvmStatic
    fun encrypt(text: String?): String? = text

    @JvmStatic
    fun decodeValue(text: String?): String? = text

    @JvmStatic
    fun decodeLegacy(text: String?): String? = text

    @JvmStatic
    fun getValue(key: String): String = key

    @JvmStatic
    fun key(name: String): String = name

    @JvmStatic
    fun toCredential(value: String): String = value
}
