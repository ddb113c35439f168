/*
 * Runs a one-button mDNS search for HTTP services on the Wi-Fi network and lists each host found.
 * A tap starts or stops the search depending on MdnsScanner.isScanning. Starting first checks the
 * Wi-Fi address, then puts the screen into scanning mode, clears the list and passes three
 * callbacks to the scanner. Those callbacks arrive off the main thread, so each posts its work
 * with runOnUiThread. A finished scan restores the screen through onComplete, while a manual stop
 * restores it directly because no callback follows.
 */
package com.example.portscanner

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.portscanner.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * All three lateinit fields are set in onCreate before the click listener exists, so no
     * handler can reach them uninitialized.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var mdnsScanner: MdnsScanner
    private lateinit var adapter: DeviceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The scanner looks up the Wi-Fi service through applicationContext, so passing the
        // activity here does not tie that lookup to the activity.
        mdnsScanner = MdnsScanner(this)
        adapter = DeviceAdapter(this)

        binding.devicesRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.devicesRecyclerView.adapter = adapter

        binding.mdnsScanButton.setOnClickListener {
            // The scanner resets isScanning itself when its wait ends and JmDNS is closed, so after
            // that the next tap starts a new scan.
            if (mdnsScanner.isScanning) {
                stopMdnsScan()
            } else {
                startMdnsScan()
            }
        }
    }

    private fun startMdnsScan() {
        // Проверяем IP-адрес
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The int is 0 when there is no Wi-Fi connection, and it holds the first octet in its low
        // byte, so 0x0101A8C0 converts below to 192.168.1.1.
        val ipAddress = wifiManager.connectionInfo.ipAddress
        
        // Returning here, before any UI change, leaves the ready screen and the button label
        // untouched.
        if (ipAddress == 0) {
            Toast.makeText(this, "Не удалось получить IP адрес. Проверьте подключение к Wi-Fi.", Toast.LENGTH_LONG).show()
            return
        }

        // Converting IP
        val ipString = "${ipAddress and 0xff}.${ipAddress shr 8 and 0xff}." +
            "${ipAddress shr 16 and 0xff}.${ipAddress shr 24 and 0xff}"

        // Проверяем, не эмулятор ли это
        if (ipString.startsWith("10.0.2.") || ipString.startsWith("10.0.3.")) {
            // This only warns; the scan still goes ahead.
            Toast.makeText(this, 
                "⚠️ Эмулятор! mDNS может не работать через NAT.\nИспользуйте реальное устройство.", 
                Toast.LENGTH_LONG).show()
        }
        
        // Переводим UI в режим сканирования
        binding.statusTextView.text = getString(R.string.status_scanning)
        // With the label switched to stop, the next tap reaches stopMdnsScan while isScanning is
        // true.
        binding.mdnsScanButton.text = getString(R.string.stop_button)
        binding.progressBar.visibility = View.VISIBLE
        binding.progressText.visibility = View.VISIBLE
        // This text is short-lived because onScanStart replaces it synchronously inside
        // startScanning.
        binding.progressText.text = "Поиск mDNS устройств (порт 80)..."
        
        // Очищаем адаптер
        adapter.clear()

        mdnsScanner.startScanning(
            onServiceFound = { device ->
                runOnUiThread {
                    // The new device is assumed to be appended at the end, so its index is
                    // itemCount - 1.
                    adapter.addDevice(device)
                    // Прокручиваем ко вновь добавленному устройству
                    binding.devicesRecyclerView.scrollToPosition(adapter.itemCount - 1)
                }
            },
            onComplete = { count ->
                runOnUiThread {
                    // This mirrors the reset in stopMdnsScan but reports completion instead of
                    // ready.
                    binding.statusTextView.text = getString(R.string.status_completed)
                    binding.mdnsScanButton.text = getString(R.string.mdns_scan_button)
                    binding.progressBar.visibility = View.GONE
                    binding.progressText.visibility = View.GONE
                    
                    // The count is the number of distinct host addresses, not the number of
                    // services.
                    if (count == 0) {
                        Toast.makeText(this, R.string.no_mdns_devices_found, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, getString(R.string.mdns_devices_found, count), Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onScanStart = {
                runOnUiThread {
                    binding.progressText.text = "Сканирование mDNS..."
                }
            }
        )
    }

    /**
     * Stopping ends the scanner's worker, which then reports nothing, so the ready screen stays.
     */
    private fun stopMdnsScan() {
        // Returns only after the worker has finished and JmDNS is closed, so the UI below is reset
        // after the scan has truly ended.
        mdnsScanner.stopScanning()
        
        binding.statusTextView.text = getString(R.string.status_ready)
        binding.mdnsScanButton.text = getString(R.string.mdns_scan_button)
        binding.progressBar.visibility = View.GONE
        binding.progressText.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // This releases the multicast lock and JmDNS if a scan is still open, and does nothing
        // when idle.
        mdnsScanner.stopScanning()
    }
}
