/*
 * Shared test pieces: a JUnit rule that runs a fresh FleetPanel for each test on one fixed port,
 * plus AppRule helpers for the app's preferences, for counting and waiting for text, and for
 * filling the login form.
 */
package com.zaldefen.delivery

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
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
        /**
         * Binding port 0 and closing the socket only finds a free port and does not reserve it.
         * The property is set once, when the companion first loads, before the client reads it.
         */
        val PORT = ServerSocket(0).use { it.localPort }
            .also { System.setProperty("fleet.baseUrl", "http://127.0.0.1:$it/") }
    }
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * This file name must match the one the app writes to, or every preference check reads nothing.
 */
val AppRule.prefs: SharedPreferences get() = activity.getSharedPreferences("mood_fleet_gps", Context.MODE_PRIVATE)

fun AppRule.countText(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

/**
 * The test fails if the text has not appeared within 5 s.
 */
fun AppRule.waitForText(text: String, substring: Boolean = false) = waitUntil(5_000) { countText(text, substring) > 0 }

/** Types the rider code and PIN and presses the login button. */
fun AppRule.enter(code: String, pin: String, button: String = "Entrar y activar GPS") {
    onNodeWithText("Código motorizado").performTextInput(code)
    onNodeWithText("PIN").performTextInput(pin)
    onNodeWithText(button).performClick()
}
