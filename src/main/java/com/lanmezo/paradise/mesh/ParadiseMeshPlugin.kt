/*
 * Exposes a Capacitor plugin that broadcasts a device code over BLE manufacturer data and scans
 * for other devices' codes. It also starts the Nearby Connections and Wi-Fi Direct helpers with
 * the same code. startAdvertising and startScanning keep their advertiser or scanner and its
 * callback in fields, so a later call or stopAll can stop them. stopAll ends every tier and clears
 * those fields. Every tier reports peers through one "peer" event: the helpers send code, vector
 * and tier name through peerReporter, while the BLE scan sends code and signal strength.
 */
package com.lanmezo.paradise.mesh

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission

/**
 * Paradise device-mesh, Android side.
 *
 * Tiers:
 *   1. BLE advertise/scan: the code is sent as manufacturer data.
 *   2. Google Nearby Connections (Strategy.P2P_CLUSTER), started alongside BLE advertising.
 *   3. Wi-Fi Direct, started alongside them too.
 *
 * Found peers are reported to JS as "peer" events.
 */
@CapacitorPlugin(
  name = "ParadiseMesh",
  permissions = [
    Permission(
      strings = [
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION,
      ],
      alias = "ble"
    )
  ]
)
class ParadiseMeshPlugin : Plugin() {

  private var advertiser: BluetoothLeAdvertiser? = null
  private var scanner: BluetoothLeScanner? = null
  private var advCb: AdvertiseCallback? = null
  private var scanCb: ScanCallback? = null
  private var nearby: ParadiseNearbyMesh? = null
  private var wifiDirect: ParadiseWifiDirectMesh? = null

  /**
   * Returns null when the system has no Bluetooth service, and callers reject the call in that
   * case.
   */
  private fun adapter(): BluetoothAdapter? {
    val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return mgr?.adapter
  }

  @PluginMethod
  fun startAdvertising(call: PluginCall) {
    // Each guard returns the rejection, so nothing starts unless a code, an adapter and an
    // advertiser are all present.
    val code = call.getString("code") ?: return call.reject("code required")
    val adapter = adapter() ?: return call.reject("no bluetooth")
    val adv = adapter.bluetoothLeAdvertiser ?: return call.reject("BLE advertise unsupported")
    // An earlier start that stopAll didn't end is stopped first.
    try { advCb?.let { advertiser?.stopAdvertising(it) } } catch (_: Exception) {}
    try { nearby?.stop() } catch (_: Exception) {}
    try { wifiDirect?.stop() } catch (_: Exception) {}
    // Stored so that stopAll and the next start stop advertising on the same advertiser the
    // callback was registered with.
    advertiser = adv

    val settings = AdvertiseSettings.Builder()
      .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
      .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
      .setConnectable(false)
      .build()

    // The code's ASCII bytes go in under MANUFACTURER_ID, the same key the scan reads. The device
    // name is left out, so the code is the only payload. A code too long for the advertising
    // packet makes the start fail through onStartFailure.
    val data = AdvertiseData.Builder()
      .addManufacturerData(MANUFACTURER_ID, code.toByteArray(Charsets.US_ASCII))
      .setIncludeDeviceName(false)
      .build()

    // The call is settled from this callback, after startAdvertising returns. The Nearby and Wi-Fi
    // Direct tiers below start whatever the BLE outcome.
    advCb = object : AdvertiseCallback() {
      override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) { call.resolve() }
      override fun onStartFailure(errorCode: Int) { call.reject("advertise failed: $errorCode") }
    }
    try { adv.startAdvertising(settings, data, advCb) } catch (e: SecurityException) { call.reject("permission: ${e.message}") }

    // Spin up Nearby Connections (multi-hop) on the same code.
    try {
      // A new helper replaces the one stopped above. Both helpers get the optional vectorB64 from
      // the call, which is null when it is absent.
      nearby = ParadiseNearbyMesh(context, peerReporter("nearby"))
      nearby?.start(code, call.getString("vectorB64"))
    } catch (_: Throwable) { /* Nearby is optional; failures are ignored. */ }

    // And Wi-Fi Direct, on the same code.
    try {
      wifiDirect = ParadiseWifiDirectMesh(context, peerReporter("wifiDirect"))
      wifiDirect?.start(code, call.getString("vectorB64"))
    } catch (_: Throwable) { /* Wi-Fi Direct is optional; failures are ignored. */ }
  }

  /**
   * Builds the callback handed to a helper. Each reported peer becomes a "peer" event tagged with
   * the tier name, and a missing vector is sent as an empty string.
   */
  private fun peerReporter(via: String): (String, String?) -> Unit = { peerCode, peerVector ->
    notifyListeners("peer", JSObject()
      .put("code", peerCode)
      .put("vectorB64", peerVector ?: "")
      .put("via", via))
  }

  @PluginMethod
  fun startScanning(call: PluginCall) {
    val adapter = adapter() ?: return call.reject("no bluetooth")
    val s = adapter.bluetoothLeScanner ?: return call.reject("BLE scan unsupported")
    // A scan from an earlier startScanning is stopped, so only one scan callback stays registered.
    try { scanCb?.let { scanner?.stopScan(it) } } catch (_: Exception) {}
    scanner = s

    scanCb = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        // Only results with data under MANUFACTURER_ID count. The bytes are read as ASCII and
        // trimmed, and codes shorter than 8 characters are dropped, so a 6-byte payload is
        // ignored.
        val record = result.scanRecord ?: return
        val data = record.getManufacturerSpecificData(MANUFACTURER_ID)
        if (data != null) {
          val code = String(data, Charsets.US_ASCII).trim()
          if (code.length >= 8) {
            // BLE peers carry RSSI as proximity and no vectorB64, unlike the helper tiers.
            notifyListeners("peer", JSObject()
              .put("code", code)
              .put("via", "ble")
              .put("proximity", result.rssi))
          }
        }
      }
    }

    val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    // A null filter list reports every advertiser, and filtering happens in onScanResult. Unlike
    // advertising, the call resolves as soon as the scan starts.
    try { s.startScan(null, settings, scanCb) } catch (e: SecurityException) { return call.reject("permission: ${e.message}") }
    call.resolve()
  }

  @PluginMethod
  fun stopAll(call: PluginCall) {
    try {
      advCb?.let { advertiser?.stopAdvertising(it) }
      scanCb?.let { scanner?.stopScan(it) }
    } catch (_: Exception) {}
    try { nearby?.stop() } catch (_: Exception) {}
    try { wifiDirect?.stop() } catch (_: Exception) {}
    // Clearing the callbacks makes a second stopAll skip the BLE stops, and the next start builds
    // fresh helpers.
    advCb = null; scanCb = null; nearby = null; wifiDirect = null
    call.resolve()
  }

  @PluginMethod
  fun capabilities(call: PluginCall) {
    // Report which tiers the device can drive so the JS layer can degrade gracefully.
    val a = adapter()
    // BLE counts only when the adapter exists, is switched on and can advertise. Scanning support
    // is not checked separately.
    val ble = a != null && a.isEnabled && a.bluetoothLeAdvertiser != null
    // Nearby Connections is always reported as available.
    val nearby = true
    val wifiDirect = context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI_DIRECT)
    val ultrasound = true  // JS-driven.
    call.resolve(JSObject()
      .put("ble", ble).put("nearby", nearby).put("wifiDirect", wifiDirect).put("ultrasound", ultrasound))
  }

  private val MANUFACTURER_ID = 20296 // BLE manufacturer id carrying the code
}
