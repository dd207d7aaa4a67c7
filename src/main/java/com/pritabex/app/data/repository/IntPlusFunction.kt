/*
 * Sums two Ints as a shared Function2; for example, invoke(2, 3) gives 5.
 */
package com.pritabex.app.data.repository

object IntPlusFunction : Function2<Int, Int, Int> {
    override fun invoke(p1: Int, p2: Int): Int {
        return p2 + p1
    }
}
