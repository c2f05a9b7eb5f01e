var entities = require('@jetbrains/youtrack-scripting-api/entities');

exports.rule = entities.Issue.action({
  title: 'Clone as draft',
  command: 'clone-to-draft',
  guard: function (ctx) {
    return !ctx.issue.isDraft;
  },
  action: function (ctx) {
    var issue = ctx.issue;
    // A new issue is a draft of its reporter until it is reported.
    var draft = new entities.Issue(ctx.currentUser, issue.project, issue.summary);
    draft.description = issue.description;
    Object.keys(issue.fields).forEach(function (name) {
      draft.fields[name] = issue.fields[name];
    });
  }
});
