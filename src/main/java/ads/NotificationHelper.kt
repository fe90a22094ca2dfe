/*
 * Builds and posts the app's status-bar notifications: a low-importance widget notification, a
 * persistent ongoing notification with custom views, a FennoBex filter notification, and pushed
 * messages arriving as a Bundle or a Firebase RemoteMessage. On Android O and later, each path
 * first looks up its channel by id and creates it only when it is missing; older versions fall
 * back to channel-less NotificationCompat builders. Pushed messages all go through
 * showNotification, which derives one id from the text and uses it for the tap broadcast, the
 * share action and the posted notification. Icons follow the icon style stored in Preferences.
 */
package ads

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.db.Preferences
import com.galrilor.airindex.FIBroadcastReceiver
import com.galrilor.airindex.R
import com.google.firebase.messaging.RemoteMessage

/**
 * Only the ongoing notification (2048) and the FennoBex notification (2049) use fixed ids. Pushed
 * messages are keyed by their text.
 */
object NotificationHelper {

  /**
   * Returns the notification without posting it. On API 26 and later (SDK_INT above N_MR1) it
   * reuses or creates the low-importance AppWidget channel; setDefaults(0) asks for no default
   * sound, vibration or lights, and no content intent or title is set.
   */
  @JvmStatic fun buildNotification(
    context: Context,
    text: String?
  ): Notification {

    val builder = if (SDK_INT > Build.VERSION_CODES.N_MR1) {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val channel = manager.getNotificationChannel("AppWidget") ?: run {
        NotificationChannel("AppWidget", "App Widget", NotificationManager.IMPORTANCE_LOW).apply {
          lightColor = -0xd19369  // AARRGGBB
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { ch ->
          manager.createNotificationChannel(ch)
        }
      }
      NotificationCompat.Builder(context, channel.id)
    } else {
      @Suppress("DEPRECATION") NotificationCompat.Builder(context)
    }.apply {
      setDefaults(0)
      setContentText(text)
      setSmallIcon(R.drawable.jpush_notification_icon)
      setColor(-0xd19369)  // AARRGGBB
      setVisibility(Notification.VISIBILITY_PUBLIC)
      setPriority(Notification.PRIORITY_LOW)
      setCategory(Notification.CATEGORY_MESSAGE)
    }

    val n = builder.build()
    // Auto-cancel is ORed in after build so that the flags the builder already set are kept.
    n.flags = n.flags or Notification.FLAG_AUTO_CANCEL  // 点击后自动清除
    return n
  }

  /**
   * Builds the broadcast fired when a pushed notification is tapped, carrying the device id and
   * text as extras. contentId is the request code and FLAG_UPDATE_CURRENT is used, so a later
   * message whose text hashes to the same id reuses this PendingIntent and overwrites its extras.
   */
  private fun createPendingIntent(
    context: Context,
    id: String?,
    text: String?,
    contentId: Int
  ): PendingIntent {

    val actionName = "cn.jpush.android.intent.NOTIFICATION_OPENED"
    // From Android O, manifest receivers no longer get implicit broadcasts, so the intent names
    // FIBroadcastReceiver explicitly; older versions send the bare action, kept inside the app by
    // setPackage.
    val intent = if (SDK_INT > Build.VERSION_CODES.N_MR1) {
      Intent(context, FIBroadcastReceiver::class.java).apply { setAction(actionName) }
    } else {
      Intent(actionName)
    }

    intent.addCategory("com.galrilor.airindex")
    intent.run {
      setPackage("com.galrilor.airindex")
      putExtra("deviceId", id)
      putExtra("text", text)
    }

    return PendingIntent.getBroadcast(context, contentId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /**
   * Used only on the pre-O path, so sound, lights and priority are set per notification rather
   * than by a channel. Sound follows the user setting, while lights are always requested.
   */
  private fun buildCompatNotification(
    context: Context,
    intent: PendingIntent,
    title: String?,
    text: String?
  ): Notification {

    val setting   = Preferences.getInstance()
    val iconStyle = setting.getIconStyle()

    val builder = NotificationCompat.Builder(context)
    builder.run {
      setDefaults((if (setting.isSoundEnabled()) Notification.DEFAULT_SOUND else 0) or Notification.DEFAULT_LIGHTS)
      setTicker(text)
      setContentTitle(title)
      setContentText(text)
      setContentIntent(intent)
      setSmallIcon(getSmallIconRes(iconStyle))
      setColor(-0xd19369)  // AARRGGBB
      setShowWhen(true)
      setVisibility(Notification.VISIBILITY_PUBLIC)  // api >= 21
      setPriority(Notification.PRIORITY_DEFAULT)
      setCategory(Notification.CATEGORY_MESSAGE)
      setStyle(NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title))
    }
    // The large app icon is attached only below Android N (API 24); for example, iconStyle 2
    // decodes app_icon_dark.
    if (SDK_INT < Build.VERSION_CODES.N) {
      val bitmap = BitmapFactory.decodeResource(context.resources, getAppIconRes(iconStyle))
      builder.setLargeIcon(bitmap)
    }

    return builder.build()
  }

  /**
   * On O and later the channel's own settings govern importance and sound, so no priority is set
   * here.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private fun buildChannelNotification(
    context: Context,
    channel: NotificationChannel,
    intent: PendingIntent,
    title: String?,
    text: String?
  ): Notification {

    val setting   = Preferences.getInstance()
    val iconStyle = setting.getIconStyle()

    val builder = Notification.Builder(context, channel.id)
    builder.run {
      setDefaults((if (setting.isSoundEnabled()) Notification.DEFAULT_SOUND else 0) or Notification.DEFAULT_LIGHTS)
      setTicker(text)
      setContentTitle(title)
      setContentText(text)
      setContentIntent(intent)
      setSmallIcon(getSmallIconRes(iconStyle))
      setColor(-0xd19369)  // AARRGGBB
      setShowWhen(true)
      setVisibility(Notification.VISIBILITY_PUBLIC)
      setCategory(Notification.CATEGORY_MESSAGE)
      setStyle(Notification.BigTextStyle().bigText(text).setBigContentTitle(title))
    }

    return builder.build()
  }

  /**
   * Creates the share button for a pushed message. The text goes in EXTRA_TEXT and also in
   * sms_body for SMS apps. The request code reuses contentId without clashing with the tap
   * broadcast, because activity and broadcast PendingIntents are kept apart.
   */
  private fun createShareAction(context: Context, contentId: Int, text: String?): Notification.Action {
    val intent = Intent(Intent.ACTION_SEND).apply {
      setType("text/plain")
      putExtra(Intent.EXTRA_TEXT, text)
      putExtra("sms_body", text)
    }
    val pendingIntent = PendingIntent.getActivity(context, contentId, intent, PendingIntent.FLAG_UPDATE_CURRENT)

    return Notification.Action(
      R.drawable.ic_menu_share,
      context.getString(R.string.Common_Share),
      pendingIntent
    )
  }

  /**
   * Posting under an id that is already showing replaces that notification.
   */
  private fun postNotification(context: Context, id: Int, notification: Notification) {
    val manager = NotificationManagerCompat.from(context)
    manager.notify(id, notification)
  }

  /**
   * Builds and posts the persistent notification under id 2048 and also returns it to the caller.
   * RemoteViews supply the collapsed and expanded layouts; on O and later the Ongoing channel is
   * created with sound disabled, while older versions request only default lights.
   */
  @JvmStatic
  fun buildOngoingNotification(
    context: Context,
    contentView: RemoteViews?,
    bigContentView: RemoteViews?,
    intent: PendingIntent?
  ): Notification {

    // The previous ongoing notification is removed before the new one is posted under the same id.
    NotificationHelper.cancelNotification(context, 2048)  // 先取消旧的常驻通知

    val iconStyle = Preferences.getInstance().getIconStyle()
    val smallIcon = getSmallIconRes(iconStyle)
    val notification: Notification

    if (SDK_INT >= Build.VERSION_CODES.O) {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val channel = manager.getNotificationChannel("Ongoing") ?: run {
        NotificationChannel(
          "Ongoing",
          context.getString(R.string.OngoingNotification_Title),
          NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
          setSound(null, null)  // 禁用音效
          lightColor = -0xd19369
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { channel ->
          manager.createNotificationChannel(channel)
        }
      }
      val builder = Notification.Builder(context, channel.id).also { b ->
        b.setCustomContentView(contentView)
        b.setCustomBigContentView(bigContentView)
        b.setSmallIcon(smallIcon)
        b.setColor(-0xd19369)  // AARRGGBB
        b.setShowWhen(true)
        b.setVisibility(Notification.VISIBILITY_PUBLIC)
        b.setContentIntent(intent)
        b.setCategory(Notification.CATEGORY_MESSAGE)
      }
      notification = builder.build()
    } else {
      val builder = NotificationCompat.Builder(context).also { b ->
        b.setDefaults(Notification.DEFAULT_LIGHTS)
        b.setCustomContentView(contentView)
        b.setCustomBigContentView(bigContentView)
        b.setSmallIcon(smallIcon)
        b.setColor(-0xd19369)  // AARRGGBB
        b.setShowWhen(true)
        b.setVisibility(Notification.VISIBILITY_PUBLIC)
        b.setContentIntent(intent)
        b.setPriority(Notification.PRIORITY_DEFAULT)
        b.setCategory(Notification.CATEGORY_MESSAGE)
      }
      notification = builder.build()
    }
    // ONGOING_EVENT together with NO_CLEAR stops the notification from being swiped away or
    // removed by clear-all.
    notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR

    postNotification(context, 2048, notification)
    return notification
  }

  fun cancelNotification(
    context: Context?,
    notificationId: Int
  ) {
    // A null context throws NullPointerException here through the !! operator.
    val manager = NotificationManagerCompat.from(context!!)
    manager.cancel(notificationId)
  }

  /**
   * 显示 FennoBex 滤网通知
   */
  fun showFennoBexNotification(
    context: Context,
    id: String?,
    contentId: Int
  ) {

    // The fixed id serves as both request code and notification id, so a new FennoBex notification
    // replaces the previous one.
    val ID = 2049
    val actionName = "com.galrilor.airindex.FENNOBEX_OPEN"
    val intent = Intent(context, FIBroadcastReceiver::class.java).apply {
      setAction(actionName)
    }.also { i ->
      i.addCategory("com.galrilor.airindex")
      i.setPackage("com.galrilor.airindex")
      i.putExtra("id", id)
    }
    val pendingIntent = PendingIntent.getBroadcast(context, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

    val title = context.getString(R.string.FennoBex_FilterNotificationSwitch)
    // Here contentId is a string resource id, unlike the text hash that showNotification uses.
    val text  = context.getString(contentId)


    val notification = if (SDK_INT > Build.VERSION_CODES.N_MR1) {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val channel = manager.getNotificationChannel("FennoBex") ?: run {
        NotificationChannel("FennoBex", "FennoBex", NotificationManager.IMPORTANCE_DEFAULT).apply {
          lightColor = -0xd19369
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { ch ->
          manager.createNotificationChannel(ch)
        }
      }
      buildChannelNotification(context, channel, pendingIntent, title, text)
    } else {
      buildCompatNotification(context, pendingIntent, title, text)
    }
    // Auto-cancel removes the notification once it is tapped.
    notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

    postNotification(context, ID, notification)
  }

  /**
   * Reads the title and message from the push extras and the device id from cppId; any missing key
   * yields null.
   */
  fun showFromBundle(context: Context, bundle: Bundle) {
    val title: String? = bundle.getString("cn.jpush.android.TITLE")
    val text: String? = bundle.getString("cn.jpush.android.MESSAGE")
    val deviceId: String? = bundle.getString("cppId")

    showNotification(context, title, text, deviceId)
  }

  fun showFromNotificationMessage(
    context: Context,
    notificationMsg: RemoteMessage.Notification
  ) {
    showNotification(context, notificationMsg.title, notificationMsg.body, "")
  }

  /**
   * Data messages carry the title under title and the body under alert; missing keys give null.
   */
  fun showFromRemoteMessage(context: Context, remoteMessage: RemoteMessage) {
    val map = remoteMessage.data
    val title = map["title"]
    val text  = map["alert"]

    showNotification(context, title, text, "")
  }

  fun showNotification(
    context: Context,
    title: String?,
    text: String?,
    deviceId: String?
  ) {
    // contentId用于区分不同的通知： 相同的contentId将覆盖原有的通知
    val contentId = text?.hashCode() ?: 0
    // A null text gives contentId 0, so all text-less messages share one slot. Identical texts, or
    // distinct texts with equal hash codes, replace each other's notification.
    val pendingIntent = createPendingIntent(context, deviceId, text, contentId)

    val sdk = SDK_INT
    val notification: Notification = when {
      sdk > Build.VERSION_CODES.N_MR1 -> {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Unlike the other channels, Primary also shows a launcher badge.
        val channel = manager.getNotificationChannel("Primary") ?: run {
          NotificationChannel(
            "Primary",
            context.getString(R.string.settings_notification_pollution),
            NotificationManager.IMPORTANCE_DEFAULT
          ).apply {
            lightColor = -0xd19369
            setShowBadge(true)  // 显示桌面徽章
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
          }.also { ch ->
            manager.createNotificationChannel(ch)
          }
        }
        buildChannelNotification(context, channel, pendingIntent, title, text)
      }
      else -> buildCompatNotification(context, pendingIntent, title, text)
    }

    // API >= 19
    if (sdk >= Build.VERSION_CODES.KITKAT) {
      // From KITKAT on, the share action is written straight into the built notification's actions
      // array. When there is no array, a one-slot array is made; otherwise slot 0 is overwritten.
      if (notification.actions == null) {
        notification.actions = arrayOfNulls(1)
      }
      notification.actions[0] = createShareAction(context, contentId, text)
    }

    notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL  // 点击后自动清除

    postNotification(context, contentId, notification)
  }

  /**
   * Maps the stored icon style to the large app icon: styles 2, 3 and 4 pick variants, and any
   * other value gets the default icon.
   */
  private fun getAppIconRes(iconStyle: Int): Int = when(iconStyle) {
    2 -> R.drawable.app_icon_dark
    3 -> R.drawable.app_icon_sky
    4 -> R.drawable.app_icon_mask
    else -> R.drawable.app_icon
  }

  /**
   * Only style 4 has its own small icon; every other style uses the default.
   */
  private fun getSmallIconRes(iconStyle: Int): Int = when(iconStyle) {
    4 -> R.drawable.jpush_notification_icon_mask
    else -> R.drawable.jpush_notification_icon
  }
}
