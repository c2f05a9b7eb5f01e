/*
 * Spring service that registers the issue id resolver for the id property of the issue entity
 * type, so property lookups by that type and name reach IssueIdPropertyValueResolver.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class IssueIdPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    companion object : KLogging() {

        const val ID = "id"
    }

    override fun getTypeName(): String {
        return XdIssue.entityType
    }

    override fun getPropertyName(): String {
        return ID
    }

    /**
     * Each call builds a new resolver; entityMetaData is not used, and project is passed through
     * as given, possibly null.
     */
    override fun create(iterableWrapperFactory: IterableWrapperFactory,
                        project: XdProject?,
                        entityMetaData: EntityMetaData,
                        propertyName: String): PropertyValueResolver {
        return IssueIdPropertyValueResolver(iterableWrapperFactory, project, propertyName)
    }
}
