/*
 * Suspends on a cancellable continuation that block must resume; if that takes longer than timeout
 * milliseconds, withTimeout throws TimeoutCancellationException.
 */
package com.melvero.common.util

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

suspend inline fun <T> suspendCoroutineWithTimeout(
    timeout: Long,
    crossinline block: (cont: CancellableContinuation<T>) -> Unit
): T {
    var finalValue: T? = null
    withTimeout(timeout) {
        finalValue = suspendCancellableCoroutine(block)
    }

    return finalValue as T
}
