// Stand-in for the host: deferred IO jobs and file helpers.
package jetbrains.exodus.util

import jetbrains.exodus.core.execution.JobProcessor
import java.io.File

object DeferredIO {
    private val processor = JobProcessor("deferred-io")

    @JvmStatic
    fun getJobProcessor() = processor
}

object IOUtil {
    @JvmStatic
    fun deleteFile(file: File) = file.delete()
}
