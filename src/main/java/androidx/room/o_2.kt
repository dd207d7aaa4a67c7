/*
 * Pairs an observer with parallel arrays of table ids and names, and on each invalidation passes
 * the observer the names whose ids appear in the invalidated set. The constructor requires both
 * arrays to have the same length and caches the one-name set d for the single-table case.
 */
package androidx.room

class o_2(observer: n_2, tableIds: IntArray, tableNames: Array<String>) {
    @JvmField val a: n_2
    @JvmField val b: IntArray
    @JvmField val c: Array<String>
    @JvmField val d: Set<String>
    init {
        val set: Set<String>
        this.a = observer
        this.b = tableIds
        this.c = tableNames
        if (tableNames.isEmpty()) {
            set = emptySet()
        } else {
            // d holds only the first name even when there are more tables; it is read only when
            // there is exactly one id.
            set = setOf(tableNames[0])
        }
        this.d = set
        // This check runs after every field is assigned, and a mismatch throws
        // IllegalStateException.
        val equality = tableIds.size == tableNames.size
        if (!equality) {
            throw IllegalStateException("Check failed.")
        }
    }

    fun a(invalidatedTablesIds: Set<Int>) {
        val set2: Set<String>
        val length = this.b.size
        if (length != 0) {
            if (length != 1) {
                val set3 = mutableSetOf<String>()
                val arr = this.b
                var idx = 0
                // idx moves in step with the ids, so each id maps to the name at the same index:
                // ids [3,7], names [a,b] and invalidated {7} give {b}.
                for (element in arr) {
                    val contains = invalidatedTablesIds.contains(element)
                    if (contains) {
                        set3.add(this.c[idx])
                    }
                    idx++
                }
                set2 = set3.toSet()
            } else {
                val contains2 = invalidatedTablesIds.contains(this.b[0])
                if (contains2) {
                    set2 = this.d
                } else {
                    set2 = emptySet()
                }
            }
        } else {
            set2 = emptySet()
        }
        // The observer is not called when no watched table was invalidated.
        if (!set2.isEmpty()) {
            this.a.a(set2)
        }
    }
}
