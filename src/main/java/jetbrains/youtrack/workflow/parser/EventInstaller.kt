package jetbrains.youtrack.workflow.parser

import jetbrains.youtrack.scripts.model.ScriptingObject
import jetbrains.youtrack.scripts.model.ScriptingObjectListener
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.Rule

import kotlin.reflect.KClass
import kotlin.reflect.safeCast

/**
 * Keeps the event tree key in step with the loaded rules of type R: their events are added when a
 * rule loads and removed when it unloads.
 */
abstract class EventInstaller<R : Rule>(val eventTreeKey: EventTreeKey, val name: String, val ruleClass: KClass<R>) :
    ScriptingObjectListener {

    abstract fun getEvents(rule: R): Iterable<Event>

    abstract fun createFieldValue(entity: Event, matchingStart: Int): EventFieldValue

    fun addEvent(event: Event, rule: R) = eventTreeKey.add(event, rule, this)

    fun removeEvent(key: String, rule: R) = eventTreeKey.remove(key, rule)

    override fun addedObject(scriptingObject: ScriptingObject) {
        ruleClass.safeCast(scriptingObject)?.let { rule -> getEvents(rule).forEach { addEvent(it, rule) } }
    }

    override fun removedObject(scriptingObject: ScriptingObject) {
        ruleClass.safeCast(scriptingObject)?.let { rule -> getEvents(rule).forEach { removeEvent(it.key, rule) } }
    }
}
