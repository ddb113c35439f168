/*
 * One discovered host: its IP, its labels, whether mDNS found it, and whether it serves HTTP.
 */
package com.example.portscanner

data class DeviceResult(
    val ip: String,
    val isMdns: Boolean,
    val deviceType: String,
    val serviceType: String,
    val hasHttp: Boolean
)
