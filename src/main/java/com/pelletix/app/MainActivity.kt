/*
 * Hosts the site in a full-screen WebView and links it to native Android features. onCreate sets
 * up cookies and settings and installs a WebViewClient that routes navigation: the sign-in start
 * address goes to native Google sign-in, site pages stay in the view, and other links go to
 * external apps. It also installs a WebChromeClient that filters the page's permission requests,
 * then loads the start page and asks for runtime permissions. Google sign-in gets an ID token
 * through Credential Manager on a background thread, returns to the UI thread, and posts the token
 * from inside the page so the backend's session cookie lands in the WebView.
 */
package com.pelletix.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.concurrent.Executors

class MainActivity : Activity() {

    /**
     * Assigned first thing in onCreate and used by nearly every other method, so none of them may
     * run before onCreate.
     */
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        setContentView(web)

        // Accept cookies, including third-party ones.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookie acceptance is set per WebView, so this call must come after the
            // WebView is created.
            setAcceptThirdPartyCookies(web, true)
        }

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            loadWithOverviewMode = true
            useWideViewPort = true
            // Appends a suffix so that requests from this app can be told apart from a plain
            // browser.
            userAgentString = userAgentString + " NozaApp/2.0"
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Google Sign-In: handled natively.
                if (url.startsWith("https://portal.example/auth/google/start")) {
                    startGoogleSignIn()
                    return true
                }
                // Same-site navigation stays in the WebView.
                if (onSite(url)) {
                    return false
                }
                // Other links open in an external app.
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                } catch (_: Exception) { false }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Tag the page as running inside the app.
                view.evaluateJavascript(APP_JS, null)
                // Writes cookies to storage so a login survives the process being killed.
                CookieManager.getInstance().flush()
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // Grant only camera and microphone requests.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // A site page asking for video and MIDI is granted only video; a request for
                    // MIDI alone, or from an off-site origin, is denied entirely.
                    val allowed = request.resources.filter {
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    }.toTypedArray()
                    if (allowed.isNotEmpty() && onSite(request.origin.toString())) request.grant(allowed) else request.deny()
                }
            }
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // The final false means the decision is not kept, so this callback runs again for
                // each later request.
                callback.invoke(origin, onSite(origin), false)
            }
        }

        // restoreState returns null when it cannot restore, so a fresh launch and a failed restore
        // both load the target page.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            web.loadUrl(targetUrl(intent))
        }
        requestRuntimePerms()
        maybeStartSteps()
    }

    /** Opens the "open_url" extra if it points at the site, else home. */
    private fun targetUrl(intent: Intent?): String {
        val open = intent?.getStringExtra("open_url")
        // An extra of HOME plus "account" is loaded as is; a blank, missing or off-site value
        // falls back to HOME.
        return if (!open.isNullOrBlank() && open.startsWith(HOME)) open else HOME
    }

    /**
     * Replaces the stored intent so later getIntent calls see it; unlike targetUrl, it leaves the
     * current page alone when the extra is missing or off-site.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            setIntent(intent)
            val open = intent.getStringExtra("open_url")
            if (!open.isNullOrBlank() && open.startsWith(HOME)) {
                web.loadUrl(open)
            }
        }
    }

    /** True for the site's own pages. */
    private fun onSite(url: String) = url.startsWith(HOME) || url.startsWith("https://www.portal.example/")

    // ── Google Sign-In ──────────────────────────────────────────────────────
    private fun startGoogleSignIn() {
        toast("Signing in with Google…")
        val cm = CredentialManager.create(this)
        // Not filtering by authorized accounts lists every Google account on the device, and with
        // auto-select off the user always chooses one.
        val googleOption = GetGoogleIdOption.Builder()
            .setServerClientId(WEB_CLIENT_ID)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleOption).build()
        // Callbacks run on this background thread, so every toast and WebView call below is posted
        // back with runOnUiThread.
        val executor = Executors.newSingleThreadExecutor()
        cm.getCredentialAsync(this, request, null, executor,
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val cred = result.credential
                    try {
                        if (cred is CustomCredential &&
                            cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                            // createFrom can throw on a malformed bundle; the catch below turns
                            // that into a toast.
                            val idToken = GoogleIdTokenCredential.createFrom(cred.data).idToken
                            runOnUiThread { completeGoogleLogin(idToken) }
                        } else {
                            runOnUiThread { toast("Google sign-in returned no token — try email signup.") }
                        }
                    } catch (_: Exception) {
                        runOnUiThread { toast("Google sign-in error — try email signup.") }
                    }
                }
                override fun onError(e: GetCredentialException) {
                    runOnUiThread { toast("Google sign-in unavailable — you can sign up with email.") }
                }
            })
    }

    /** Exchange the Google ID token with the backend; on success navigates to the today route. */
    private fun completeGoogleLogin(idToken: String) {
        // JSONObject.quote escapes the token into a valid JavaScript string literal. The fetch
        // path is relative, so it goes to the current page's origin with its cookies.
        // location.replace swaps the history entry, so Back does not return to the sign-in page.
        val js =
            "fetch('/auth/google',{method:'POST',headers:{'Content-Type':'application/json'}," +
            "credentials:'same-origin',body:JSON.stringify({credential:" + JSONObject.quote(idToken) + "})})" +
            ".then(function(r){return r.json();}).then(function(j){" +
            "if(j&&j.ok){location.replace('/" + TODAY_ID + "');}else{alert('Google sign-in failed. Please try email.');}" +
            "}).catch(function(){alert('Network error during sign-in.');});"
        web.evaluateJavascript(js, null)
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    // ── Runtime permissions ────────────────────────────────────────────────
    private fun requestRuntimePerms() {
        val need = mutableListOf<String>()
        // Activity recognition is a runtime permission only from Q and notifications only from
        // Tiramisu, so older releases skip them; camera is always checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasPerm(PERM_ACTIVITY)) need += PERM_ACTIVITY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPerm(PERM_NOTIF)) need += PERM_NOTIF
        if (!hasPerm(PERM_CAMERA)) need += PERM_CAMERA
        if (need.isNotEmpty()) requestPermissions(need.toTypedArray(), PERM_REQ)
    }

    private fun hasPerm(p: String) =
        checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private fun maybeStartSteps() {
        // Below Q, activity recognition is granted at install, so the step service starts without
        // a check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPerm(PERM_ACTIVITY)) StepService.start(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retries for any outcome; maybeStartSteps checks the real grant, so a denial leaves the
        // service stopped.
        if (requestCode == PERM_REQ) maybeStartSteps()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward history into the bundle that onCreate hands to
        // restoreState.
        web.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when no earlier page
        // remains.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    companion object {
        private const val HOME = "https://portal.example/"
        // Route opened after a successful Google sign-in.
        private const val TODAY_ID = "c02c9b4d43012e7696b7f1caa11ece4f"
        private const val APP_JS = "document.documentElement.classList.add('noza-app');"

        private const val PERM_ACTIVITY = "android.permission.ACTIVITY_RECOGNITION"
        private const val PERM_NOTIF = "android.permission.POST_NOTIFICATIONS"
        private const val PERM_CAMERA = "android.permission.CAMERA"
        /**
         * Must match the check in onRequestPermissionsResult, or step tracking never starts after
         * the user grants the permission.
         */
        private const val PERM_REQ = 100
        // Server client ID for Google ID tokens.
        private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    }
}
