/*
 * Extension functions that let workflow scripts look up and add values in the bundle behind a
 * project custom field. All three reach the values through `this.bundle`. The two finders query
 * the bundle's children by one property and take the first match. `createValue` delegates creation
 * to the bundle.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Returns a value with the specified name in the set of values for a custom field.")
@ApiDocReturns("The value with the specified name in the set of values for the custom field.")
fun XdBundleProjectCustomField.findValueByName(
    @ApiDoc("The name of the field value to search for.") name: String?): XdField? {
    // A null name returns null at once, so no query is built or run.
    if (name == null) return null
    // Filters the bundle's children on exact name equality; `firstOrNull` returns null when
    // nothing matches, and one of several same-named values when there are duplicates.
    return this.bundle.getChildren().filter { it.name eq name }.firstOrNull()
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Returns a value that is assigned a specified position in the set of values for a custom field.")
@ApiDocReturns("The value that is assigned the specified position in the set of values for the custom field.")
fun XdBundleProjectCustomField.findValueByOrdinal(
    @ApiDoc("The position of the field value to search by.") ordinal: Int?): XdField? {
    // There is no null guard here, unlike in `findValueByName`; the nullable ordinal goes straight
    // into the `eq` comparison of the query.
    return this.bundle.getChildren().filter { it.ordinal eq ordinal }.firstOrNull()
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiSince("2018.2.45017")
@ApiDoc("Adds a value to the set of values for the custom field. If a value with the specified name already exists in the set, an exception is thrown.")
@ApiDocReturns("The value that was added to the set.")
fun XdBundleProjectCustomField.createValue(
    @ApiDoc("The name of the value that you want to add to the set.") name: String?): XdField? {
    // `?: return null` leaves the function before `createElement` runs, so a null name creates
    // nothing and returns null.
    return this.bundle.createElement(name ?: return null)
}
