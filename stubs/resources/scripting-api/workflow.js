// Stand-in for the host: the `workflow` module of the workflow scripting API, over the globals the runner sets.
exports.check = function (condition, text) {
  checkCondition(!!condition, text == null ? '' : String(text));
};

exports.message = function (text) {
  message(text);
};

exports.i18n = exports.localize = function (key) {
  return localize(...arguments);
};

exports.require = function (issue, fieldName, text) {
  issue.fields.required(fieldName, text);
};
