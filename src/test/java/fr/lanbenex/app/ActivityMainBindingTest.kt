package fr.lanbenex.app

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import fr.lanbenex.app.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityMainBindingTest {

    @Test
    fun bindsTheInflatedLayout() {
        val activity = launch().get()
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(activity))
        assertSame(binding.root, binding.main)
        assertEquals(R.id.main, binding.root.id)
        assertSame(binding.nfsWebView, binding.root.findViewById(R.id.nfsWebView))
        assertSame(binding.refreshLoader, binding.root.findViewById(R.id.refreshLoader))
        assertSame(binding.splashVideo, binding.root.findViewById(R.id.splashVideo))
    }

    @Test
    fun missingChildThrowsNamingItsId() {
        val context = RuntimeEnvironment.getApplication()
        val root = FrameLayout(context)
        root.addView(WebView(context).apply { id = R.id.nfsWebView })
        try {
            ActivityMainBinding.bind(root)
            fail()
        } catch (e: NullPointerException) {
            assertEquals("Missing required view with ID: fr.lanbenex.app:id/refreshLoader", e.message)
        }
    }
}
