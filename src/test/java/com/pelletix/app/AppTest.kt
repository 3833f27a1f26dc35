/*
 * Robolectric tests drive MainActivity and StepService through their shadows. start builds the
 * activity with an optional open_url extra, and web digs out its WebView. The tests then call the
 * WebView and chrome client callbacks directly and check what was loaded, evaluated, started,
 * requested or toasted. Google sign-in tests install CredentialServiceStandIn as the credential
 * binder before signIn taps the sign-in link and pumps the main looper. Step tests add a shadow
 * step counter and push readings to it, reading the count back from notification 1.
 */
package com.pelletix.app

import android.Manifest.permission.*
import android.app.Notification.EXTRA_TEXT
import android.app.NotificationManager
import android.content.Intent
import android.credentials.Credential
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.*
import android.webkit.PermissionRequest.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import org.robolectric.util.ReflectionHelpers.createDelegatingProxy

/**
 * Tests compare URLs against HOME to decide whether a page is on-site.
 */
private const val HOME = "https://portal.example/"
/**
 * Starts with the same text as HOME but is a different host, so the tests expect it to be treated
 * as off-site.
 */
private const val OTHER = "https://portal.example.other/"
/**
 * Prefix shared by the Google identity credential type and its bundle keys. google() appends the
 * suffixes to it.
 */
private const val GOOGLE = "com.google.android.libraries.identity.googleid."

/**
 * setup() drives the activity through create, start and resume. A null openUrl still puts the key
 * in the intent.
 */
fun start(openUrl: String? = null) =
    Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("open_url", openUrl)).setup()

/**
 * Assumes the WebView is the first child of the activity's content view.
 */
fun web(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private fun loaded(openUrl: String?) = shadowOf(web(start(openUrl).get())).lastLoadedUrl

    /**
     * Simulates a link tap with a proxy request that only answers getUrl. A true result means the
     * app handled the URL itself, and false means the WebView loads it.
     */
    private fun link(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web,
        createDelegatingProxy(WebResourceRequest::class.java, object { fun getUrl() = Uri.parse(url) }))

    @Test fun startLoadsHomeOrAnOnSiteOpenUrl() {
        // An on-site open_url is loaded. Null, off-site and blank values all fall back to HOME.
        assertEquals(listOf(HOME, "${HOME}news", HOME, HOME),
            listOf(null, "${HOME}news", OTHER, " ").map(::loaded))
        // After recreation the WebView still shows the opened page, not HOME.
        assertEquals("${HOME}news", web(start("${HOME}news").recreate().get()).url)
        val settings = web(start().get()).settings
        assertTrue(settings.javaScriptEnabled && settings.userAgentString.endsWith(" NozaApp/2.0"))
    }

    @Test fun newIntentLoadsOnlyAnOnSiteOpenUrl() {
        val controller = start()
        controller.newIntent(Intent().putExtra("open_url", "${HOME}inbox"))
        // The off-site intent is ignored, so the last loaded URL stays on the inbox.
        controller.newIntent(Intent().putExtra("open_url", OTHER))
        assertEquals("${HOME}inbox", shadowOf(web(controller.get())).lastLoadedUrl)
    }

    @Test fun linksStayOnSiteOrOpenOutside() {
        val activity = start().get()
        // The www subdomain counts as on-site, so both links load in the WebView.
        assertFalse(link(web(activity), "${HOME}a") || link(web(activity), "https://www.portal.example/b"))
        assertTrue(link(web(activity), OTHER))
        // Intent has no value equality, so the intents are compared through their URI form.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse(OTHER)).toUri(0),
            shadowOf(activity).nextStartedActivity.toUri(0))
        // The Google start path is intercepted, and the app shows a toast instead of loading it.
        assertTrue(link(web(activity), "${HOME}auth/google/start"))
        assertEquals("Signing in with Google…", getTextOfLatestToast())
    }

    @Test fun pageFinishedTagsThePage() {
        val web = web(start().get())
        shadowOf(web).webViewClient.onPageFinished(web, HOME)
        assertEquals("document.documentElement.classList.add('noza-app');", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test fun pageGetsCameraMicrophoneAndLocationOnly() {
        val chrome = shadowOf(web(start().get())).webChromeClient
        val answers = mutableListOf<Any>()
        // The fake request records either the granted list or "denied" in answers.
        fun ask(origin: String, vararg asked: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(*asked)
            override fun grant(granted: Array<String>) { answers.add(granted.toList()) }
            override fun deny() { answers.add("denied") }
        })
        ask(HOME, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE, RESOURCE_MIDI_SYSEX)
        ask(HOME, RESOURCE_MIDI_SYSEX)
        ask(OTHER, RESOURCE_VIDEO_CAPTURE)
        for (origin in listOf(HOME, OTHER)) chrome.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> answers.add(allow) }
        // Trace: HOME asking for video, audio and MIDI gets only video and audio. HOME asking for
        // MIDI alone is denied. OTHER is denied. Geolocation is allowed for HOME and refused for
        // OTHER.
        assertEquals(listOf(listOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE), "denied", "denied", true, false), answers)
    }

    @Test fun asksForMissingPermissionsAndStartsStepsOnceAllowed() {
        val activity = start().get()
        val asked = shadowOf(activity).lastRequestedPermission
        // All three missing permissions are asked together, in this order. The step service waits
        // for the result.
        assertArrayEquals(arrayOf(ACTIVITY_RECOGNITION, POST_NOTIFICATIONS, CAMERA), asked.requestedPermissions)
        assertNull(shadowOf(getApplication()).nextStartedService)
        shadowOf(getApplication()).grantPermissions(ACTIVITY_RECOGNITION)
        // Only activity recognition is granted (0 granted, -1 denied), and the shadow grant makes
        // later permission checks agree.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1, -1))
        // A second launch finds the permission already held and starts the service itself. That is
        // why two started-service intents are queued below.
        start()
        repeat(2) { assertEquals(StepService::class.java.name, shadowOf(getApplication()).nextStartedService.component!!.className) }
    }

    @Test fun backGoesBackInTheWebViewElseFinishes() {
        val activity = start().get()
        shadowOf(web(activity)).setCanGoBack(true)
        activity.onBackPressed()
        shadowOf(web(activity)).setCanGoBack(false)
        activity.onBackPressed()
        // Only the first back press, made while history existed, went back in the WebView. The
        // second finished the activity.
        assertEquals(1, shadowOf(web(activity)).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    /** Taps the sign-in link and waits until the credential service's answer reaches the page or a toast. */
    private fun signIn(): WebView {
        val web = web(start().get())
        link(web, "${HOME}auth/google/start")
        // The credential answer may arrive off the main thread, so the loop idles the looper up to
        // 500 times, 10 ms apart. It stops when JavaScript was evaluated or the toast changed from
        // "Signing in with Google…".
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(web).lastEvaluatedJavascript != null || getTextOfLatestToast() != "Signing in with Google…") break
            Thread.sleep(10)
        }
        return web
    }

    /**
     * Builds a credential of the Google ID-token type. A null token lets a test reach the error
     * path.
     */
    private fun google(token: String?) = Credential(GOOGLE + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
        Bundle().apply { putString(GOOGLE + "BUNDLE_KEY_ID", "a@b.example"); putString(GOOGLE + "BUNDLE_KEY_ID_TOKEN", token) })

    @Test fun googleSignInPostsTheTokenThenOpensTheTodayRoute() {
        // Installed before signIn so the activity's credential request reaches it.
        val service = CredentialServiceStandIn().apply { install() }
        service.credentials += google("tok'en\"")
        val js = shadowOf(signIn()).lastEvaluatedJavascript
        // The token holds both quote kinds, checking that it is JSON-quoted into the script.
        assertTrue(js.startsWith("fetch('/auth/google',") && js.contains("{credential:" + JSONObject.quote("tok'en\"") + "}"))
        assertTrue(js.contains("location.replace('/c02c9b4d43012e7696b7f1caa11ece4f')"))
        // The request sent to the credential service carries the app's server client ID.
        assertEquals("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", service.lastRequest!!.credentialOptions[0]
            .credentialRetrievalData.getString(GOOGLE + "BUNDLE_KEY_SERVER_CLIENT_ID"))
    }

    @Test fun googleSignInFailuresAreToasted() {
        val service = CredentialServiceStandIn().apply { install() }
        // With no credentials held, the service reports "no credential".
        signIn()
        assertEquals("Google sign-in unavailable — you can sign up with email.", getTextOfLatestToast())
        // A credential of another type yields the "no token" message.
        service.credentials += Credential("other", Bundle())
        signIn()
        assertEquals("Google sign-in returned no token — try email signup.", getTextOfLatestToast())
        // The Google type with a null token ends in the general error message.
        service.credentials[0] = google(null)
        signIn()
        assertEquals("Google sign-in error — try email signup.", getTextOfLatestToast())
    }

    @Test fun notificationCountsStepsFromTheFirstReading() {
        val sensors = shadowOf(getApplication().getSystemService(SensorManager::class.java))
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also(sensors::addSensor)
        val controller = buildService(StepService::class.java).create().startCommand(0, 1)
        fun read(total: Float): CharSequence? {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(total)).build())
            return shadowOf(getApplication().getSystemService(NotificationManager::class.java))
                .getNotification(1).extras.getCharSequence(EXTRA_TEXT)
        }
        // The first reading 1000 becomes the base, so 1042 shows 42 steps.
        assertEquals(listOf("0 steps", "42 steps"), listOf(read(1000f), read(1042f)))
        // A second start command does not rerun onCreate, so 1050 counts from the same base and
        // shows 50.
        controller.startCommand(0, 2)
        assertEquals("50 steps", read(1050f))
        controller.destroy()
        assertFalse(sensors.hasListener(controller.get()))
    }

    @Test fun stopsItselfWithNoStepCounter() {
        // No step counter was added in this test, so onCreate finds none and stops the service.
        assertTrue(shadowOf(buildService(StepService::class.java).create().get()).isStoppedBySelf)
    }
}
