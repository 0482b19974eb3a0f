/*
 * Describes a process of the app as an immutable value that only its Builder makes: the
 * constructor is private, builder() returns a fresh Builder, each setter returns that same Builder
 * for chaining and build() copies the current values. Fields never set default to an empty name, a
 * pid and importance of zero, and false.
 */
package report

/**
 * Session report models; ProcessInfo describes one process of the app.
 */
class SessionModels {
    class Report {
        class Session {
            class Event {
                class ProcessInfo private constructor(
                    val processName: String,
                    private val pid: Int,
                    val importance: Int,
                    val defaultProcess: Boolean
                ) {
                    /**
                     * pid is private, so this accessor is its only reader.
                     */
                    fun getPid(): Int = pid

                    class Builder {
                        private var processName = ""
                        private var pid = 0
                        private var importance = 0
                        private var defaultProcess = false

                        fun processName(processName: String) = apply { this.processName = processName }

                        fun pid(pid: Int) = apply { this.pid = pid }

                        fun importance(importance: Int) = apply { this.importance = importance }

                        fun defaultProcess(defaultProcess: Boolean) = apply { this.defaultProcess = defaultProcess }

                        fun build() = ProcessInfo(processName, pid, importance, defaultProcess)
                    }

                    companion object {
                        fun builder() = Builder()
                    }
                }
            }
        }
    }
}
