package ru.velravo.wms.tsd

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app on Robolectric, the Android host here: TsdApplication, then MainActivity with
 * SyncEngine.serverUrl taken from -Dwms.serverUrl, and prints what the screen shows.
 * Not part of the test run; README.md gives the command.
 */
@RunWith(AndroidJUnit4::class)
class TsdStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ApplicationProvider.getApplicationContext<TsdApplication>().syncEngine.serverUrl =
            System.getProperty("wms.serverUrl", "http://127.0.0.1:8080")
        ActivityScenario.launch(MainActivity::class.java).use {
            println(compose.onRoot().printToString())
        }
    }
}
