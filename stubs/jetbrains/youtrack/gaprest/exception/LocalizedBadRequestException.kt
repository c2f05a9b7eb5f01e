// Stand-in for the host: a 400 answer carrying a localized message.
package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.BadRequestException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.core.l10n.localizer

class LocalizedBadRequestException(messageKey: String, message: String = localizer.localizedMsg(messageKey)) : BadRequestException(
    message, Response.status(400).type(MediaType.APPLICATION_JSON_TYPE).entity(ApiError(error_message = message)).build()
)
