/*
 * Exposes a read-only fileUrl property on issue attachments to scripts. The service reports the
 * entity type and property name it serves. Its create method returns a resolver that reads the URL
 * through the attachment's persistent wrapper.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class IssueAttachmentFileUrlPropertyValueResolver : SpecificPropertyValueResolverFactory {
    companion object : KLogging() {
        const val FILE_URL = "fileUrl"
    }

    override fun getTypeName() = XdIssueAttachment.entityType
    override fun getPropertyName() = FILE_URL

    override fun create(iterableWrapperFactory: IterableWrapperFactory,
                        project: XdProject?,
                        entityMetaData: EntityMetaData,
                        propertyName: String): PropertyValueResolver {
        // The project and metadata arguments are not used. Each call builds a new anonymous
        // resolver keyed by the requested property name and this type name.
        return object : SimplePropertyValueResolver(iterableWrapperFactory, propertyName, typeName) {
            /**
             * Returns true for every entity, user and read or write request.
             */
            override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
                return true
            }

            /**
             * Any write attempt throws, so scripts can only read this property.
             */
            override fun set(entity: Entity, value: Any?) {
                throw UnsupportedOperationException()
            }

            /**
             * Every attachment reports the property as present.
             */
            override fun has(entity: Entity): Boolean {
                return true
            }

            /**
             * Converts the raw entity to its attachment wrapper and returns that wrapper's
             * fileUrl.
             */
            override fun get(entity: Entity): Any {
                val attachment = entity.toXd<XdIssueAttachment>()
                return attachment.fileUrl
            }
        }
    }
}
