/*
 * Runs Nearby Connections advertising and discovery together under SERVICE_ID, so each device both
 * offers itself and connects to the endpoints it finds. Found endpoints are asked to connect, and
 * every incoming connection is accepted. Once a connection succeeds, this device sends its code
 * and vector as one byte payload. Payloads from the other side are split and handed to onPeer.
 * start must run before any callback fires, because the callbacks read the myCode and myVectorB64
 * that it sets.
 */
package com.lanmezo.paradise.mesh

import android.content.Context
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy

/**
 * Google Nearby Connections wrapper.
 *
 * Advertises and discovers at the same time with Strategy.P2P_CLUSTER, accepts every
 * connection and sends "<code>|<vectorB64>" to each connected endpoint.
 */
class ParadiseNearbyMesh(
  private val context: Context,
  private val onPeer: (code: String, vectorB64: String?) -> Unit,
) {
  private val SERVICE_ID = "com.lanmezo.paradise.kairos"
  /**
   * Created on first use, so constructing this object does not touch Play services.
   */
  private val client: ConnectionsClient by lazy { Nearby.getConnectionsClient(context) }

  private var myCode: String = ""
  private var myVectorB64: String? = null

  private val payloadCb = object : PayloadCallback() {
    override fun onPayloadReceived(endpointId: String, payload: Payload) {
      // Only byte payloads are handled; asBytes gives null for other kinds, and those are dropped.
      // The split keeps everything after the first bar as the vector, so "ABCDEFGH|x|y" gives code
      // "ABCDEFGH" and vector "x|y". A message without a bar gives a null vector. No length check
      // is made on the code here.
      val bytes = payload.asBytes() ?: return
      val msg = String(bytes, Charsets.UTF_8)
      // Format: "<code>|<vectorB64>"
      val parts = msg.split("|", limit = 2)
      onPeer(parts[0], parts.getOrNull(1))
    }
    override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
  }

  private val lifecycleCb = object : ConnectionLifecycleCallback() {
    override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
      // Both sides accept in this handler, so a connection completes once each side's callback has
      // run.
      client.acceptConnection(endpointId, payloadCb)
    }
    override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
      if (result.status.isSuccess) {
        // On connect, exchange vectors.
        val msg = "$myCode|${myVectorB64 ?: ""}".toByteArray(Charsets.UTF_8)
        client.sendPayload(endpointId, Payload.fromBytes(msg))
      }
    }
    override fun onDisconnected(endpointId: String) {}
  }

  private val discoveryCb = object : EndpointDiscoveryCallback() {
    override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
      // The endpoint name is the first 8 characters of the code, the same name used when
      // advertising.
      client.requestConnection(myCode.take(8), endpointId, lifecycleCb)
    }
    override fun onEndpointLost(endpointId: String) {}
  }

  fun start(code: String, vectorB64: String?) {
    myCode = code
    myVectorB64 = vectorB64
    val advOpts = AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build()
    val discOpts = DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build()
    // Advertising and discovery share SERVICE_ID and strategy, which is how devices running this
    // class find one another.
    client.startAdvertising(code.take(8), SERVICE_ID, lifecycleCb, advOpts)
    client.startDiscovery(SERVICE_ID, discoveryCb, discOpts)
  }

  fun stop() {
    try { client.stopAdvertising(); client.stopDiscovery(); client.stopAllEndpoints() } catch (_: Exception) {}
  }
}
