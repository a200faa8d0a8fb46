package ru.pellatec

import java.util.concurrent.{LinkedBlockingQueue, ThreadPoolExecutor, TimeUnit}

/**
 * Fixed pool of `threads` threads that are never retired, so thread-local state (renderers,
 * cached statements) lives as long as the pool.
 */
class PermanentThreadsPool(threads: Int)
  extends ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue[Runnable]())
