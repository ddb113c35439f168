/*
 * Runs the activity's mDNS scan end to end against JmDNS responders bound to loopback addresses,
 * with Robolectric supplying the Wi-Fi address and the main looper. Tests tap the scan button and
 * pump the looper with waitFor until a condition holds. They then check the screen, the toast and
 * the scanner's private state, which they read by reflection. tearDown stops the scanner and
 * closes every responder after each test.
 */
package com.example.portscanner

import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.jmdns.impl.JmDNSImpl
import javax.jmdns.impl.ServiceInfoImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** The scan jobs against real JmDNS responders on loopback: run inside ../shared/lo-only. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * Every JmDNS that responders() creates, kept so that tearDown can close them.
     */
    private val responders = mutableListOf<JmDNS>()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The activity's private scanner, read by reflection. Its jmdns, multicastLock, stopSignal and
     * worker fields are read the same way.
     */
    private val scanner: MdnsScanner = activity.field("mdnsScanner")

    @After
    fun tearDown() {
        // Ends any scan a test left running, such as one that was tapped but never awaited.
        scanner.stopScanning()
        responders.forEach { it.close() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    private fun wifiAddress(ip: String?) {
        val info = ShadowWifiInfo.newInstance()
        // With null, the WifiInfo carries no address, which sets up the no-Wi-Fi case.
        if (ip != null) shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        shadowOf(wifi).setConnectionInfo(info)
    }

    /** The devices of the network: a JmDNS on each address, with an `_http._tcp` service for each name. */
    private fun responders(vararg hosts: Pair<String, List<String>>) {
        // Each host gets its own JmDNS bound to its IP, and each name becomes one _http._tcp
        // service on port 80 with empty text. For example, the first test builds two JmDNS
        // instances and three services.
        val services = hosts.flatMap { (ip, names) ->
            val jmdns = JmDNS.create(InetAddress.getByName(ip), "host-$ip").also { responders += it }
            names.map { ServiceInfo.create("_http._tcp.local.", it, 80, "").also(jmdns::registerService) }
        }
        // As on a real network, the devices have announced themselves before the scan starts.
        services.forEach { (it as ServiceInfoImpl).waitForAnnounced(10_000) }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun tap() = activity.findViewById<View>(R.id.mdnsScanButton).performClick()
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Checks done before each step and advances the main looper by 20 ms between checks, so that
     * UI updates posted by the scan thread get run. The limit is wall-clock time, so 10 gives 10
     * 000 ms of real time.
     */
    private fun waitFor(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.devicesRecyclerView)

    /** The rows on the screen, in IP order: each host's IP and the name it shows. */
    private fun rows(): List<Pair<String, String>> {
        val list = list()
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.ipAddressText).text.toString() to
                it.findViewById<TextView>(R.id.descriptionTextView).text.toString().substringBefore('\n')
        }.sortedBy { it.first }
    }

    /**
     * The idle screen: the given status, the button back on its scan label, and neither progress
     * view visible.
     */
    private fun assertReady(status: Int) {
        assertEquals(activity.getString(status), text(R.id.statusTextView))
        assertEquals(activity.getString(R.string.mdns_scan_button), text(R.id.mdnsScanButton))
        assertFalse(visible(R.id.progressBar) || visible(R.id.progressText))
    }

    /** Waits until the running scan holds its multicast lock and has opened JmDNS, and returns both. */
    private fun openedScan(): Pair<WifiManager.MulticastLock, JmDNSImpl> {
        // The jmdns field turning non-null marks an opened scan, and the lock is read only after
        // that.
        waitFor(10) { scanner.field<JmDNS?>("jmdns") != null }
        return scanner.field<WifiManager.MulticastLock>("multicastLock") to scanner.field("jmdns")
    }

    private fun assertClosed(scan: Pair<WifiManager.MulticastLock, JmDNSImpl>) {
        assertFalse(scanner.isScanning)
        assertFalse(scan.first.isHeld)
        assertTrue(scan.second.isCanceled)
    }

    @Test
    fun scanListsEachHostOnceAndReportsTheCount() {
        responders("127.0.0.2" to listOf("printer"), "127.0.0.3" to listOf("nas", "nas-admin"))
        wifiAddress("127.0.0.1")
        tap()
        assertEquals(activity.getString(R.string.status_scanning), text(R.id.statusTextView))
        assertEquals(activity.getString(R.string.stop_button), text(R.id.mdnsScanButton))
        assertTrue(visible(R.id.progressBar) && visible(R.id.progressText))
        val lock = openedScan().first
        assertTrue(lock.isHeld)

        // Both the scanner flag and the completed status are awaited, so the checks below see the
        // scan finished and the screen updated.
        waitFor(10) { !scanner.isScanning && text(R.id.statusTextView) == activity.getString(R.string.status_completed) }
        assertReady(R.string.status_completed)
        val rows = rows()
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), rows.map { it.first })
        assertEquals("printer", rows[0].second)
        assertTrue(rows[1].second in setOf("nas", "nas-admin"))
        // The count counts hosts, 2, not services, 3.
        assertEquals(activity.getString(R.string.mdns_devices_found, 2), ShadowToast.getTextOfLatestToast())
        assertFalse(lock.isHeld)
    }

    @Test
    fun scanWithNoResponderReportsNoneFound() {
        wifiAddress("127.0.0.1")
        tap()
        waitFor(10) { text(R.id.statusTextView) == activity.getString(R.string.status_completed) }
        assertEquals(activity.getString(R.string.no_mdns_devices_found), ShadowToast.getTextOfLatestToast())
        assertTrue(rows().isEmpty())
    }

    @Test
    fun noWifiAddressShowsTheErrorAndChangesNothing() {
        wifiAddress(null)
        // Nothing is awaited: the error and the unchanged screen are checked straight after the
        // tap.
        tap()
        assertEquals("Не удалось получить IP адрес. Проверьте подключение к Wi-Fi.", ShadowToast.getTextOfLatestToast())
        assertReady(R.string.status_ready)
        assertFalse(scanner.isScanning)
    }

    @Test
    fun emulatorAddressWarnsAndStillScans() {
        wifiAddress("10.0.2.15")
        tap()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️ Эмулятор!"))
        assertEquals(activity.getString(R.string.status_scanning), text(R.id.statusTextView))
        // Here no interface has that address, so the scan finds nothing, but it runs to its end.
        waitFor(10) { text(R.id.statusTextView) == activity.getString(R.string.status_completed) }
        assertEquals(activity.getString(R.string.no_mdns_devices_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stopTapEndsTheScanAndShowsTheReadyScreen() {
        wifiAddress("127.0.0.1")
        tap()
        val scan = openedScan()
        tap()
        assertReady(R.string.status_ready)
        assertClosed(scan)
    }

    @Test
    fun leavingTheScreenEndsTheScan() {
        wifiAddress("127.0.0.1")
        tap()
        val scan = openedScan()
        // Tearing the activity down must end the scan by itself, with no stop tap.
        controller.pause().stop().destroy()
        assertClosed(scan)
    }

    @Test
    fun scanAgainRightAfterStopRunsItsOwnWaitAndCount() {
        responders("127.0.0.2" to listOf("printer"), "127.0.0.3" to listOf("nas"))
        wifiAddress("127.0.0.1")
        tap()
        waitFor(10) { list().adapter!!.itemCount == 2 }
        // The first scan is stopped once both hosts are listed, and the second tap starts a new
        // scan at once.
        tap()
        tap()
        // Timing starts at the second start, so the check of at least 5000 ms shows the new scan
        // ran its own full wait rather than ending on the first scan's timer.
        val second = System.currentTimeMillis()
        waitFor(10) { text(R.id.statusTextView) == activity.getString(R.string.status_completed) }
        assertTrue(System.currentTimeMillis() - second >= 5000)
        // Two rows and a count of 2, not four, show the second scan's results are not stacked on
        // the first's.
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), rows().map { it.first })
        assertEquals(activity.getString(R.string.mdns_devices_found, 2), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapWhileAFinishedScanClosesStopsItAndStartsNoOther() {
        wifiAddress("127.0.0.1")
        tap()
        val scan = openedScan()
        // After its five seconds the worker closes JmDNS before it reports, and the button still says stop.
        waitFor(10) { scanner.field<CountDownLatch>("stopSignal").count == 0L && scanner.field<Thread>("worker").isAlive }
        // This tap falls after JmDNS closed and the stop signal fired but before the worker
        // finished, and it must still leave the scan fully closed.
        tap()
        assertClosed(scan)
    }
}
