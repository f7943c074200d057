/*
 * The host's part of a start here, where Robolectric stands in for the device: installs the
 * keystore stand-in, starts the portal replacement on a loopback port with a demo account and
 * points the app's API setting at it.
 */
package com.renrolio.link.stubs

object DemoHost {
    const val EMAIL = "demo@renrolio.example"
    const val PASSWORD = "demo-password"
    const val NAME = "Demo User"

    fun start(): PortalServer {
        AndroidKeyStoreStandIn.install()
        val portal = PortalServer().start()
        portal.addAccount(EMAIL, PASSWORD, NAME)
        System.setProperty("renrolio.api.base.url", portal.baseUrl)
        return portal
    }
}
