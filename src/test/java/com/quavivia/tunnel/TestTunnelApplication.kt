package com.quavivia.tunnel

import com.quavivia.stubs.FakeAndroidKeyStore

/** The app as tests start it: the Android Keystore stand-in is installed before TunnelApplication.onCreate. */
class TestTunnelApplication : TunnelApplication() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        super.onCreate()
    }
}
