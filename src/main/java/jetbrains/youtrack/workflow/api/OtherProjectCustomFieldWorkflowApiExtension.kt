/*
 * Lookup helpers for custom fields whose values are users or user groups. Each one resolves its
 * key only through the field's own bundle, so an entity outside that bundle is not found. A null
 * key short-circuits to null before the bundle is queried.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup

/**
 * Users are matched by login, not by display name, which is why this method is named differently
 * from the group lookup below.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Returns the value that matches the specified login in a custom field that stores values as a user type.")
@ApiDocReturns("The user with the specified login. This user can be set as the value for a field that stores a user type.")
fun XdUserProjectCustomField.findValueByLogin(
        @ApiDoc("The user login to search for in the set of values for the custom field.")
        login: String?
): XdUser? {
    // The elvis `return null` exits before `findElement` is called; a non-null login is passed to
    // this field's bundle unchanged.
    return this.bundle.findElement(login ?: return null)
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Returns the value that matches the specified name in a custom field that stores values as a user group.")
@ApiDocReturns("The group with the specified name. This group can be set as the value for a field that stores a user group.")
fun XdGroupProjectCustomField.findValueByName(
        @ApiDoc("The name of the group to search for in the set of values for the custom field.")
        name: String?): XdUserGroup? {
    // A null name returns null. The lookup goes through this field's bundle rather than through
    // all groups.
    return this.bundle.findElement(name ?: return null)
}
