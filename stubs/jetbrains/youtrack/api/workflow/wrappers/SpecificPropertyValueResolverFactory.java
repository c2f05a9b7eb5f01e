// Stand-in for the host: gives the resolver of one property of one entity type (Java, so that `typeName` reads getTypeName()).
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.youtrack.core.persistent.issue.XdProject;

public interface SpecificPropertyValueResolverFactory {
    String getTypeName();

    String getPropertyName();

    PropertyValueResolver create(IterableWrapperFactory iterableWrapperFactory, XdProject project, EntityMetaData entityMetaData, String propertyName);
}
