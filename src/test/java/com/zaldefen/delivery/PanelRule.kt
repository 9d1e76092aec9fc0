package com.zaldefen.delivery

import fleetpanel.FleetPanel
import java.io.File
import java.net.ServerSocket
import org.junit.rules.ExternalResource

/**
 * A fresh fleet panel stand-in for each test, from the shipped data file. FleetGpsClient reads
 * fleet.baseUrl once, so every test's panel listens on the same port.
 */
class PanelRule : ExternalResource() {
    lateinit var panel: FleetPanel

    override fun before() {
        panel = FleetPanel(File("stubs/fleet-panel.json"), PORT)
    }

    override fun after() {
        panel.stop()
    }

    companion object {
        val PORT = ServerSocket(0).use { it.localPort }
            .also { System.setProperty("fleet.baseUrl", "http://127.0.0.1:$it/") }
    }
}
