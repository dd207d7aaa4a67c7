package app.clipboard

/**
 * Fingerprints of clips this app wrote or published in the last 30 seconds, newest last, so a
 * clip that comes back through the clipboard listener is not published again.
 */
class ClipFingerprintCache {
    val seen = LinkedHashMap<String, Long>()

    /**
     * Publishes only when auto-publish is on, there is a recipient, the clip is not marked
     * sensitive and its fingerprint was not seen in the last 30 seconds; a published fingerprint
     * is remembered.
     */
    fun decide(clip: ObservedClip, hasRecipients: Boolean, autoEnabled: Boolean, now: Long): ClipDecision {
        if (!autoEnabled || !hasRecipients || clip.sensitive) return ClipDecision.Skip
        synchronized(this) {
            seen.entries.removeAll { now - it.value > 30_000L }
            if (clip.fingerprint in seen) return ClipDecision.Skip
            seen[clip.fingerprint] = now
            while (seen.size > 32) seen.remove(seen.keys.first())
        }
        return ClipDecision.Publish
    }

    /** Drops a fingerprint whose publish did not go out, so the next change can publish it. */
    fun forget(fingerprint: String) {
        synchronized(this) { seen.remove(fingerprint) }
    }
}
