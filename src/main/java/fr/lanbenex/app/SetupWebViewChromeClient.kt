package fr.lanbenex.app

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

class SetupWebViewChromeClient(private val activity: MainActivity) : WebChromeClient() {

    // --- Sélecteur de fichiers (input type=file) ---
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        val params = fileChooserParams ?: return false
        activity.filePathCallback = filePathCallback
        activity.fileChooserLauncher.launch(params.createIntent())
        return true
    }

    // --- Vidéo plein écran ---
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        activity.customView = view
        activity.customViewCallback = callback
        activity.findViewById<FrameLayout>(R.id.main).addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        activity.webView.visibility = View.GONE
    }

    override fun onHideCustomView() {
        val view = activity.customView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        activity.webView.visibility = View.VISIBLE
        activity.customViewCallback?.onCustomViewHidden()
        activity.customView = null
        activity.customViewCallback = null
    }

    // --- Caméra et micro demandés par la page ---
    override fun onPermissionRequest(request: PermissionRequest) {
        val wanted = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }
        if (wanted.isEmpty()) request.deny() else request.grant(wanted.toTypedArray())
    }
}
