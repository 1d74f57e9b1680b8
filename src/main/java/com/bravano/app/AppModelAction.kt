/*
 * Runs a suspend action and reports any failure as a notice; busy is cleared however it ends.
 */
package com.bravano.app

import java.util.concurrent.CancellationException

internal suspend fun AppModel.actionJob(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: Exception) {
        // Rethrown so cancellation still stops the coroutine.
        if (error is CancellationException) throw error
        notice = message(error)
    } catch (error: OutOfMemoryError) {
        notice = "Memori perangkat sedang penuh. Pilih lebih sedikit foto lalu coba lagi."
    } finally {
        busy = false
    }
}
