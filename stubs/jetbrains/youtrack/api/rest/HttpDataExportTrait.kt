// Stand-in for the host: response helpers for REST resources that export data.
package jetbrains.youtrack.api.rest

import javax.servlet.http.HttpServletResponse

interface HttpDataExportTrait {
    fun HttpServletResponse.noCache() = apply { setHeader("Cache-Control", "no-cache, no-store"); setHeader("Pragma", "no-cache") }
    fun HttpServletResponse.withUtf8() = apply { characterEncoding = "UTF-8" }
    fun HttpServletResponse.withMime(mime: String) = apply { contentType = mime }
    fun HttpServletResponse.withAttachment(fileName: String) = apply { setHeader("Content-Disposition", "attachment; filename=\"$fileName\"") }
}
