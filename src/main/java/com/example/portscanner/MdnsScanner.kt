/*
 * Discovers _http._tcp services on the local Wi-Fi network with JmDNS on a background thread and
 * reports one DeviceResult per host address. startScanning takes a multicast lock, binds JmDNS to
 * the Wi-Fi address and resolves every added service. It then waits up to five seconds on a latch
 * that stopScanning can release early. stopScanning releases that latch, joins the worker, closes
 * JmDNS and the lock, and only then clears isScanning. Only a scan that was not stopped calls
 * onComplete.
 */
package com.example.portscanner

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlin.concurrent.thread

class MdnsScanner(private val context: Context) {
    private var jmdns: JmDNS? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var worker: Thread? = null
    /**
     * This latch starts at zero, so counting it down before any scan has run does nothing.
     */
    private var stopSignal = CountDownLatch(0)

    var isScanning = false
        private set

    fun startScanning(
        onServiceFound: (DeviceResult) -> Unit,
        onComplete: (Int) -> Unit,
        onScanStart: () -> Unit
    ) {
        // A second start while one scan is open is ignored.
        if (isScanning) return
        isScanning = true
        // Each scan gets its own latch, and the worker waits on this local one, so a later scan
        // replacing stopSignal never shortens an older worker's wait.
        val stopped = CountDownLatch(1)
        stopSignal = stopped
        // Runs on the caller's thread before the worker starts.
        onScanStart()

        worker = thread(start = true, name = "mDNS-Thread") {
            // Keyed by host address, so a host that advertises several services is reported once,
            // under its first resolved name.
            val foundDevices = mutableMapOf<String, String>()
            try {
                // 1. Захватываем multicast-блокировку
                val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // Without a held multicast lock, Android may filter out the multicast replies that
                // mDNS relies on.
                multicastLock = wifi.createMulticastLock("PortScannerMdnsLock").apply {
                    setReferenceCounted(true)
                    acquire()
                }

                val ip = getIpAddress(wifi)
                // Throwing sends control to the catch and then to the finally, which closes
                // everything and reports a count of 0.
                if (ip == "0.0.0.0") throw Exception("No WiFi connection")

                jmdns = JmDNS.create(InetAddress.getByName(ip), "PortScanner")

                // 2. Слушаем сервисы
                val serviceType = "_http._tcp.local."
                jmdns?.addServiceListener(serviceType, object : ServiceListener {
                    override fun serviceAdded(event: ServiceEvent) {
                        // serviceAdded carries only a type and a name, so this requests
                        // resolution, and the resolved record arrives later in serviceResolved.
                        jmdns?.requestServiceInfo(event.type, event.name)
                    }

                    override fun serviceRemoved(event: ServiceEvent) {}

                    override fun serviceResolved(event: ServiceEvent) {
                        // Only the first address of a resolved service is used.
                        val hostAddress = event.info.inetAddresses.firstOrNull()?.hostAddress

                        if (hostAddress != null && !foundDevices.containsKey(hostAddress)) {
                            foundDevices[hostAddress] = event.name
                            // This runs on a JmDNS thread, not on the caller's thread.
                            onServiceFound(
                                DeviceResult(
                                    ip = hostAddress,
                                    isMdns = true,
                                    deviceType = event.name,
                                    serviceType = event.type,
                                    hasHttp = true
                                )
                            )
                        }
                    }
                })

                // 3. Ждём
                stopped.await(5, TimeUnit.SECONDS)
            } catch (e: Exception) {
                // Errors are only logged, so the caller learns of a failure only through a low
                // count.
                Log.e("MdnsScanner", "Scanning error: ${e.message}")
            } finally {
                // A stopped scan reports nothing, and stopScanning closes it once this worker ends.
                // Otherwise stopping comes before onComplete, so isScanning is already false when
                // the UI resets and a new scan can start.
                if (stopped.count > 0) {
                    stopScanning()
                    onComplete(foundDevices.size)
                }
            }
        }
    }

    fun stopScanning() {
        // Returns early when nothing is running and nothing is open, so repeated stops are
        // harmless.
        if (!isScanning && jmdns == null) return
        // Ends the worker's wait, and lets it finish before closing, so that no worker outlives
        // its scan or touches a newer one.
        stopSignal.countDown()
        // When the worker calls this from its own finally, it skips joining itself, which would
        // never return.
        worker?.takeIf { it != Thread.currentThread() }?.join()
        try {
            jmdns?.close()
            jmdns = null
            // The lock is released only if it is held, so a second release cannot unbalance the
            // reference count.
            if (multicastLock?.isHeld == true) multicastLock?.release()
            multicastLock = null
        } catch (e: Exception) {
            Log.e("MdnsScanner", "Stop error: ${e.message}")
        }
        // Only a closed scan counts as stopped, so no tap starts a new one while this one closes.
        isScanning = false
    }

    /**
     * This uses the same low-byte-first conversion as the activity, and Locale.US keeps the digits
     * ASCII for InetAddress.getByName.
     */
    private fun getIpAddress(wifiManager: WifiManager): String {
        val ip = wifiManager.connectionInfo.ipAddress
        if (ip == 0) return "0.0.0.0"
        return String.format(
            Locale.US,
            "%d.%d.%d.%d",
            (ip and 0xff), (ip shr 8 and 0xff), (ip shr 16 and 0xff), (ip shr 24 and 0xff)
        )
    }
}
