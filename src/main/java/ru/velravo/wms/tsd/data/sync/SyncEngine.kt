/*
 * Keeps a handheld's pick tasks, reference lists and offline operation journal in step with a
 * server through JSON POSTs to /api/exec. A successful login stores the token in authToken, and
 * every later call reads it from there. Fetched tasks replace the local pick table, and reference
 * lists are published through StateFlows. Operations go into the local journal with a rising
 * sequence number, and triggerSync pushes them in one batch. The network callback from
 * startMonitoring drives the ONLINE and OFFLINE states, and triggerSync only runs while the status
 * is not OFFLINE.
 */
package ru.velravo.wms.tsd.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.velravo.wms.tsd.data.db.AppDatabase
import ru.velravo.wms.tsd.data.db.LocalOfflineEvent
import ru.velravo.wms.tsd.data.db.LocalPickTask

/**
 * The context is used only to reach the ConnectivityManager, and the database supplies the
 * pick-task and journal DAOs.
 */
class SyncEngine(private val context: Context, private val database: AppDatabase) {
    /**
     * Coroutines launched by triggerSync run in this scope, so they are not tied to the lifecycle
     * of whoever called them.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * This one client serves every request, so these 5 s connect and 10 s read timeouts bound each
     * login, fetch, pull and push.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * The status starts as ONLINE, so triggerSync tries to send even before startMonitoring's
     * callback has reported a network.
     */
    private val _status = MutableStateFlow(NetworkStatus.ONLINE)
    val status: StateFlow<NetworkStatus> = _status.asStateFlow()

    // Справочники, загруженные с сервера; каждый хранит последний полученный список.
    private val _defects = MutableStateFlow<List<JSONObject>>(emptyList())
    val defects: StateFlow<List<JSONObject>> = _defects.asStateFlow()
    private val _labels = MutableStateFlow<List<JSONObject>>(emptyList())
    val labels: StateFlow<List<JSONObject>> = _labels.asStateFlow()
    private val _cells = MutableStateFlow<List<JSONObject>>(emptyList())
    val cells: StateFlow<List<JSONObject>> = _cells.asStateFlow()

    // Авто-инкремент счетчика последовательности WAL
    private val sequenceCounter = AtomicLong(System.currentTimeMillis())

    var serverUrl: String = "http://10.0.2.2:8080"
    /**
     * Only a successful login sets this. Without it, fetch returns 0, pulls do nothing and the
     * push goes out without an authorization header.
     */
    var authToken: String? = null

    /**
     * Each call registers another callback, and the request asks only for networks with internet
     * capability.
     */
    fun startMonitoring() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            // When a network becomes available, the journal is pushed right away, so events
            // recorded offline leave without waiting for a new event.
            override fun onAvailable(network: Network) {
                _status.value = NetworkStatus.ONLINE
                triggerSync()
            }

            override fun onLost(network: Network) {
                _status.value = NetworkStatus.OFFLINE
            }
        })
    }

    /**
     * Выполняет авторизацию операционника. Возвращает токен доступа или null.
     */
    suspend fun login(email: String, password: String): String? = withContext(Dispatchers.IO) {
        // Any failure, whether network, JSON parsing or a missing field, is logged and turned into
        // null.
        return@withContext try {
            val jsonRequest = JSONObject().apply {
                put("email", email)
                put("password", password)
            }
            val body = jsonRequest.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$serverUrl/api/auth/login")
                .post(body)
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // An empty body makes JSONObject("") throw, which lands in the catch and
                    // yields null.
                    val rawBody = response.body?.string() ?: ""
                    val obj = JSONObject(rawBody)
                    val token = obj.getString("accessToken")
                    // authToken is updated only here. A rejected login leaves the previous token
                    // in place.
                    authToken = token
                    token
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("SyncEngine", "Login error: ${e.message}", e)
            null
        }
    }

    /**
     * Скачивает список заданий на picking с сервера через POST /api/exec.
     */
    suspend fun fetchTasksFromServer(): Int = withContext(Dispatchers.IO) {
        // Without a token, no request is made and 0 is reported.
        val token = authToken ?: return@withContext 0
        try {
            val execBody = JSONObject().apply {
                put("service", "wms")
                put("object", "Picking")
                put("command", "list")
                // Only tasks with status PENDING are requested.
                put("params", JSONObject().apply { put("status", "PENDING") })
            }
            val body = execBody.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$serverUrl/api/exec")
                .addHeader("x-authorization", "Bearer $token")
                .post(body)
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val rawBody = response.body?.string() ?: return@use 0
                    val root = JSONObject(rawBody)
                    // A response without a "tasks" array returns 0 and leaves the local table as
                    // it is.
                    val tasksArray = root.optJSONArray("tasks") ?: return@use 0
                    
                    val taskList = mutableListOf<LocalPickTask>()
                    for (i in 0 until tasksArray.length()) {
                        val obj = tasksArray.getJSONObject(i)
                        // A missing required field throws and aborts the whole fetch before
                        // anything is stored. Optional fields fall back to "WAVE-01", 0.0 picked,
                        // and the array position plus one as sequence_no, so a third element
                        // without it gets 3.
                        taskList.add(
                            LocalPickTask(
                                id = obj.getString("id"),
                                waveId = obj.optString("wave_id", "WAVE-01"),
                                orderNumber = obj.getString("order_number"),
                                locationCode = obj.getString("location_code"),
                                locationBarcode = obj.getString("location_barcode"),
                                itemSku = obj.getString("item_sku"),
                                itemName = obj.getString("item_name"),
                                itemBarcode = obj.getString("item_barcode"),
                                qty = obj.getDouble("qty"),
                                pickedQty = obj.optDouble("picked_qty", 0.0),
                                sequenceNo = obj.optInt("sequence_no", i + 1),
                                status = obj.getString("status")
                            )
                        )
                    }
                    
                    // An empty list keeps the existing local tasks. Otherwise the table is cleared
                    // and refilled with the parsed list.
                    if (taskList.isNotEmpty()) {
                        database.pickTaskDao().clear()
                        database.pickTaskDao().insertAll(taskList)
                    }
                    // The result is the number of tasks parsed, which is 0 on any failure.
                    taskList.size
                } else 0
            }
        } catch (e: Exception) {
            Log.e("SyncEngine", "Error fetching tasks: ${e.message}", e)
            0
        }
    }

    fun getServerBase(): String = serverUrl

    /**
     * Each pull differs only in the object name sent and the response key read, and each writes to
     * its own flow.
     */
    suspend fun pullDefects(serverBase: String) = pullList(serverBase, "Defect", "defects", _defects)

    suspend fun pullLabels(serverBase: String) = pullList(serverBase, "Label", "labels", _labels)

    suspend fun pullCells(serverBase: String) = pullList(serverBase, "Cell", "cells", _cells)

    /**
     * Запрашивает справочник через POST /api/exec (command "list") и публикует его в target.
     * A failed call is logged and leaves the last list in place.
     */
    private suspend fun pullList(
        serverBase: String,
        objectName: String,
        key: String,
        target: MutableStateFlow<List<JSONObject>>
    ) = withContext(Dispatchers.IO) {
        // Without a token, the target flow keeps its current value.
        val token = authToken ?: return@withContext
        try {
            val execBody = JSONObject().apply {
                put("service", "wms")
                put("object", objectName)
                put("command", "list")
                put("params", JSONObject())
            }
            val request = Request.Builder()
                .url("$serverBase/api/exec")
                .addHeader("x-authorization", "Bearer $token")
                .post(execBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                // An empty body or a missing key also throws and ends in the catch.
                val items = JSONObject(response.body?.string() ?: "").getJSONArray(key)
                // The whole list is replaced, so an empty server array publishes an empty list.
                target.value = List(items.length()) { items.getJSONObject(it) }
            }
        } catch (e: Exception) {
            Log.e("SyncEngine", "Error fetching $key: ${e.message}", e)
        }
    }

    /**
     * Кладет в локальный журнал Outbox событие операционной транзакции.
     * Инициирует немедленную фоновую попытку отправки.
     */
    suspend fun recordOfflineEvent(action: String, payload: JSONObject): String {
        // The returned eventId identifies the event to the caller and is sent with it in the push.
        val eventId = UUID.randomUUID().toString()
        // Numbers are unique and rising within one process, even across threads.
        val seq = sequenceCounter.incrementAndGet()
        val event = LocalOfflineEvent(
            eventId = eventId,
            sequenceNo = seq,
            action = action,
            payloadJson = payload.toString(),
            status = "PENDING"
        )
        // The insert finishes before triggerSync launches, so the new event is part of the pending
        // set that the push reads.
        database.offlineWalDao().insert(event)
        // This returns at once. If offline, the event stays pending until a later trigger.
        triggerSync() // Пытаемся немедленно синхронизировать
        return eventId
    }

    /**
     * Инициирует фоновый пуш несинхронизированных событий.
     */
    fun triggerSync() {
        scope.launch {
            // Only OFFLINE stops a run. A SYNCING status does not.
            if (_status.value == NetworkStatus.OFFLINE) return@launch

            val pending = database.offlineWalDao().getPendingEvents()
            // With nothing pending, the status is left untouched.
            if (pending.isEmpty()) return@launch

            val token = authToken
            _status.value = NetworkStatus.SYNCING
            
            try {
                // Each stored payload string is parsed again, so it is sent as nested JSON rather
                // than as a quoted string.
                val eventsJson = JSONArray().apply {
                    pending.forEach { ev ->
                        put(JSONObject().apply {
                            put("eventId", ev.eventId)
                            put("sequenceNo", ev.sequenceNo)
                            put("action", ev.action)
                            put("payload", JSONObject(ev.payloadJson))
                        })
                    }
                }

                val execBody = JSONObject().apply {
                    put("service", "wms")
                    put("object", "Sync")
                    put("command", "push")
                    put("params", JSONObject().apply {
                        put("deviceId", "TSD-EMULATOR")
                        put("events", eventsJson)
                    })
                }

                val body = execBody.toString().toRequestBody("application/json".toMediaType())

                val requestBuilder = Request.Builder()
                    .url("$serverUrl/api/exec")
                    .post(body)
                
                // The header is added only when a non-blank token exists. Otherwise the push is
                // sent anyway.
                if (!token.isNullOrBlank()) {
                    requestBuilder.addHeader("x-authorization", "Bearer $token")
                }

                client.newCall(requestBuilder.build()).execute().use { response ->
                    if (response.isSuccessful) {
                        // Only the events read at the start of this run are marked, by their row
                        // id. Events recorded during the request wait for the next trigger.
                        val ids = pending.map { it.id }
                        database.offlineWalDao().markSynced(ids)
                        Log.i("SyncEngine", "Синхронизировано ${ids.size} транзакций из Outbox")
                    }
                }
            } catch (e: Exception) {
                // After a failure or a non-2xx reply, the events stay pending, and no retry is
                // scheduled here. They go out on the next trigger from a new event or a regained
                // network.
                Log.w("SyncEngine", "Синхронизация отложена: ${e.message}")
            } finally {
                // The status returns to ONLINE after every attempt, whether it succeeded, failed
                // or threw, unless the network was lost meanwhile.
                _status.compareAndSet(NetworkStatus.SYNCING, NetworkStatus.ONLINE)
            }
        }
    }
}
