/*
 * Tests SyncEngine from TsdApplication against a per-test stub server: login, pulls of tasks and
 * reference lists, pushing recorded events, and holding events while offline. JUnit starts the
 * rule before @Before runs, so the stub's url is ready when the engine is pointed at it.
 */
package ru.velravo.wms.tsd.data.sync

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import ru.velravo.wms.tsd.StubServerRule
import ru.velravo.wms.tsd.TsdApplication

@RunWith(AndroidJUnit4::class)
class SyncEngineTest {
    @get:Rule
    val server = StubServerRule()

    private val app = ApplicationProvider.getApplicationContext<TsdApplication>()
    private val engine = app.syncEngine
    private val wal = app.database.offlineWalDao()

    @Before
    fun pointAtStub() {
        engine.serverUrl = server.url
    }

    /**
     * Re-reads the pending count every 50 ms; withTimeout throws if the count does not reach the
     * target within 10 seconds.
     */
    private suspend fun awaitPendingCount(count: Int) = withTimeout(10_000) {
        while (wal.getPendingCountFlow().first() != count) delay(50)
    }

    @Test
    fun loginIsRefusedWithWrongPasswordAndAcceptedWithRightOne() = runBlocking {
        assertNull(engine.login("admin@warehouse.example", "wrong"))
        assertNull(engine.authToken)
        assertNotNull(engine.login("admin@warehouse.example", "tsd-2026"))
        assertNotNull(engine.authToken)
    }

    @Test
    fun pullsFillPickTasksAndListsAndAFailedPullKeepsTheLastList() = runBlocking {
        engine.login("admin@warehouse.example", "tsd-2026")
        // fetchTasksFromServer returns the number of tasks it stored; three come back in id order.
        assertEquals(3, engine.fetchTasksFromServer())
        assertEquals(listOf("PT-1001", "PT-1002", "PT-1003"), app.database.pickTaskDao().getAllTasks().first().map { it.id })

        val base = engine.getServerBase()
        engine.pullDefects(base)
        engine.pullLabels(base)
        engine.pullCells(base)
        assertEquals(listOf("DEF-01", "DEF-02"), engine.defects.value.map { it.getString("id") })
        assertEquals(listOf("LBL-01", "LBL-02"), engine.labels.value.map { it.getString("id") })
        assertEquals(3, engine.cells.value.size)

        // Nothing listens on port 1, so this pull fails and cells must still hold the three
        // entries from the last successful pull.
        engine.pullCells("http://127.0.0.1:1")
        assertEquals(3, engine.cells.value.size)
    }

    @Test
    fun recordedPickIsPushedMarkedSyncedAndNoLongerOffered() = runBlocking {
        engine.login("admin@warehouse.example", "tsd-2026")
        // Recording while online starts a push without any further call; waiting for a zero count
        // confirms the event was marked SYNCED.
        engine.recordOfflineEvent("PICK", JSONObject().put("taskId", "PT-1001").put("qty", 2))
        awaitPendingCount(0)
        // Once the pick has been pushed, the server offers two tasks instead of three.
        assertEquals(2, engine.fetchTasksFromServer())
    }

    @Test
    fun eventsWaitWhileOfflineAndArePushedWhenTheNetworkReturns() = runBlocking {
        engine.login("admin@warehouse.example", "tsd-2026")
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = shadowOf(cm).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)

        callback.onLost(network)
        // The status turns OFFLINE as soon as onLost returns, with no wait needed.
        assertEquals(NetworkStatus.OFFLINE, engine.status.value)
        engine.recordOfflineEvent("BLIND_COUNT", JSONObject().put("countedQty", 12))
        // The half-second pause gives any push a chance to run; the event must still be PENDING
        // afterwards.
        delay(500)
        assertEquals("PENDING", wal.getPendingEvents().single().status)

        // Restoring the network is the only trigger here, so a zero count shows the reconnect
        // alone flushed the outbox.
        callback.onAvailable(network)
        awaitPendingCount(0)
    }
}
