/*
 * Starts each StatelessOnScheduleRule when the loaded scripting objects report it as added and
 * stops it when it is removed. Started rules are kept in a concurrent map so that stopRules can
 * stop them all at once. After injection the listener registers itself with
 * LoadedScriptingObjectsLocal, and it also forwards rule execution notices to an optional
 * listener.
 */
package jetbrains.youtrack.workflow.ext

import java.util.concurrent.ConcurrentHashMap

import javax.annotation.PostConstruct

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scripts.model.LoadedScriptingObjectsLocal
import jetbrains.youtrack.scripts.model.ScriptingObject
import jetbrains.youtrack.scripts.model.ScriptingObjectListener
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component("statelessOnScheduleRulesListener")
class StatelessOnScheduleRulesListener : ScriptingObjectListener {

    /**
     * This is optional: when no such bean exists it stays null and ruleHasExecuted does nothing.
     */
    @Autowired(required = false)
    var statelessRulesExecutionListener: StatelessRuleExecutionListener? = null

    @Autowired
    lateinit var loadedScriptingObjectsLocal: LoadedScriptingObjectsLocal

    @PostConstruct
    fun init() {
        loadedScriptingObjectsLocal.addObjectListener(this)
    }

    /**
     * When a listener is present, ruleName must not be null, or the call throws
     * NullPointerException.
     */
    fun ruleHasExecuted(ruleName: String?) {
        statelessRulesExecutionListener?.let {
            it.ruleHasExecuted(ruleName!!)
        }
    }

    /**
     * The map is used as a set of started rules, and each value is this listener.
     */
    private val loadedStatelessRules = ConcurrentHashMap<StatelessOnScheduleRule, StatelessOnScheduleRulesListener>()

    /**
     * A failure to stop one rule is logged and does not prevent stopping the others. The map is
     * cleared afterwards in every case.
     */
    fun stopRules() {
        loadedStatelessRules.entries.forEach {
            try {
                it.key.stop()
            } catch(e: Exception) {
                logger.error("Error while stopping rule [${it.key.name}]", e)
            }
        }
        loadedStatelessRules.clear()
    }

    override fun addedObject(scriptingObject: ScriptingObject) {
        (scriptingObject as? StatelessOnScheduleRule)?.let {
            // The rule is started before it is tracked, so a rule whose start throws is never
            // added to the map.
            it.start()
            loadedStatelessRules[it] = this
        }
    }

    override fun removedObject(scriptingObject: ScriptingObject) {
        (scriptingObject as? StatelessOnScheduleRule)?.let {
            it.stop()
            loadedStatelessRules.remove(it)
        }
    }

    companion object : KLogging()
}
