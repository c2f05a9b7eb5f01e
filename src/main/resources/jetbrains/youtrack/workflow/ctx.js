// Given a rule's function, answers the function actions and guards run: called with the rule's
// EventContext, it calls the rule's function with the script-facing ctx and returns its result.
(function (fn) {
  var SideEffect = Java.type('jetbrains.youtrack.workflow.model.SideEffect');
  return function (eventContext) {
    return fn(SideEffect.ctx(eventContext));
  };
})
