package jobs

/**
 * A piece of background work for an SDK instance's task handler; a synchronous job runs on the
 * thread that submits it.
 */
class ProcessJob(val tag: String, val isSynchronous: Boolean, val block: () -> Unit)
