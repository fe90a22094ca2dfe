/*
 * Shows the app's About screen in Compose: a fixed top bar over a scrolling list of tappable rows
 * that open the website, an email draft, the store page, the library list and the legal pages,
 * with a version label at the end. onCreate fills nullable colour and padding fields before
 * calling setContent, and the composables unwrap them with !!, so that assignment has to come
 * first. ItemTextView draws each row and hands its click to a helper. sendFeedbackEmail builds its
 * body with buildFeedbackContent from the App instance, and onVersionTapped counts quick taps on
 * the version label to open the developer screen.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintSet
import com.galrilor.airindex.App
import com.galrilor.airindex.BuildConfig
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.AccountBean
import com.galrilor.airindex.widget.ToastHelper as AppToast
import ads.AppEvents
import app.util2.ViewUtils as Utils

class FIAboutActivity : BasicComposeActivity() {

    companion object {

        /**
         * Starts this screen with no extras; the intent names the class through the caller's
         * application context.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity.applicationContext, FIAboutActivity::class.java)
            activity.startActivity(intent)
        }

    }



    /**
     * Tag used for the page start and end events and for the no-op call in onCreate.
     */
    private val logTag = "AboutActivity"
    /**
     * Page opened by the open-source row, shown in the web screen with that row's own title.
     */
    private val libsUrl = "https://vendor.example/app/libs-android.html"

    /**
     * Set in onCreate and cleared in onDestroy; the row handlers and buildFeedbackContent unwrap
     * it with !!, so they rely on running between those two calls.
     */
    private var app: App? = null
    /**
     * This field and the four below it start as null and are set in onCreate before setContent,
     * because every composable here reads them with !!.
     */
    private var primaryColor: Color? = null
    private var textColorPrimary: Color? = null
    private var borderlineColor: Color? = null
    /**
     * 52 dp, used as each row's height and as both the top padding and the height of the version
     * label.
     */
    private var topPadding: Dp? = null
    private var startPadding: Dp? = null

    /**
     * Time of the previous version-label tap in milliseconds, plus the length of the current
     * quick-tap run. Only onVersionTapped reads or writes these.
     */
    private var lastTapTime  = 0L
    private var tapCount  = 0

    /**
     * The theme style is applied before super.onCreate, and the colours are resolved from theme
     * attributes afterwards, so they match the theme that was just applied.
     */
    override fun onCreate(savedInstanceState: Bundle?) { applyThemeStyle(getThemeStyle())
        super.onCreate(savedInstanceState); app = App.getInstance()
        primaryColor = Color(resolveThemeColor(R.attr.colorPrimary))
        textColorPrimary = Color(resolveThemeColor(R.attr.textColorPrimaryApp))
        borderlineColor = Color(resolveThemeColor(R.attr.borderlineColor))
        topPadding = 52.dp
        startPadding = 16.dp
        // Runs after the fields above are assigned, so the first composition finds them non-null.
        setContent {
            contentUI()
        }

        AppEvents.noOp(logTag)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the App reference when the activity is destroyed; any handler that runs later
        // would fail on app!!.
        app = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home item goes back; the call still falls through to super for every item.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Ends the page event that onResume started, so each visible period is reported as one
        // start/end pair under logTag.
        AppEvents.reportPageEnd(logTag)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(logTag)
        AppEvents.reportResume(this)
    }

    @Composable
    private fun contentUI() {
        // Outer column: the top bar keeps its natural height, and the inner column takes the rest.
        Column(modifier = Modifier
            .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TopAppBar(
                title = { Text(text = stringResource(R.string.Settings_About)) },
                navigationIcon = {
                    IconButton(onClick = {
                        onBackPressed()
                    }) {
                        Icon(imageVector = Icons.Default.ArrowBack,
                            contentDescription = null)
                    }
                },
                backgroundColor = primaryColor!!,
                contentColor = textColorPrimary!!
            )

            // weight(1f) gives this column all the height the top bar leaves, so only the rows and
            // the label scroll while the bar stays fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // Header image, 120 dp tall and scaled to fit inside the full width.
                Image(painter = painterResource(R.drawable.about), contentDescription = null,
                    modifier = Modifier
                        .height(120.dp)
                        .fillMaxWidth(),
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Fit)

                Spacer(modifier = Modifier.size(30.dp))

                // Rows are grouped by spacers. Every row keeps the default top line, and only the
                // last row of a group passes bottomBorder = true, so a group of three draws four
                // lines.
                ItemTextView(textId = R.string.About_Website, bottomBorder = false) {
                    FIWebActivity.launchSmart(this@FIAboutActivity,
                        getString(R.string.website_url), null, true)
                }

                ItemTextView(textId = R.string.About_Feedback, bottomBorder = false) {
                    sendFeedbackEmail()
                }

                ItemTextView(textId = R.string.About_Review, bottomBorder = true) {
                    reviewClicked()
                }

                Spacer(modifier = Modifier.size(30.dp))

                ItemTextView(textId = R.string.About_OpenSource, bottomBorder = true) {
                    FIWebActivity.start(this@FIAboutActivity, libsUrl,
                        getString(R.string.About_OpenSource),true)
                }

                Spacer(modifier = Modifier.size(30.dp))

                ItemTextView(textId = R.string.About_EULA, bottomBorder = false) {
                    // Inserts the app's language tag into the URL template, so each language opens
                    // its own terms page; the privacy row below does the same.
                    val url = "https://vendor.example/app/%s/terms_of_use.html".format(app!!.languageTag)
                    FIWebActivity.launchSmart(this@FIAboutActivity, url, null, true)
                }

                ItemTextView(textId = R.string.About_Privacy, bottomBorder = true) {
                    val url = "https://vendor.example/app/%s/privacy_policy.html".format(app!!.languageTag)
                    FIWebActivity.launchSmart(this@FIAboutActivity, url, null, true)
                }

                // Version name label, indented 16 dp and pushed 52 dp below the last group. It is
                // at least 80 dp wide and 52 dp tall, which gives a larger tap target.
                Text(text = BuildConfig.VERSION_NAME,
                    modifier = Modifier
                        .padding(
                            start = startPadding!!,
                            top = topPadding!!,
                        )
                        .widthIn(min = 80.dp)
                        .height(topPadding!!)
                        .clickable(interactionSource = MutableInteractionSource(), indication = null) {
                            onVersionTapped()
                        },
                    color = textColorPrimary!!, fontSize = 12.sp)
            }

        }
    }

    /**
     * Draws one full-width row, 52 dp tall, on the primary colour. The label sits 16 dp from the
     * start and a grey arrow sits 16 dp from the end, both centred vertically. A tap anywhere on
     * the row runs onClick with a bounded ripple.
     */
    @Composable
    private fun ItemTextView(textId: Int, topBorder: Boolean = true,
                             bottomBorder: Boolean,
                             onClick: () -> Unit) {
        val text = stringResource(id = textId)
        // The ids "text" and "arrow" must match the layoutId modifiers on the children below, or
        // those children get no constraints.
        val constraintSet = ConstraintSet {
            constrain(createRefFor("arrow")) {
                end.linkTo(parent.end, margin = startPadding!!)
                centerVerticallyTo(parent)
            }
            constrain(createRefFor("text")) {
                start.linkTo(parent.start, margin = startPadding!!)
                centerVerticallyTo(parent)
            }
        }
        ConstraintLayout(constraintSet, modifier = Modifier
            .fillMaxWidth()
            .height(topPadding!!)
            .background(color = primaryColor!!)
            .clickable(interactionSource = MutableInteractionSource(), indication = ripple(bounded = true),
                onClick = onClick)){
            Text(text, modifier = Modifier.layoutId("text"), color = textColorPrimary!!, fontSize = 16.sp)

            Icon(painter = painterResource(R.drawable.arrow_right_gray),
                contentDescription = null,
                modifier = Modifier.layoutId("arrow"),
                tint = colorResource(R.color.grayLight)
            )

            // The canvas spans the whole row, so its size gives the line positions: y = 0 for the
            // top line and y = 52 dp (size.height) for the bottom line.
            Canvas(modifier = Modifier
                .fillMaxWidth()
                .height(topPadding!!)) {
                if (topBorder) {
                    val lineLength = size.width
                    drawLine(color = borderlineColor!!,
                        start = Offset(0f, 0f),
                        end = Offset(lineLength, 0f))
                }

                if (bottomBorder) {
                    val lineLength = size.width
                    val lineHeight = size.height
                    drawLine(color = borderlineColor!!,
                        start = Offset(0f, lineHeight),
                        end = Offset(lineLength, lineHeight)
                    )
                }
            }
        }
    }


    private fun buildFeedbackContent(): String {
        // Default to 0.0, 0.0 when App has no last location.
        var latitude = 0.0
        var longitude = 0.0
        val latLng = app!!.lastLocation
        if (latLng != null) {
            latitude = latLng.latitude
            longitude = latLng.longitude
        }

        val user: AccountBean? = app!!.indexConfig
        // The UK region is reported as ROW
        var country = app!!.getRegionCode()
        if ("UK" == country) {
            country = "ROW"
        }
        // The arguments fill the About_MailContent format in this order, so a reordered resource
        // placeholder would put the wrong value in the email. userId is null when there is no
        // account.
        return getString(R.string.About_MailContent,
            Utils.getMobilePlatform(),
            BuildConfig.VERSION_NAME,
            app!!.channel,
            latitude,
            longitude,
            mapProvider,
            app!!.apiToken,
            user?.userId,
            app!!.languageTag,
            app!!.deviceUuid,
            country)
    }

    /**
     * Worked out again on every read, so it reflects map availability at the moment the email is
     * built.
     */
    private val mapProvider: String
        get() =
            if (Utils.isGoogleMapAvailable(applicationContext)) "Google" else "AMap"

    private fun reviewClicked() {
        // Hands off to the utility that opens the store page, using the application context.
        Utils.openMarket(applicationContext, false)

    }

    // More than 8 taps, each within 800 ms of the previous one, open the developer screen
    private fun onVersionTapped() {
        // Example: nine taps 500 ms apart give counts 1 to 9, and the ninth opens the screen and
        // resets the count. A gap of 800 ms or more starts the run again at 1.
        val now = System.currentTimeMillis()
        if (now - lastTapTime < 800) {
            tapCount++
            if (tapCount > 8) {
                tapCount = 0
                FIDeveloperActivity.start(this)
            }
        } else {
            tapCount = 1
        }

        lastTapTime = now
    }

    private fun sendFeedbackEmail() {
        try {
            // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the
            // recipient, subject and body go in as extras.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.About_FeedbackEmail)))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.About_MailTitle))
            intent.putExtra(Intent.EXTRA_TEXT, buildFeedbackContent())
            startActivity(intent)
        } catch(e: ActivityNotFoundException) {
            AppToast.show(getString(R.string.open_email_fail), Toast.LENGTH_SHORT)
        }
    }
}
