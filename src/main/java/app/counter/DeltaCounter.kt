/*
 * Mutable counter whose count accumulates every amount passed to add; negative amounts lower it.
 */
package app.counter

data class DeltaCounter(var count: Int = 0) {
    fun add(i: Int) {
        count += i
    }
}
