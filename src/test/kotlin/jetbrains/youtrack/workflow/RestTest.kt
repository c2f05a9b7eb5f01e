package jetbrains.youtrack.workflow

import jetbrains.youtrack.workflow.TestHost.http
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RestTest {
    @Test
    fun `J2 packages are listed`() {
        val (status, body) = http("GET", "/admin/workflows")
        assertEquals(200, status)
        assertTrue(body.startsWith("["))
    }
}
