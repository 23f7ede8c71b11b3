/*
 * Runs a transform over each item on its own thread and concatenates the result lists in input
 * order. All tasks are awaited before any failure is rethrown, so no task is still running when
 * the method returns or throws. Lists of zero or one item are handled on the calling thread
 * without a pool.
 */
package elnonix

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal object ParallelMapper {
    fun <T, R> parallelFlatMap(items: List<T>, transform: (T) -> List<R>): List<R> {
        if (items.size <= 1) return items.flatMap(transform)
        // The pool has one thread per item, so every item starts at once; 8 items use 8 threads.
        val pool = Executors.newFixedThreadPool(items.size)
        try {
            val futures = items.map { item -> pool.submit(Callable { transform(item) }) }
            val outcomes = awaitAll(futures)
            // The first failure in input order wins, and ExecutionException is unwrapped so the
            // caller sees the transform's own exception.
            outcomes.firstNotNullOfOrNull { it.exceptionOrNull() }?.let { failure ->
                throw (failure as? ExecutionException)?.cause ?: failure
            }
            return outcomes.flatMap { it.getOrThrow() }
        } finally {
            pool.shutdown()
        }
    }

    /**
     * Waits for every future even if one fails, retrying a get that was interrupted and
     * restoring the thread's interrupt flag afterwards.
     */
    private fun <R> awaitAll(futures: List<Future<List<R>>>): List<Result<List<R>>> {
        var interrupted = false
        val outcomes = futures.map { future ->
            var outcome = runCatching { future.get() }
            // An interrupted get is retried until the future really completes, and the interrupt
            // is recorded to be restored later.
            while (outcome.exceptionOrNull() is InterruptedException) {
                interrupted = true
                outcome = runCatching { future.get() }
            }
            outcome
        }
        if (interrupted) Thread.currentThread().interrupt()
        return outcomes
    }
}
