/*
 * Keeps the scanned hosts in an in-memory list and shows each one as a RecyclerView row with its
 * IP, its device and service type, and a browser button. Rows are only ever appended one at a time
 * by addDevice or all dropped at once by clear. Each change is followed by the matching range
 * notification, so RecyclerView updates only the rows that changed.
 */
package com.example.portscanner

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DeviceAdapter(private val context: Context) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {
    private val devices = mutableListOf<DeviceResult>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ipAddressText: TextView = view.findViewById(R.id.ipAddressText)
        val descriptionTextView: TextView = view.findViewById(R.id.descriptionTextView)
        val openBrowserButton: Button = view.findViewById(R.id.openBrowserButton)
    }

    fun clear() {
        // The size is read before clearing because it is zero afterwards, and a removal of zero
        // items would leave stale rows on screen.
        val count = devices.size
        devices.clear()
        notifyItemRangeRemoved(0, count)
    }

    fun addDevice(device: DeviceResult) {
        devices.add(device)
        // A new item always goes last, so its index is size - 1. For example, the third add
        // notifies position 2.
        notifyItemInserted(devices.size - 1)
    }

    override fun getItemCount() = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.ipAddressText.text = device.ip
        holder.descriptionTextView.text = "${device.deviceType}\n${device.serviceType}"
        // Only a host with HTTP gets the button, which opens it in a browser.
        holder.openBrowserButton.visibility = if (device.hasHttp) View.VISIBLE else View.GONE
        holder.openBrowserButton.setOnClickListener {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://${device.ip}")))
        }
    }
}
