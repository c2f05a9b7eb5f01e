/*
 * Builds Quartz cron triggers. The cron string is parsed into a CronExpression and wrapped in a
 * cron schedule that is evaluated in the given time zone. The trigger is keyed by fqName within
 * groupName.
 */
package jetbrains.youtrack.workflow.scheduled

import java.text.ParseException
import java.util.TimeZone

import org.quartz.CronExpression
import org.quartz.CronScheduleBuilder
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.TriggerKey

open class CronTriggerFactory {
    /**
     * An unparsable cron string throws ParseException from the CronExpression constructor, before
     * any trigger is built.
     */
    @Throws(ParseException::class)
    open fun createTrigger(name: String, fqName: String, groupName: String, cronExpression: String, timeZone: TimeZone): Trigger {
        return TriggerBuilder.newTrigger()
                .withIdentity(TriggerKey.triggerKey(fqName, groupName))
                .withSchedule(CronScheduleBuilder.cronSchedule(CronExpression(cronExpression)).inTimeZone(timeZone))
                .build()
    }
}
