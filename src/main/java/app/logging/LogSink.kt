package app.logging

import java.io.PrintStream

/** Where the app's diagnostic lines go (the process output, which Android sends to logcat). */
object LogSink {
    val output: PrintStream
        get() = System.out
}
