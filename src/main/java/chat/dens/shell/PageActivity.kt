package chat.dens.shell

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

/** The app's screen: Dens's page, or a note while there is none to show. */
class PageActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var note: TextView

    // The page loaded last, so that each new page loads once.
    private var loaded: String? = null
    private var asking = false

    // The page's request for the microphone, while the member is asked for it.
    private var waiting: PermissionRequest? = null

    // The service tells of changes on its own threads.
    private val watcher: () -> Unit = { runOnUiThread(::render) }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) = microphone(request)
        }
        note = TextView(this).apply { setPadding(48, 48, 48, 48) }
        setContentView(FrameLayout(this).apply { addView(web); addView(note) })
        installing(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        installing(intent)
    }

    // An update's install that waits for the member's confirmation.
    private fun installing(intent: Intent) {
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { startActivity(it) }
    }

    override fun onStart() {
        super.onStart()
        DensService.watch(watcher)
        DensService.start(this)
        render()
    }

    override fun onResume() {
        super.onResume()
        DensService.inFront(true)
    }

    override fun onPause() {
        DensService.inFront(false)
        super.onPause()
    }

    override fun onStop() {
        DensService.unwatch(watcher)
        super.onStop()
    }

    private fun render() {
        val found = WebView.getCurrentWebViewPackage()
        val major = found?.versionName?.substringBefore('.')?.toIntOrNull()
        val page = DensService.page
        val problem = DensService.problem
        val text = when {
            problem != null -> problem
            major != null && major < Dens.WEBVIEW_FLOOR ->
                "This WebView (${found?.packageName} ${found?.versionName}) is too old for Dens's page: " +
                    "update Android System WebView to version ${Dens.WEBVIEW_FLOOR} or later."
            page == null -> "Dens is starting…"
            else -> null
        }
        note.text = text
        note.visibility = if (text == null) View.GONE else View.VISIBLE
        web.visibility = if (text == null) View.VISIBLE else View.GONE
        if (text == null && page != loaded) {
            loaded = page
            web.loadUrl(page!!)
        }
        if (DensService.notifying && !Notes.allowed(this) && !asking) {
            asking = true
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFY)
        }
    }

    private fun microphone(request: PermissionRequest) {
        when {
            PermissionRequest.RESOURCE_AUDIO_CAPTURE !in request.resources -> request.deny()
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> call(request)
            else -> {
                waiting = request
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RECORD)
            }
        }
    }

    // Only the microphone is granted: the page's other requests are denied with it.
    private fun call(request: PermissionRequest) {
        DensService.call(this)
        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
        if (code == NOTIFY) {
            asking = false
            DensService.tellAllowed(this)
            return
        }
        val request = waiting ?: return
        waiting = null
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) call(request) else request.deny()
    }

    private companion object {
        const val NOTIFY = 1
        const val RECORD = 2
    }
}
