/*
 * Exchanges the code and vector with Wi-Fi Direct peers over plain TCP. start builds the payload
 * line, begins peer discovery, registers for connection-change broadcasts and opens a listening
 * socket, whose accept loop runs on a daemon thread. Every socket, accepted or dialled, is handled
 * on its own thread, which writes this device's line and reads one line back. When a broadcast
 * shows this device joined a group as a client, it dials the group owner. stop unregisters the
 * receiver, closes the server to end the accept loop, and leaves the group.
 */
package com.lanmezo.paradise.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pManager
import com.google.android.gms.nearby.connection.ConnectionsClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Wi-Fi Direct (peer-to-peer Wi-Fi, no router).
 *
 * Starts peer discovery and exchanges one "<code>|<vectorB64>" line per TCP connection
 * on [PORT], both as listener and when connecting to a group owner address: once this
 * device joins a group as a client, it connects to the group owner.
 */
@Suppress("MissingPermission")
class ParadiseWifiDirectMesh(
  private val context: Context,
  private val onPeer: (code: String, vectorB64: String?) -> Unit,
) {
  private val manager: WifiP2pManager? by lazy {
    context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
  }
  private var channel: WifiP2pManager.Channel? = null
  private var server: ServerSocket? = null
  /**
   * The listener and connectTo both use this port, so both ends must agree on it.
   */
  private val PORT = 8771
  /**
   * Set by start before the server opens, so every handled socket sends the current line.
   */
  private var payload: String = ""

  private val connectionChanged = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Each connection-change broadcast queries the connection. Only a client of a formed group
      // dials, so the group owner waits on its listener.
      manager?.requestConnectionInfo(channel) { info ->
        if (info != null && info.groupFormed && !info.isGroupOwner) info.groupOwnerAddress?.hostAddress?.let { connectTo(it) }
      }
    }
  }

  fun start(code: String, vectorB64: String?) {
    payload = "$code|${vectorB64 ?: ""}"
    val m = manager ?: return
    // The null channel listener means loss of the channel is not reported.
    channel = m.initialize(context, context.mainLooper, null)
    // Both outcomes are ignored. Peers are only reached through the connection broadcast.
    m.discoverPeers(channel, object : WifiP2pManager.ActionListener {
      override fun onSuccess() {}
      override fun onFailure(reason: Int) {}
    })
    context.registerReceiver(connectionChanged, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
    // Bound here, not on the listener thread, so that a stop() right after start() closes it.
    server = try { ServerSocket(PORT) } catch (_: Exception) { null }
    listen()
  }

  private fun listen() = thread(isDaemon = true) {
    try {
      while (true) {
        // accept blocks until a peer connects. Closing the server in stop makes it throw, which
        // ends the loop; a null server breaks it.
        val sock: Socket = server?.accept() ?: break
        handle(sock)
      }
    } catch (_: Exception) {}
  }

  private fun handle(sock: Socket) = thread(isDaemon = true) {
    try {
      sock.soTimeout = 10_000 // a peer that never ends its line doesn't hold the thread forever
      val out = OutputStreamWriter(sock.getOutputStream())
      // Each side writes before reading, so neither end waits on the other.
      out.write(payload + "\n"); out.flush()
      val br = BufferedReader(InputStreamReader(sock.getInputStream()))
      // Lines over the Nearby byte limit are dropped, and codes shorter than 8 characters are
      // ignored. The split keeps later bars inside the vector.
      val line = readBoundedLine(br, ConnectionsClient.MAX_BYTES_DATA_SIZE) ?: return@thread
      val parts = line.split("|", limit = 2)
      if (parts[0].length >= 8) onPeer(parts[0], parts.getOrNull(1))
    } catch (_: Exception) {
    } finally { try { sock.close() } catch (_: Exception) {} }
  }

  // Reads one line of at most [max] characters; longer lines yield null.
  private fun readBoundedLine(reader: BufferedReader, max: Int): String? {
    val sb = StringBuilder()
    while (true) {
      val c = reader.read()
      // End of stream returns what was read even without a newline, so "ABCDEFGH|v" followed by a
      // close gives that text. A stream closed before any character gives null.
      if (c == -1) return if (sb.isEmpty()) null else sb.toString()
      if (c == '\n'.code) break
      // The check runs before appending, so exactly max characters are accepted and the next one
      // rejects the line.
      if (sb.length >= max) return null
      sb.append(c.toChar())
    }
    // Strips the carriage return of a CRLF ending.
    if (sb.isNotEmpty() && sb[sb.length - 1] == '\r') sb.setLength(sb.length - 1)
    return sb.toString()
  }

  fun connectTo(groupOwnerAddress: String) {
    thread(isDaemon = true) {
      try {
        // Connecting blocks, so it runs on its own thread, and handle then starts another thread
        // for the exchange.
        val sock = Socket(groupOwnerAddress, PORT)
        handle(sock)
      } catch (_: Exception) {}
    }
  }

  fun stop() {
    try { context.unregisterReceiver(connectionChanged) } catch (_: Exception) {}
    try { server?.close() } catch (_: Exception) {}
    // cancelConnect drops a pending connection and removeGroup leaves a formed group, both without
    // a result listener.
    try { manager?.cancelConnect(channel, null); manager?.removeGroup(channel, null) } catch (_: Exception) {}
    try { (channel as? AutoCloseable)?.close() } catch (_: Exception) {} // closeable from API 27
    server = null
  }
}
