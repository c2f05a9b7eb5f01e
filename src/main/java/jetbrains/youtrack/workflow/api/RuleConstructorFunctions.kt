/*
 * Declares the four rule constructors that workflow scripts call on the Issue entity to build a
 * rule declaration. Each one hands the caller's property map to setType, which writes a ruleType
 * string and the target "Issue" into that same map and returns it, so the script gets back the
 * object it passed in, now tagged. The constructors differ only in the ruleType string they pass:
 * onChange, onSchedule, action or stateMachine. None of them reads or checks the other properties
 * described in the documentation strings; those pass through untouched.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.issue.XdIssue

/**
 * The ApiDoc text is documentation only: the function body never reads title, action, requirements
 * or runOn, so the runOn default described there is not applied by this function.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc(
        "Creates a declaration of a rule that is triggered when a change is applied to an issue.\n" +
                "The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.\n" +
                "@example\n" +
                "var entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
                "exports.rule = entities.Issue.onChange({\n" +
                "  title: 'On issue change, log its id',\n" +
                "  action: function(ctx) {\n" +
                "    console.log(ctx.issue.id);\n" +
                "  }\n" +
                "});\n" +
                "@param {Object} ruleProperties A JSON object that defines the properties for the rule.\n" +
                "@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.\n" +
                "@param {Issue~actionFunction} ruleProperties.action The function that is invoked on issue change.\n" +
                "@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.\n" +
                "@param {Object} [ruleProperties.runOn] Determines which issue events trigger the on-change rule. When not specified, the rule is triggered on issue change.\n" +
                "@param {boolean} [ruleProperties.runOn.change] When `true`, the rule is triggered on issue change.\n" +
                "@param {boolean} [ruleProperties.runOn.removal] When `true`, the rule is triggered when an issue is logically deleted."
)
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.onChange(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>): Map<String, Any> =
        ruleProperties.setType("onChange")

/**
 * Scheduled rules are documented with search and cron as required, but nothing here verifies that
 * they are present or that the cron string parses; a map missing them is still tagged and
 * returned.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc(
        "Creates a declaration of a rule that is triggered on a set schedule.\n" +
                "The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.\n" +
                "@example\n" +
                "var entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
                "exports.rule = entities.Issue.onSchedule({\n" +
                "  title: 'Log id of major issues every 5 seconds',\n" +
                "  search: '#Major',\n" +
                "  cron: '0/5 * * * * ?',\n" +
                "  action: function(ctx) {\n" +
                "    console.log(ctx.issue.id);\n" +
                "  }\n" +
                "});\n" +
                "@param {Object} ruleProperties A JSON object that defines the properties for the rule.\n" +
                "@param {string} [ruleProperties.title] The human-readable name of the rule. Displayed in the administrative UI in YouTrack.\n" +
                "@param {string|function} ruleProperties.search A YouTrack search string or a function with no parameters that returns such a string.\n" +
                "The specified action is applied to all issues that match the search and belong to the project that this rule is attached to.\n" +
                "@param {string} ruleProperties.cron A cron expression that specifies the interval for applying the rule.\n" +
                "@param {boolean} [ruleProperties.muteUpdateNotifications] `true` if no notifications should be sent on changes made by this rule or any rule that reacted on a change made by this rule.\n" +
                "@param {Issue~actionFunction} ruleProperties.action The function that is invoked on schedule for each issue that matches the search.\n" +
                "@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected."
)
/**
 * Returns the caller's map tagged with ruleType "onSchedule"; any ruleType or target key the
 * script already set is overwritten, since setType assigns unconditionally.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.onSchedule(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>): Map<String, Any> =
        ruleProperties.setType("onSchedule")

/**
 * The documented command and guard properties pass through unchanged; this constructor only tags
 * the map.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc(
        "Creates a declaration of a rule that a user can apply to one or more issues with a command or menu option.\n" +
                "The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.\n" +
                "@example\n" +
                "var entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
                "exports.rule = entities.Issue.action({\n" +
                "  title: 'Log comments',\n" +
                "  command: 'log',\n" +
                "  guard: function(ctx) {\n" +
                "    return ctx.issue.isReported;\n" +
                "  },\n" +
                "  action: function(ctx) {\n" +
                "    ctx.issue.comments.forEach(function(comment) {\n" +
                "      console.log(comment.text);\n" +
                "    });\n" +
                "  }\n" +
                "});\n" +
                "@param {Object} ruleProperties A JSON object that defines the properties for the rule.\n" +
                "@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.\n" +
                "@param {string} ruleProperties.command The custom command that triggers the action.\n" +
                "@param {Issue~guardFunction} ruleProperties.guard A function that is invoked to determine whether the action is applicable to an issue.\n" +
                "@param {Issue~actionFunction} ruleProperties.action The function that is invoked when a user triggers this action.\n" +
                "@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected."
)
/**
 * Tags the map as ruleType "action". Because the same map instance is returned, passing one map
 * object to two constructors leaves it with the type of the later call, and both returned
 * references show that type.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.action(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>): Map<String, Any> =
        ruleProperties.setType("action")

/**
 * The documentation describes exceptions when both fieldName and stateFieldName, or both states
 * and defaultMachine, are declared; this function throws none of them and tags the map whichever
 * aliases are present.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc(
        "Creates a declaration of a state-machine rule. The state-machine imposes restrictions for the transitions between values in a custom field.\n" +
                "You can execute actions when the custom field is set to a value, changes from a value, or transitions from two specific values.\n" +
                "The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.\n" +
                "@example\n" +
                "var entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
                "exports.rule = entities.Issue.stateMachine({\n" +
                "  title: 'Status state-machine',\n" +
                "  fieldName: 'Status',\n" +
                "  states: {\n" +
                "    Open: {\n" +
                "      initial: true,\n" +
                "      transitions: {\n" +
                "        start: {\n" +
                "          targetState: 'In progress'\n" +
                "        }\n" +
                "      }\n" +
                "    },\n" +
                "    'In progress': {\n" +
                "      onEnter: function(ctx) {\n" +
                "        ctx.issue.fields.Assignee = ctx.currentUser;\n" +
                "      },\n" +
                "      transitions: {\n" +
                "        fix: {\n" +
                "          targetState: 'Fixed'\n" +
                "        },\n" +
                "        reopen: {\n" +
                "          targetState: 'Open'\n" +
                "        }\n" +
                "      }\n" +
                "    },\n" +
                "    Fixed: {\n" +
                "      transitions: {\n" +
                "      }\n" +
                "    }\n" +
                "  },\n" +
                "  requirements: {\n" +
                "    Assignee: {\n" +
                "      type: entities.User.fieldType\n" +
                "    }\n" +
                "  }\n" +
                "});\n" +
                "@param {Object} ruleProperties A JSON object that defines the properties for the rule.\n" +
                "@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.\n" +
                "@param {string} [ruleProperties.fieldName] The name of a field that is managed by the state-machine rule. Declare either fieldName or stateFieldName, not both.\n" +
                "@param {string} [ruleProperties.stateFieldName] An alias for ruleProperties.fieldName for building state-machines per issue type. When both stateFieldName and fieldName are declared, an exception is thrown.\n" +
                "@param {Object} [ruleProperties.states] A list of values for a custom field and the possible transitions between them. Declare either states or defaultStateMachine, not both.\n" +
                "@param {Object} [ruleProperties.defaultMachine] An alias for ruleProperties.states for building state-machines per issue type. When both defaultMachine and states are declared, an exception is thrown.\n" +
                "@param {string} [ruleProperties.typeFieldName] The name of a field that defines which state-machine applies to the managed field.\n" +
                "@param {Object} [ruleProperties.alternativeMachines] An object that contains the definitions for one or more state-machines that apply to different types of issues. Object keys are the possible values of the field that is defined by the ruleProperties.typeFieldName. Object values have the same structure that is shown for 'states' in the example.\n" +
                "This parameter is mandatory when the ruleProperties.typeFieldName parameter is specified.\n" +
                "@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected."
)
/**
 * Tags the map as ruleType "stateMachine", leaving nested states, transitions and
 * alternativeMachines exactly as the script built them.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.stateMachine(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>): Map<String, Any> =
        ruleProperties.setType("stateMachine")

/**
 * Mutates the receiver in place through apply, which returns the receiver itself, so the result is
 * not a copy: later changes the script makes to its object also appear in the returned rule, and
 * vice versa. Widening to Map<String, Any> only limits what callers can do through the returned
 * reference; the object itself stays mutable.
 */
private fun MutableMap<String, Any>.setType(type: String): Map<String, Any> = apply {
    // Assignment replaces any existing entry, so the constructor always decides the rule type;
    // e.g. a script passing ruleType: 'custom' to onChange gets back ruleType "onChange".
    this["ruleType"] = type
    // Every constructor in this file sets the same target, so each rule built here is declared for
    // the Issue entity.
    this["target"] = "Issue"
}
