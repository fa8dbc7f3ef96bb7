/*
 * Checks the Room DAOs on the app's own database. WAL events come back PENDING in sequence order,
 * and each one leaves the pending count once marked synced. Pick tasks are ordered, updated and
 * cleared.
 */
package ru.velravo.wms.tsd.data.db

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.velravo.wms.tsd.TsdApplication

@RunWith(AndroidJUnit4::class)
class AppDatabaseTest {
    private val db = ApplicationProvider.getApplicationContext<TsdApplication>().database

    private fun event(seq: Long) = LocalOfflineEvent(eventId = "ev-$seq", sequenceNo = seq, action = "TEST", payloadJson = "{}", status = "PENDING")

    private fun task(id: String, seq: Int) = LocalPickTask(id, "W-1", "ORD-1", "A-$seq", "LOC-$seq", "SKU-$seq", "Item $seq", "460$seq", 2.0, 0.0, seq, "PENDING")

    @Test
    fun walEventsComeBackPendingInSequenceOrderAndCountFollowsMarkSynced() = runBlocking {
        val dao = db.offlineWalDao()
        // ids holds row ids in insertion order, matching sequence numbers 3, 1, 2; the listing
        // still comes back 1, 2, 3 from ORDER BY sequenceNo.
        val ids = listOf(3L, 1L, 2L).map { dao.insert(event(it)) }
        assertEquals(3, ids.toSet().size)
        assertEquals(listOf(1L, 2L, 3L), dao.getPendingEvents().map { it.sequenceNo })
        assertEquals(3, dao.getPendingCountFlow().first())

        // An empty id list builds IN (), which matches no row, so the count stays 3.
        dao.markSynced(emptyList())
        assertEquals(3, dao.getPendingCountFlow().first())
        // The first two ids belong to sequences 3 and 1, so only ev-2 remains pending.
        dao.markSynced(ids.take(2))
        assertEquals(listOf("ev-2"), dao.getPendingEvents().map { it.eventId })
        assertEquals(1, dao.getPendingCountFlow().first())
    }

    @Test
    fun pickTasksAreOrderedUpdatedAndCleared() = runBlocking {
        val dao = db.pickTaskDao()
        // T-2 is inserted first, yet the listing puts T-1 first, so the order comes from the
        // query, not from insertion.
        dao.insertAll(listOf(task("T-2", 2), task("T-1", 1)))
        assertEquals(listOf("T-1", "T-2"), dao.getAllTasks().first().map { it.id })

        dao.update(task("T-2", 2).copy(pickedQty = 2.0, status = "PICKED"))
        assertEquals("PICKED", dao.getTaskById("T-2")?.status)
        assertEquals(2.0, dao.getTaskById("T-2")!!.pickedQty, 0.0)

        dao.clear()
        assertEquals(emptyList<LocalPickTask>(), dao.getAllTasks().first())
        assertNull(dao.getTaskById("T-1"))
    }
}
