/*
 * Runs one SSTP session over a socket, upgrading it to server-side TLS first when an SSLContext is
 * configured. serve builds a fresh SstpServerEngine for each call and gives it the connection's
 * streams. listenOnce binds, accepts a single client and serves it.
 */
package com.quavivia.sstpserver

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

class SocketSstpServer(
    private val config: SstpServerConfig = SstpServerConfig(),
    private val authenticator: PppAuthenticator = RejectAllPppAuthenticator,
    private val packetGateway: PacketGateway = NoopPacketGateway,
    private val listener: SstpServerListener = object : SstpServerListener {},
    private val sslContext: SSLContext? = null
) {
    fun serve(socket: Socket): SstpSessionResult {
        socket.use {
            val connection = if (sslContext != null) wrapServerTls(socket) else socket
            // Both the TLS wrapper and the raw socket are closed on exit. The wrapper is created
            // without auto-close, so the outer use still closes the raw socket.
            connection.use {
                val engine = SstpServerEngine(config, authenticator, packetGateway, listener)
                return engine.serve(connection.getInputStream(), connection.getOutputStream())
            }
        }
    }

    fun listenOnce(port: Int, bindAddress: InetAddress? = null, backlog: Int = 50): SstpSessionResult {
        val address = InetSocketAddress(bindAddress, port)
        ServerSocket().use { serverSocket ->
            serverSocket.bind(address, backlog)
            // Only one connection is accepted, and the server socket closes when that session
            // ends.
            return serve(serverSocket.accept())
        }
    }

    // Only called when sslContext is non-null. The handshake completes here, before the engine
    // reads any bytes.
    private fun wrapServerTls(socket: Socket): SSLSocket {
        val ssl = sslContext!!
        val sslSocket = ssl.socketFactory.createSocket(
            socket,
            socket.inetAddress.hostAddress,
            socket.port,
            false
        ) as SSLSocket
        sslSocket.useClientMode = false
        sslSocket.startHandshake()
        return sslSocket
    }
}
