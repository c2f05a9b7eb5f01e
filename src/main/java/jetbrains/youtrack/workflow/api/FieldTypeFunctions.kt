/*
 * Named type identifiers that workflow scripts use in rule requirements, exposed as read-only
 * extension properties on the companions of `XdField`, `XdProjectVersion` and `XdUser`. Each
 * getter rebuilds its string on every access, and none of them holds state. Most are plain
 * literals. The version and user types are instead derived from each entity's `entityType`, so
 * they follow that value.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiKtIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.user.XdUser

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiDoc("Text field type. Used when defining rule requirements.")
val XdField.Companion.textType: String get() = "text"

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiDoc("String field type. Used when defining rule requirements.")
val XdField.Companion.stringType: String get() = "string"

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiDoc("Date field type. Used when defining rule requirements.")
val XdField.Companion.dateType: String get() = "instant"

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiDoc("Date and time field type. Used when defining rule requirements.")
val XdField.Companion.dateTimeType: String get() = "dateTime"

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiDoc("Period field type. Used when defining rule requirements.")
val XdField.Companion.periodType: String get() = "period"

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiDoc("Integer field type. Used when defining rule requirements.")
val XdField.Companion.integerType: String get() = "int"

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiDoc("Float field type. Used when defining rule requirements.")
val XdField.Companion.floatType: String get() = "float"

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiDoc("Field type. Used when defining rule requirements.")
val XdProjectVersion.Companion.fieldType: String get() = "${XdProjectVersion.entityType}.fieldType"

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiDoc("Field type. Used when defining rule requirements.")
val XdUser.Companion.fieldType: String get() = "${XdUser.entityType}.fieldType"
