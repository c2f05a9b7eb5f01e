// Stand-in for the host: annotations of the host's script API and beans (markers kept at runtime).
package jetbrains.youtrack.core.annotations

enum class ApiScope { WORKFLOW, PLUGIN }

annotation class ApiClass
annotation class ApiDoc(val value: String)
annotation class ApiDocReturns(val value: String)
annotation class ApiJsAcceptsJson
annotation class ApiJsDocIgnore
annotation class ApiJsIgnore
annotation class ApiJsType(val value: String)
annotation class ApiKtIgnore
annotation class ApiMethod(val scopes: Array<ApiScope>)
annotation class ApiSince(val value: String)
annotation class LocalScoped
annotation class PluginSandbox
