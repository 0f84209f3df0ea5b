// Stand-in for Google Play services' Status (see stubs/nearby/.../nearby/Nearby.kt).
package com.google.android.gms.common.api

class Status(val statusCode: Int) {
  val isSuccess: Boolean get() = statusCode <= 0

  companion object {
    @JvmField val RESULT_SUCCESS = Status(0)
  }
}
