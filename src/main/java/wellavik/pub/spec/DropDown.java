/*
 * Renders a choice field as a dropdown block and writes the submitted choice back into the field's
 * box. renderInstance emits the caption, the form key, the no-choice sentinel and one entry per
 * alternative whose condition holds, marking the entry equal to the current value. handleInput
 * reads the same form key and either clears the box or stores the matching Alt. Alternatives come
 * from the field's altset unless a subclass overrides getAlts. Each alternative is filtered by
 * evaluating the piece's condition with the alternative's key placed in a temporary context field.
 */
package wellavik.pub.spec;

import common.Common;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import java.util.Collection;
import java.util.List;

import wellavik.pub.cond.Condition;
import wellavik.pub.cond.Conditions;
import wellavik.pub.ctx.Box;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.PlainBox;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.StringTools;
import wellavik.pub.ctx.Template;

import tiny.Empty;

/**
 * Just a dropdown (combo box) presented on a page. Shows alternatives of the set
 * (possibly provided some condition).
 */
@XType("dropdown")
public class DropDown extends PieceWithField<AltField> {
    /** A dropdown which manually specifies alternatives. */
    @XType("dropdown-specific")
    public static class SpecifiedDropDown extends DropDown {

        /**
         * Alternatives listed as XML children replace the altset only for rendering; handleInput
         * still resolves the submitted key through field.altset, so a listed Alt is accepted only
         * when its key is also in that set.
         */
        @XChild
        List<Alt> alts = Empty.list();

        /** For XML binding. */
        @XConstructor
        private SpecifiedDropDown() {
        }

        public SpecifiedDropDown(AltField f, String caption) {
            // Passes false, so this dropdown never installs the presence validation.
            super(f, caption, false);
        }

        public void addAlt(Alt a) {
            alts.add(a);
        }

        @Override
        protected Collection<Alt> getAlts(RenderContext ctx) {
            return alts;
        }
    }

    @XConstructor
    DropDown() {
    }

    public DropDown(AltField f, String caption, boolean inputIsRequired) {
        this.field = f;
        this.caption = caption;
        // When input is required, the presence condition on the field becomes the piece's
        // validation, which showValidation later reports on.
        if (inputIsRequired) {
            setValidation(Conditions.present(f));
        }
    }

    public static final String PREFIX = "dd_";

    public static final String NO_CHOICE = "suffusion_of_yellow";

    @Override
    public String getFormFieldName() {
        // For a field with id q1 the form key is dd_q1; renderInstance and handleInput must agree
        // on this name.
        return PREFIX + field.id;
    }

    @Override
    public void handleInput(InputContext s) {
        String v = s.getString(getFormFieldName());
        // The sentinel sent to the page as undefinedValue means the user picked no alternative, so
        // the stored value is cleared.
        if (NO_CHOICE.equals(v)) {
            s.getBox(field).clear();
        } else {
            Alt a = field.altset.getByKey(v);
            // A key the altset does not resolve leaves the previous value in place.
            if (a != null) {
                s.getBox(field).set(a);
            }
        }
    }

    @Override
    public Object renderInstance(RenderContext ctx) {
        // When the piece's condition fails, the dropdown renders nothing at all.
        if (!getCondition().trueFor(ctx)) {
            return ctx.nothing();
        }
        Template st = ctx.makeBlock("dropdown");
        showValidation(ctx, st, field);

        if (caption != null) {
            st.setTextAttribute("caption", caption, ctx);
        }
        st.setAttribute("formkey", getFormFieldName());
        st.setAttribute("undefinedValue", NO_CHOICE);
        Alt current = field.valueIn(ctx);
        for (Alt a : getAlts(ctx)) {
            // Re-checks the same condition with the alternative's key exposed, so a condition
            // referring to that field can hide single alternatives.
            if (!conditionTrueForAlternative(a, getCondition(), ctx)) {
                continue;
            }
            // active is true only for the alternative equal to the field's current value;
            // alternative names are interpolated against the context.
            st.setAttributes("alt.{id,text,active}", a.key, StringTools.interpolate(a.name, ctx), a.equals(current));
        }
        return st;
    }

    protected Collection<Alt> getAlts(RenderContext ctx) {
        return field.altset.getAlternatives();
    }

    protected static boolean conditionTrueForAlternative(Alt a, Condition c, final Context ctx) {
        final PlainBox<String> evalBox = new PlainBox<String>(Context.ALTERNATIVE_EVAL_FIELD);
        evalBox.set(a.key);
        // Only box lookups for ALTERNATIVE_EVAL_FIELD are redirected, to a fresh box holding the
        // alternative's key; every other box comes from the wrapped context, so the real context
        // is not written to.
        return c.trueFor(new Context.ContextWrapper(ctx) {
            @Override
            public <X> Box<X> getBox(Context.Stored<X> x) {
                if (Context.ALTERNATIVE_EVAL_FIELD.equals(x)) {
                    return Common.uncheckedCast(evalBox);
                }
                return super.getBox(x);
            }
        });
    }
}
