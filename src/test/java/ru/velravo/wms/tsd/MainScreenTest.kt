/*
 * Drives MainActivity through Compose UI tests against a stub server started per test. The tests
 * cover login, task picking with typed and broadcast scans, reloading tasks, and recording tab
 * actions offline before pushing them on reconnect. Every test logs in first, pointing the app's
 * SyncEngine at the stub's url. The tests check outcomes only through visible text, waiting for
 * each expected string because loading, scanning and syncing finish asynchronously.
 */
package ru.velravo.wms.tsd

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import ru.velravo.wms.tsd.scanner.ScannerManager

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server is the outer rule, so it starts before the activity launches and stops after the
     * activity closes; its url therefore exists when logIn reads it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Polls for up to 10 seconds and fails with a timeout if no node shows the text; substring
     * lets a partial match count.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Taps an action button and waits for its status text and for the outbox count it leaves. */
    private fun record(button: String, status: String, pending: Int) {
        click(button)
        waitFor(status)
        // Each recorded action adds one event to the outbox, so callers pass 1, 2, 3… in the order
        // they tap.
        waitFor("🔄 Синхр. ($pending)")
    }

    private fun logIn() {
        (compose.activity.application as TsdApplication).syncEngine.serverUrl = server.url
        compose.onNodeWithText("Пароль").performTextReplacement("tsd-2026")
        click("ВОЙТИ")
        waitFor("📦 Задача (3)")
        waitFor("Ячейка: A-01-01-1")
    }

    @Test
    fun loginShowsTabsAndTheFirstTask() {
        compose.onNodeWithText("WMS TSD — вход").assertExists()
        logIn()
        compose.onNodeWithText("Вход выполнен: admin@warehouse.example").assertExists()
        compose.onNodeWithText("🔄 Синхр. (0)").assertExists()
    }

    @Test
    fun scanningCellThenItemPicksTheTaskAndShowsTheNextOne() {
        logIn()
        // A barcode that does not fit the current step is rejected with a mismatch message; the
        // cell has to be confirmed before an item scan picks the task.
        compose.onNodeWithText("Штрихкод").performTextInput("0000000000000")
        click("СКАН")
        waitFor("ШК 0000000000000 не соответствует текущему шагу!")

        click("LOC-A-01-01-1")
        waitFor("Ячейка A-01-01-1 подтверждена! Сканируйте товар.")
        compose.onNodeWithText("Штрихкод").performTextInput("4607001234561")
        click("СКАН")
        waitFor("Товар BAT-12V-75AH отобран в заказ ORD-2026-0412!")
        waitFor("Ячейка: A-02-03-2")
    }

    @Test
    fun emptyTaskTabLoadsTasksFromTheServer() {
        logIn()
        // Clearing the table directly, with no UI action, must still bring the tab count to 0, so
        // the screen follows the database.
        runBlocking { (compose.activity.application as TsdApplication).database.pickTaskDao().clear() }
        waitFor("📦 Задача (0)")
        click("ЗАГРУЗИТЬ ЗАДАНИЯ С СЕРВЕРА")
        waitFor("Загружено 3 заданий с сервера.")
        waitFor("Ячейка: A-01-01-1")
    }

    @Test
    fun scannerBroadcastReachesTheScreen() {
        logIn()
        // The app receives the same broadcast the hardware scanner service sends, so this checks
        // the registered receiver path rather than the text field.
        compose.activity.sendBroadcast(
            Intent(ScannerManager.ACTION_SCAN).putExtra(ScannerManager.EXTRA_BARCODE, "LOC-A-01-01-1")
        )
        waitFor("Ячейка A-01-01-1 подтверждена! Сканируйте товар.")
    }

    @Test
    fun tabActionsWaitInTheOutboxOfflineAndArePushedOnReconnect() {
        logIn()
        val cm = compose.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // single() fails unless exactly one network callback is registered; calling it by hand
        // simulates connectivity changes without a real network.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(ShadowNetwork.newInstance(1))
        waitFor("🔴 Offline")

        click("📥 Приёмка")
        record("ПРИНЯТЬ ПЕРВУЮ ПРИЕМКУ", "Приемка ASN-2026-008 подтверждена. Записано в WAL!", 1)
        record("ПРИНЯТЬ 10 шт BAT-12V-75AH В STAGING", "Принято 10 шт BAT-12V-75AH в зону STAGING! Записано в WAL.", 2)
        record("ПОДТВЕРДИТЬ РАЗМЕЩЕНИЕ", "Паллета размещена в ячейку A-01-01-2! Записано в WAL.", 3)

        click("🏷️ Печать")
        waitFor("ПЕЧАТЬ LBL-01")
        record("ПЕЧАТЬ LBL-01", "Этикетка LBL-01 отправлена на печать. Записано в WAL.", 4)

        click("📍 Ячейки")
        waitFor("B-05-02-1", substring = true)
        record("ОТПРАВИТЬ СЛЕПОЙ ПЕРЕСЧЕТ", "Факт счёта (12 шт) зафиксирован вслепую! Записано в WAL.", 5)
        record("ОТКЛОНИТЬ СПИСАНИЕ (2)", "Подтверждение нуля (0 шт) записано в WAL!", 6)

        click("🔧 Дефекты")
        waitFor("Порез боковины", substring = true)
        record("Выполнить обслуживание", "Обслуживание АКБ записано в WAL.", 7)
        record("ТО АКБ ВЫПОЛНЕНО", "ТО АКБ зафиксировано (12.8V). Записано в WAL!", 8)

        // Opening the sync tab shows the eight queued events; the reconnect below must push all of
        // them and bring the count to 0.
        click("🔄 Синхр. (8)")
        waitFor("Ожидают отправки: 8")
        callback.onAvailable(ShadowNetwork.newInstance(1))
        waitFor("Ожидают отправки: 0")
        waitFor("🟢 Online")
    }
}
