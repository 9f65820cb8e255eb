/*
 * Shows a fixed list of generic star-class brand radios when the provider says generic brands
 * apply to the stored country and brand. The radios and their field live in static members built
 * once by initStaticContent and shared by every instance. createContent builds them first, then
 * checks the country and state before wrapping the radios in an Inst. Input stores the chosen id
 * as the brand, and a change resets the DMA and property fields.
 */
package wellavik.pub.rt;

import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import java.util.List;

import rtserver.pub.RTBrand;
import rtserver.pub.RTCountry;
import rtserver.pub.RTState;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.spec.AltField;
import wellavik.pub.spec.AltSet;
import wellavik.pub.spec.Group;
import wellavik.pub.spec.OnOff;
import wellavik.pub.spec.Piece;
import wellavik.pub.spec.StaticText;
import wellavik.pub.spec.WellavikText;

import tiny.Empty;

@XType("rival-tracker-generic-brand")
public class RTGenericBrandSel extends OnTheFlyContent {
    @SuppressWarnings("unused")
    @XConstructor
    private RTGenericBrandSel() {
    }

    public RTGenericBrandSel(RTVars var, String caption) {
        this.var = var;
        this.caption = caption;
    }

    @XChild
    RTVars var;

    RTProvider rtProvider = RTProvider.get();

    /**
     * Shared by every selector. These are built on the first createContent, and a non-null options
     * list means af is already assigned.
     */
    private static List<OnOff.Radio> options = null;
    private static AltField af;

    /**
     * Defines the alt on the given set and wraps it in a radio bound to af, so af must be assigned
     * first. A non-null description becomes static text inside the radio.
     */
    private static OnOff.Radio addOption(AltSet as, String id, String name, String desc) {
        OnOff.Radio radio = new OnOff.Radio(af, as.define(id, name), name);
        if(desc != null) {
            radio.content = new StaticText(desc);
        }
        return radio;
    }

    private static void initStaticContent() {
        if (options != null) return;

        AltSet as = new AltSet("genericBrands");
        // af is assigned before any addOption call because each radio binds to it.
        af = new AltField("--rt-generic-brand", as);
        options = Empty.list();

        options.add(addOption(as, RTBrand.SpecialBrand.GENERIC_1_STAR.id(), WellavikText.RT_1_STAR.asPipe(), WellavikText.RT_1_STAR_DESC.asPipe()));
        options.add(addOption(as, RTBrand.SpecialBrand.GENERIC_2_STAR.id(), WellavikText.RT_2_STAR.asPipe(), WellavikText.RT_2_STAR_DESC.asPipe()));
        options.add(addOption(as, RTBrand.SpecialBrand.GENERIC_3_STAR.id(), WellavikText.RT_3_STAR.asPipe(), WellavikText.RT_3_STAR_DESC.asPipe()));
        options.add(addOption(as, RTBrand.SpecialBrand.GENERIC_4_STAR.id(), WellavikText.RT_4_STAR.asPipe(), WellavikText.RT_4_STAR_DESC.asPipe()));
        options.add(addOption(as, RTBrand.SpecialBrand.GENERIC_5_STAR.id(), WellavikText.RT_5_STAR.asPipe(), WellavikText.RT_5_STAR_DESC.asPipe()));
        options.add(addOption(as, RTBrand.SpecialBrand.GENERIC_OTHER.id(), WellavikText.RT_NONE_GENERIC_BRAND.asPipe(), null));
    }

    private class Inst extends Group {

        public Inst init(String caption) {
            // The outer group is tied to var.brandF, while the radios bind to the shared af.
            Group outer = copyOverrides(new LongForm(var.brandF, caption));

            for(OnOff.Radio radio : options) {
                outer.addPart(radio);
            }

            addPart(outer);
            return this;
        }

        @Override
        public void handleInput(InputContext ctx) {
            super.handleInput(ctx);

            // The chosen generic id becomes the brand. On a change, DMA and property are cleared.
            // For a star class, or no choice, a generic property name is then set. For the 'other'
            // brand, the property name is cleared instead.
            Integer gid = RTProvider.alt2i(af.valueIn(ctx));
            if(ctx.getBox(var.brandF).set(gid)) {
                if(gid == null || !gid.equals(RTBrand.SpecialBrand.GENERIC_OTHER.intId())) {
                    var.invalidate(ctx, var.dmaF, var.propF);
                    var.setGenericPropName(ctx, rtProvider);
                } else {
                    var.invalidate(ctx, var.dmaF, var.propF, var.propNameF);
                }
            }
        }
    }

    @Override
    public Piece createContent(Context ic) {
        initStaticContent();

        Integer cid = var.countryF.valueIn(ic);
        Integer sid = var.stateF.valueIn(ic);
        Integer bid = var.brandF.valueIn(ic);

        // No content is shown when generic brands do not apply, when the country is unknown, or
        // when a country with states has no valid stored state.
        if(!rtProvider.isGenericBrandsShown(cid, bid)) {
            return noContent();
        }

        RTCountry country = rtProvider.getCountry(cid);
        if(country == null) {
            return noContent();
        }

        RTState state = rtProvider.getState(cid, sid);
        if(state == null && rtProvider.statesFor(country) != null) {
            return noContent();
        }

        Inst i = new Inst().init(caption);
        if(i == null) {
            return noContent();
        }

        // Restores the stored brand into the shared generic-brand field.
        rtProvider.setFrom(af, var.brandF, ic);
        return i;
    }
}
