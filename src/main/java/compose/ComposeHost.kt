package compose

/**
 * What BasicComposeActivity stops and releases when it is destroyed.
 */
interface ComposeHost {
    fun stop()
    fun release()
}
