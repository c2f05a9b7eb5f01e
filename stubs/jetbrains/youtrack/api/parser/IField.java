// Stand-in for the host: a field of the command parser (Java, so that Kotlin reads its getters as properties).
package jetbrains.youtrack.api.parser;

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype;

public interface IField {
    String getPresentation();

    Iterable<FieldAlias> getAliases();

    /** The custom field prototype of a project custom field, null for other fields. */
    default XdCustomFieldPrototype getPrototype() {
        return null;
    }

    default boolean isPrototyped() {
        return getPrototype() != null;
    }
}
