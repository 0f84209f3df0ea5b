// Stand-in for Nearby Connections' API (see ../Nearby.kt): the members this app calls.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status

class Strategy private constructor() {
  companion object {
    @JvmField val P2P_CLUSTER = Strategy()
  }
}

// Every strategy finds every endpoint of this process.
class AdvertisingOptions private constructor() {
  class Builder {
    fun setStrategy(strategy: Strategy) = this
    fun build() = AdvertisingOptions()
  }
}

class DiscoveryOptions private constructor() {
  class Builder {
    fun setStrategy(strategy: Strategy) = this
    fun build() = DiscoveryOptions()
  }
}

class ConnectionInfo
class DiscoveredEndpointInfo
class ConnectionResolution(val status: Status)
class PayloadTransferUpdate

class Payload private constructor(private val bytes: ByteArray) {
  fun asBytes(): ByteArray? = bytes

  companion object {
    @JvmStatic fun fromBytes(bytes: ByteArray) = Payload(bytes)
  }
}

abstract class ConnectionLifecycleCallback {
  abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
  abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
  abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
  abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
  abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
  abstract fun onPayloadReceived(endpointId: String, payload: Payload)
  abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

/** An endpoint that sees every other one in this process; its state is touched on the main thread only. */
class ConnectionsClient internal constructor() {
  private class Link(val peer: ConnectionsClient, val callback: ConnectionLifecycleCallback) {
    var payloadCallback: PayloadCallback? = null
    var connected = false
  }

  private val id = "EP${nextId++}"
  private var advertising: String? = null
  private var advertisingCallback: ConnectionLifecycleCallback? = null
  private var discovering: String? = null
  private var discoveryCallback: EndpointDiscoveryCallback? = null
  private val links = HashMap<String, Link>()

  /**
   * Calls return nothing here, whereas Play services returns a Task that reports failure; the name
   * and options are ignored.
   */
  fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions) = onMain {
    advertising = serviceId
    advertisingCallback = callback
    endpoints.add(this)
    // DiscoveredEndpointInfo is empty here, whereas Play services gives the discoverer the
    // endpoint's name and service id.
    endpoints.filter { it.discovering == serviceId && it !== this }.forEach { it.discoveryCallback?.onEndpointFound(id, DiscoveredEndpointInfo()) }
  }

  fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions) = onMain {
    discovering = serviceId
    discoveryCallback = callback
    endpoints.add(this)
    endpoints.filter { it.advertising == serviceId && it !== this }.forEach { callback.onEndpointFound(it.id, DiscoveredEndpointInfo()) }
  }

  // Fails, as nothing happens, towards an endpoint that isn't advertising or is linked with this one already.
  fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback) = onMain {
    val target = endpoints.find { it.id == endpointId && it.advertising != null } ?: return@onMain
    if (links.containsKey(endpointId)) return@onMain
    links[endpointId] = Link(target, callback)
    target.links[id] = Link(this, target.advertisingCallback!!)
    callback.onConnectionInitiated(endpointId, ConnectionInfo())
    target.advertisingCallback!!.onConnectionInitiated(id, ConnectionInfo())
  }

  // The connection stands once both sides accept it.
  fun acceptConnection(endpointId: String, callback: PayloadCallback) = onMain {
    val link = links[endpointId] ?: return@onMain
    link.payloadCallback = callback
    val back = link.peer.links[id] ?: return@onMain
    if (back.payloadCallback == null || link.connected) return@onMain
    link.connected = true
    back.connected = true
    link.callback.onConnectionResult(endpointId, ConnectionResolution(Status.RESULT_SUCCESS))
    back.callback.onConnectionResult(id, ConnectionResolution(Status.RESULT_SUCCESS))
  }

  fun sendPayload(endpointId: String, payload: Payload) = onMain {
    // There is no size check and there are no transfer updates, whereas Play services refuses
    // BYTES payloads over MAX_BYTES_DATA_SIZE and calls onPayloadTransferUpdate.
    val link = links[endpointId]?.takeIf { it.connected } ?: return@onMain
    link.peer.links[id]?.payloadCallback?.onPayloadReceived(id, payload)
  }

  /**
   * onEndpointLost is never called here, whereas Play services calls it on discoverers when an
   * endpoint goes away.
   */
  fun stopAdvertising() = onMain { advertising = null }

  fun stopDiscovery() = onMain { discovering = null }

  fun stopAllEndpoints() = onMain {
    links.values.forEach { link -> link.peer.links.remove(id)?.let { if (it.connected) it.callback.onDisconnected(id) } }
    links.clear()
    endpoints.remove(this)
  }

  companion object {
    const val MAX_BYTES_DATA_SIZE = 32768 // the cap of a BYTES payload

    private var nextId = 1
    private val endpoints = LinkedHashSet<ConnectionsClient>()

    private fun onMain(block: () -> Unit) {
      Handler(Looper.getMainLooper()).post(block)
    }
  }
}
