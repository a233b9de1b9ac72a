package fr.lanbenex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class SetupWebViewChromeClientTest {

    private val activity = launch().get()
    private val chrome = shadowOf(activity.webView).webChromeClient

    /**
     * Robolectric has no WebView engine: parseResult asks the engine's statics, so this stands in for
     * that one call as the engine answers it (the picked data URI, or null when cancelled).
     */
    private fun <T> withEngine(block: () -> T): T {
        fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args -> answer(m.name, args ?: arrayOf()) })
        val statics = proxy(WebViewFactoryProvider.Statics::class.java) { name, args ->
            val data = (args[1] as Intent?)?.data
            if (name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        val field = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        field.set(null, proxy(WebViewFactoryProvider::class.java) { name, _ -> if (name == "getStatics") statics else null })
        try {
            return block()
        } finally {
            field.set(null, null)
        }
    }

    @Test
    fun fileInputOpensThePickerAndHandsThePickBack() = withEngine {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val picked = mutableListOf<Array<Uri>?>()
        val page = ValueCallback<Array<Uri>> { picked += it }
        val photo = Uri.parse("content://media/photo/1")

        shadowOf(activity).clearNextStartedActivities()
        assertTrue(chrome.onShowFileChooser(activity.webView, page, params))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))

        chrome.onShowFileChooser(activity.webView, page, params)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)

        assertEquals(2, picked.size)
        assertArrayEquals(arrayOf(photo), picked[0])
        assertNull(picked[1])
        assertNull(activity.filePathCallback)
    }

    @Test
    fun fullscreenVideoShowsOverTheWebViewThenLeaves() {
        val video = View(activity)
        var hidden = false
        chrome.onShowCustomView(video) { hidden = true }
        assertSame(activity.findViewById(R.id.main), video.parent)
        assertEquals(View.GONE, activity.webView.visibility)

        chrome.onHideCustomView()
        assertNull(video.parent)
        assertNull(activity.customView)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertTrue(hidden)
    }

    @Test
    fun pageCameraAndMicrophoneRequestsAreGranted() {
        var granted: Array<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(ROOT)
            override fun getResources() =
                arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
    }
}
