/*
 * Renders a chain of dropdowns, one per alternative set, where level 0 is the alternative field
 * itself and levels 1 and up live as one comma-joined string in a separate selection field.
 * handleInput reads the per-level form values named ndd_{level}_{fieldId}, stores levels 1 onward
 * in the selection field, then lets DropDown handle level 0. Rendering rebuilds each level's
 * choice from those two stored values, keeps alternatives whose condition holds, sorts them by
 * locale collation and hands captions, hidden flags and the dropdown and link script strings to
 * the template. NestedDropDownJS renders the script part alone and NestedDropDownSingle renders
 * one level.
 */
package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XListAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleList;
import common.xml.tag.XType;

import tiny.string.JsString;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Collections;
import java.util.List;

import wellavik.i18n.WellavikI18N;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.StringTools;
import wellavik.pub.ctx.Template;

import tiny.Empty;
import tiny.Pair;
import tiny.Strings;

@XType("nesteddropdown")
public class NestedDropDown extends DropDown
{
    /**
     * One rendered option: its key, a collation key over its interpolated text, and whether it is
     * the current choice; ordering follows the collator, so options sort by locale rules rather
     * than raw string order.
     */
    public static class NDDAlt implements Comparable<NDDAlt>
    {
        private final String id;
        /**
         * Also holds the display text, which getText returns as the key's source string.
         */
        private final CollationKey collationKey;
        private final boolean active;

        public NDDAlt(String id, CollationKey collationKey, boolean active) {
            this.id = id;
            this.collationKey = collationKey;
            this.active = active;
        }

        public String getId() { return id; }

        public String getText() { return collationKey.getSourceString(); }

        public boolean getActive() { return active; }

        @Override
        public int compareTo(NDDAlt o) { return collationKey.compareTo(o.collationKey); }
    }

    /**
     * Level separator in the stored selection string; the same comma is used when the field's own
     * key is put in front during rendering.
     */
    private static final String DELIMITER = ",";
    private static final String NDD_PREFIX = "ndd_";
    private static final String SELECTION_PREFIX = "m__selection_";

    /**
     * One caption per level, read with get(level), so it needs an entry for every alternative set;
     * a null entry gives a null caption.
     */
    @XSimpleList(tagName="caption") List<String> captions = Empty.list();

    /**
     * Holds the choices for levels 1 and up as one comma-joined string; level 0 lives in the
     * alternative field itself.
     */
    @XAttr("selection") StringField selection;

    /**
     * One alternative set per level; its size sets how many levels are read and rendered.
     */
    @XListAttr("altsets") List<AltSet> altSets;

    /**
     * Both strings are passed to the template through JsString.raw.
     */
    @XAttr("dropdowns") String dropDowns;
    @XAttr("links") String links;

    /**
     * Levels listed here get hideAlways set when rendered.
     */
    @XOptional @XListAttr("hidden") List<Integer> hiddenAlways;

    /**
     * When null, every level above 0 starts hidden; when set, only the listed levels do, e.g. [2]
     * hides just level 2.
     */
    @XOptional @XListAttr("hiddeninitially") List<Integer> hiddenInitially = null;

    @XOptional @XAttr("hideempty") boolean hideEmpty = false;

    @XOptional @XAttr("showall") boolean showAll = true;

    @XConstructor
    NestedDropDown() { }

    public NestedDropDown(AltField af, List<AltSet> altSets, List<String> captions, String dropDowns, String links, boolean required, List<Integer> hiddenAlways) {
        super(af, null, required); this.captions = captions;
        // The selection field id is the prefix plus the alternative field's id, e.g.
        // m__selection_region for a field with id region.
        this.selection = new StringField(SELECTION_PREFIX + field.id);
        this.altSets = altSets; this.dropDowns = dropDowns; this.links=links;
        this.hiddenAlways = hiddenAlways;
    }

    public AltField getAltField() { return field; }

    /**
     * @return the form id of the dropdown at the given level, of the form ndd_{level}_{fieldId}
     */
    public static String getDropDownId(String fieldId, int level) { return NDD_PREFIX + level + "_" + fieldId; }

    /**
     * Level 0's name is also what DropDown gets from getFormFieldName.
     */
    private String formField(int level) { return getDropDownId(field.id, level); }

    @Override
    public String getFormFieldName() { return formField(0); }

    private static String getSelectionString(List<String> selection) { return Strings.joinObjects(DELIMITER, selection); }

    /**
     * The limit of -1 keeps trailing empty parts, so "a,," splits into three entries and positions
     * stay aligned with levels.
     */
    private static String[] getSelection(String selectionString) { return selectionString.split(DELIMITER, -1); }

    /**
     * Splits only the stored string, so index 0 here is level 1, unlike the arrays built during
     * rendering.
     */
    public String[] getSelection(Context s) { return getSelection(selection.valueIn(s)); }

    public StringField getSelectionField() { return selection; }

    public void setHideEmpty(boolean hideEmpty) {
        this.hideEmpty = hideEmpty;
    }

    public void setHiddenInitially(List<Integer> hiddenInitially) {
        this.hiddenInitially = hiddenInitially;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    @Override
    public void handleInput(InputContext s) {
        List<String> sel = Empty.list();
        // Starts at level 1: with three alternative sets it reads ndd_1_{id} and ndd_2_{id}, in
        // level order.
        for (int level = 1; level < altSets.size(); ++level)
            sel.add(s.getString(formField(level)));
        s.getBox(selection).set(getSelectionString(sel));

        //See if the 0-th dropdown has a valid selection, and store it in this field's box
        super.handleInput(s);
    }

    @Override
    public Object renderInstance(RenderContext ctx) {
        if (!getCondition().trueFor(ctx)) return ctx.nothing();

        Template st = ctx.makeBlock("nestedDropdowns");
        super.showValidation(ctx, st, field); //set isValid/ErrorMessage/warning attributes in st & handle condition

        setSTAttributes(st);

        // Load the selection from the field's value and, if that's missing (or a prefix), the NDD selector's value.
        Alt alt = field.valueIn(ctx);
        // The field's key goes first so index i matches level i: key r1 and stored "c2,d3" give
        // [r1, c2, d3]; no field value gives an empty first entry, and an empty box gives "r1,"
        // and so [r1, ""].
        String[] selected = getSelection(((alt == null) ? "" : alt.key)+","+ctx.getBox(selection).getOr(""));

        // for each dropdown, make a list of the alternatives and add a dropdown for it.
        Collator collator = WellavikI18N.getCollator(ctx);
        // Walks from the last level down to 0, adding one dropdown entry per level.
        for (int level = altSets.size()-1; level >= 0; --level) {
            List<NDDAlt> alternatives = Empty.arrayList();
            for (Alt a : altSets.get(level).getAlternatives()) {
                // Only alternatives that pass conditionTrueForAlternative with this piece's
                // condition are listed.
                if (conditionTrueForAlternative(a, super.getCondition(), ctx))
                    alternatives.add(new NDDAlt(a.key,
                                                collator.getCollationKey(StringTools.interpolate(a.name, ctx)),
                                                (selected.length > level && a.key.equals(selected[level]))));
            }

            String capt = captions.get(level) == null ? null : StringTools.interpolate(captions.get(level), ctx);
            boolean hideInitially = (hiddenInitially == null) ?
                                        (level > 0) // default
                                    :
                                        hiddenInitially.contains(level); // from exml
            boolean hideAlways = (hiddenAlways != null) && hiddenAlways.contains(level);

            //Sort the alternatives which are rendered to the user by their collated text
            Collections.sort(alternatives);
            // The two hiding flags travel as one pair, initial hiding first and permanent hiding
            // second.
            st.setAttributes("dropdown.{caption,id,level,alt,hide}", capt, formField(level), level, alternatives, Pair.cons(hideInitially, hideAlways));
        }

        ctx.setTopLevel("nestedDropDownPresent", true);
        return st;
    }

    private void setSTAttributes(Template st) {
        st.setAttribute("undefinedValue","suffusion_of_yellow");

        st.setAttribute("dropdowns", JsString.raw(dropDowns));
        st.setAttribute("links", JsString.raw(links));

        st.setAttribute("nddId", NDD_PREFIX + field.id); //1 per NDD, never level-specific, therefore no formfield()
        st.setAttribute("hideEmpty", hideEmpty);
        st.setAttribute("showAll", showAll);
    }

    /**
     * The returned piece shows one level but hands input back to this whole dropdown, so every
     * level is read whichever single piece receives it.
     */
    public Piece getSingle(int level, String selectAttr, boolean hasBox) {
        return new NestedDropDownSingle(this, level, selectAttr, hasBox);
    }

    public Piece getSingle(int level) {
        return getSingle(level, "", true);
    }

    public Piece getJS() {
        return new NestedDropDownJS(this);
    }

    /**
     * Takes no input and renders only the nestedDropdownJS block with the shared script
     * attributes, so the script can stand apart from the visible dropdowns.
     */
    @XType("nesteddropdownjs")
    public static class NestedDropDownJS extends Piece
    {
        @XAttr("ndd") NestedDropDown ndd;

        @XConstructor
        private NestedDropDownJS() { }

        public NestedDropDownJS(NestedDropDown ndd) {
            this.ndd = ndd;
        }

        @Override
        public void handleInput(InputContext s) {
            // do nothing, this piece is a pure JS enabler that displays none of the NDD
        }

        @Override
        public Object renderInstance(RenderContext ctx) {
            if (!getCondition().trueFor(ctx)) return ctx.nothing();

            Template st = ctx.makeBlock("nestedDropdownJS");
            ndd.setSTAttributes(st);

            return st;
        }
    }

    /**
     * Renders one level using the parent's alternative sets, captions, hidden lists and selection
     * field, with the same per-level rules as the full render; hasBox chooses the
     * nestedDropdownBox or nestedDropdownSelect block.
     */
    @XType("nesteddropdownsingle")
    private static class NestedDropDownSingle extends Piece
    {
        @XAttr("ndd") NestedDropDown ndd;
        @XAttr("level") Integer level;
        @XOptional @XAttr("selectclasses") String selectClasses = "";  //Space-delimited list of classes
        @XAttr("hasBox") Boolean hasBox;

        @XConstructor
        private NestedDropDownSingle() { }

        private NestedDropDownSingle(NestedDropDown ndd, int level, String selectClasses, boolean hasBox) {
            this.ndd = ndd;
            this.level = level;
            this.selectClasses = selectClasses;
            this.hasBox = hasBox;
        }

        /**
         * Delegates to the parent, so all levels are read and stored; with several single pieces
         * on one page the parent's input handling runs once for each of them.
         */
        @Override
        public void handleInput(InputContext s) { ndd.handleInput(s); }

        @Override
        public Object renderInstance(RenderContext ctx) {
            if (!getCondition().trueFor(ctx)) return ctx.nothing();

            Template st = ctx.makeBlock(hasBox ? "nestedDropdownBox" : "nestedDropdownSelect");
            super.showValidation(ctx, st, ndd.field);

            // Load the selection from the field's value and, if that's missing (or a prefix), the NDD selector's value.
            Alt alt = ndd.field.valueIn(ctx);
            // Composed the same way as in the full render: the field key first, then the stored
            // choices for levels 1 and up.
            String[] selected = getSelection(((alt == null) ? "" : alt.key)+","+ctx.getBox(ndd.selection).getOr(""));

            Collator collator = WellavikI18N.getCollator(ctx);
            List<NDDAlt> alternatives = Empty.arrayList();
            for (Alt a : ndd.altSets.get(level).getAlternatives())
                if (conditionTrueForAlternative(a, super.getCondition(), ctx)) {
                    String interpolated = StringTools.interpolate(a.name, ctx);
                    alternatives.add(new NDDAlt(a.key,
                                                collator.getCollationKey(interpolated),
                                                (selected.length > level && a.key.equals(selected[level]))));
                }

            String capt = ndd.captions.get(level) == null ? null : StringTools.interpolate(ndd.captions.get(level), ctx);
            st.setAttribute("caption", capt);
            st.setAttribute("formkey", ndd.formField(level));
            st.setAttribute("level", level);
            Collections.sort(alternatives);
            st.setAttribute("alt", alternatives);
            // Same rule as the full render: without a hiddeninitially list only levels above 0
            // start hidden.
            boolean hideInitially = (ndd.hiddenInitially == null) ? (level > 0)/*default*/ : /*from exml*/ ndd.hiddenInitially.contains(level);
            boolean hideAlways = (ndd.hiddenAlways != null) && ndd.hiddenAlways.contains(level);
            st.setAttribute("hideInitially", hideInitially);
            st.setAttribute("hideAlways", hideAlways);
            st.setAttribute("selectClasses", this.selectClasses);
            st.setAttribute("undefinedValue","suffusion_of_yellow");
            st.setAttribute("nddId", NDD_PREFIX + ndd.field.id); //1 per NDD, never level-specific, therefore no formfield()

            ctx.setTopLevel("nestedDropDownPresent", true);
            return st;
        }
    }
}
