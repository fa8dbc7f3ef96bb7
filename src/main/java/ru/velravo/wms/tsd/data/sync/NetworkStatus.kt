package ru.velravo.wms.tsd.data.sync

/**
 * SYNCING is set only while an outbox push is in flight.
 */
enum class NetworkStatus { ONLINE, OFFLINE, SYNCING }
