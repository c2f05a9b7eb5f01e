/*
 * A scripting context that carries a rules runner and uses default evaluation parameters.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams
import jetbrains.youtrack.workflow.ext.RulesRunner

class TransactionScopeContext(val rulesRunner: RulesRunner) : AbstractScriptingContext(SimpleEvalParams())
