package com.pritabex.app.data.repository

import java.util.Collections

/**
 * What automatic grant imports remember about anomalies for the life of their repository: the
 * envelope digests refused after an anomaly, and the kind/envelope pairs already surfaced. Each
 * keeps at most limit entries, dropping the oldest.
 */
class GrantAnomalyLog(private val limit: Int) {
    val refusedDigests: MutableSet<String> = boundedSet()
    val surfacedKinds: MutableSet<String> = boundedSet()

    private fun boundedSet(): MutableSet<String> = Collections.synchronizedSet(
        Collections.newSetFromMap(object : LinkedHashMap<String, Boolean>() {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > limit
        })
    )
}
