// Stand-in for com.github.gzuliyujiang.oaid, which no reachable registry serves: the calls the app makes.
package com.github.gzuliyujiang.oaid

/** Receives the OAID, or why there is none. */
interface IGetter {
    fun onOAIDGetComplete(result: String)
    fun onOAIDGetError(error: Exception)
}
