// Stand-in for Google Play services' Nearby Connections API, which no registry serves: only the
// members this app calls. Play services connects devices; here every client is an endpoint in this
// one process, and callbacks come on the main thread as Play services delivers them.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
  /**
   * Ignores the context, which Play services needs to reach its service, and each call here gives
   * a new, separate endpoint.
   */
  @JvmStatic
  fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient()
}
