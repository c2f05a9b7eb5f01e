// Stand-in for the host: evaluation parameters and the stream scripts are given.
package jetbrains.youtrack.scripts.sandbox

import java.io.FilterInputStream
import java.io.InputStream

/** Parameters of a scripting context's evaluation (the stand-in needs none). */
class SimpleEvalParams

/** Hands a stream to scripts without exposing the underlying stream object. */
class InputStreamWrapper(stream: InputStream) : FilterInputStream(stream)
