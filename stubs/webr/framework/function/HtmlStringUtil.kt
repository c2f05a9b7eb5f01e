// Stand-in for the host: HTML escaping.
package webr.framework.function

object HtmlStringUtil {
    @JvmStatic
    fun html(x: Any?): String = x?.toString().orEmpty()
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
