// Starts the stand-ins for the API server and the relay on 127.0.0.1 (runs by hand only, not part of the app).
package com.quavivia.stubs

/** args: [API port] (default 8080). Runs until killed; codes and remote ADB commands are printed here. */
fun main(args: Array<String>) {
    val relay = RelayStandIn("127.0.0.1").start()
    val api = ApiStandIn(relay, "127.0.0.1", args.getOrNull(0)?.toInt() ?: 8080).start()
    println("[stand-ins] API server: ${api.baseUrl} (point the app at it with -Dquavivia.api.server=${api.baseUrl})")
    println("[stand-ins] relay: tunnel port ${relay.tunnelPort}, data port ${relay.dataPort}, sstp port ${relay.sstpPort}")
    Thread.currentThread().join()
}
