// Stand-in for the host: the `entities` module of the workflow scripting API, over the module's Kotlin API.
var rules = Java.type('jetbrains.youtrack.workflow.api.RuleConstructorFunctionsKt');
var fieldTypes = Java.type('jetbrains.youtrack.workflow.api.FieldTypeFunctionsKt');
var XdIssue = Java.type('jetbrains.youtrack.core.persistent.issue.XdIssue').Companion;
var XdUser = Java.type('jetbrains.youtrack.core.persistent.user.XdUser').Companion;
var XdField = Java.type('jetbrains.charisma.customfields.persistence.fields.XdField').Companion;
var XdProjectVersion = Java.type('jetbrains.charisma.customfields.persistence.fields.XdProjectVersion').Companion;
var XdIssueLinkPrototype = Java.type('jetbrains.youtrack.persistent.XdIssueLinkPrototype').Companion;

function type(name, fieldType) {
  return {$type: name, fieldType: fieldType || name + '.fieldType'};
}

var wrappers = Java.type('jetbrains.youtrack.scripts.wrappers.WrappersKt');

// `new entities.Issue(reporter, project, summary)` makes a draft issue.
exports.Issue = Object.assign(function (reporter, project, summary) {
  return wrappers.newIssue(reporter, project, summary);
}, type('Issue'));
['onChange', 'onSchedule', 'action', 'stateMachine'].forEach(function (kind) {
  exports.Issue[kind] = function (ruleProperties) {
    return rules[kind](XdIssue, ruleProperties);
  };
});

exports.Field = {
  textType: fieldTypes.getTextType(XdField),
  stringType: fieldTypes.getStringType(XdField),
  dateType: fieldTypes.getDateType(XdField),
  dateTimeType: fieldTypes.getDateTimeType(XdField),
  periodType: fieldTypes.getPeriodType(XdField),
  integerType: fieldTypes.getIntegerType(XdField),
  floatType: fieldTypes.getFloatType(XdField)
};
exports.User = type('User', fieldTypes.getFieldType(XdUser));
exports.ProjectVersion = type(XdProjectVersion.getEntityType(), fieldTypes.getFieldType(XdProjectVersion));
exports.IssueLinkPrototype = type(XdIssueLinkPrototype.getEntityType());
['Build', 'EnumField', 'OwnedField', 'State', 'UserGroup', 'Project', 'IssueTag'].forEach(function (name) {
  exports[name] = type(name);
});
