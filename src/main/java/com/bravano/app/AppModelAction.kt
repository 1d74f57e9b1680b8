package com.bravano.app

import java.util.concurrent.CancellationException

internal suspend fun AppModel.action(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops rather than surfacing as a notice.
        if (error is CancellationException) throw error
        setNotice(message(error))
    } catch (error: OutOfMemoryError) {
        setNotice("Memori perangkat sedang penuh. Pilih lebih sedikit foto lalu coba lagi.")
    } finally {
        // Busy is cleared on every path, including cancellation.
        setBusy(false)
    }
}
