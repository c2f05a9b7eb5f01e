// Stand-in for the host: base of the command parser's fields (Java, so that Kotlin reads its getters as properties).
package jetbrains.charisma.keyword;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.youtrack.api.context.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.core.persistent.issue.XdProject;
import jetbrains.youtrack.core.persistent.user.XdUser;
import jetbrains.youtrack.parser.api.PrefixIterableKey;
import kotlinx.dnq.query.XdQuery;

public abstract class BaseField implements IField {
    /** Fields that stand alone (no project custom field); the command parser asks them for tree keys. */
    public static final List<BaseField> ALONE_FIELDS = new CopyOnWriteArrayList<>();

    protected BaseField() {
        this(true);
    }

    protected BaseField(boolean alone) {
        if (alone) ALONE_FIELDS.add(this);
    }

    public int getOrdinal() {
        return 0;
    }

    public boolean isMultivalue() {
        return false;
    }

    public boolean acceptsFieldValue(IContext context, IContext.Activity activity, Iterable<XdProject> projects, IFieldValue<?> value) {
        return false;
    }

    public Boolean matchesIssue(XdIssue issue, IFieldValue<?> value, IContext context, XdUser me) {
        return null;
    }

    public XdQuery<XdIssue> filter(IFieldValue<?> value, IContext context, XdUser me) {
        return null;
    }

    /** Where command words find this field's values. */
    public Iterable<PrefixIterableKey<?>> getTreeKeys(IContext ctx) {
        return Collections.emptyList();
    }
}
