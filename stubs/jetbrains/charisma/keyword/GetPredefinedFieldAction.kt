// Stand-in for the host: the call form of predefinedFieldAction.
package jetbrains.charisma.keyword

fun getPredefinedFieldAction(): BaseField = predefinedFieldAction
