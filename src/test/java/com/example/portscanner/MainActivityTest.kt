/*
 * Drives MainActivity through Robolectric on the JVM. The first test checks the idle screen right
 * after start-up. The second puts rows straight into the adapter, then checks their text, the
 * browser intent and the hidden button. JUnit builds a fresh instance per test, so each test gets
 * its own activity.
 */
package com.example.portscanner

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the activity through create, start, resume and visible, so its views exist and
     * are attached before any test body runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startOpensTheReadyScreen() {
        assertEquals(activity.getString(R.string.status_ready), text(R.id.statusTextView))
        assertEquals(activity.getString(R.string.mdns_scan_button), text(R.id.mdnsScanButton))
        // An adapter is already attached, but it holds no rows until something adds them.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.devicesRecyclerView).adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressText).visibility)
    }

    @Test
    fun deviceRowShowsTheHostAndOpensItsHttpInABrowser() {
        val list = activity.findViewById<RecyclerView>(R.id.devicesRecyclerView)
        val adapter = list.adapter as DeviceAdapter
        adapter.addDevice(DeviceResult("127.0.0.2", true, "printer", "_http._tcp.local.", true))
        adapter.addDevice(DeviceResult("127.0.0.3", true, "nas", "_http._tcp.local.", false))
        // Idling the main looper lets RecyclerView run its pending layout, so both rows exist as
        // children before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        val row = list.getChildAt(0)
        assertEquals("127.0.0.2", row.findViewById<TextView>(R.id.ipAddressText).text.toString())
        assertEquals("printer\n_http._tcp.local.", row.findViewById<TextView>(R.id.descriptionTextView).text.toString())
        // Robolectric records the started activity instead of launching a browser, and
        // nextStartedActivity reads that intent back.
        row.findViewById<Button>(R.id.openBrowserButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.2", intent.dataString)
        // A host without HTTP has no browser button.
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.openBrowserButton).visibility)
    }
}
