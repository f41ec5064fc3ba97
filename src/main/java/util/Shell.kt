package util

/**
 * Runs device commands through the shell.
 */
object Shell {

    /**
     * Runs [command] with `sh -c`, waits for it and returns its exit status. Throws only when the
     * shell cannot be started.
     */
    fun execute(command: String): Int =
        ProcessBuilder("sh", "-c", command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
            .waitFor()
}
