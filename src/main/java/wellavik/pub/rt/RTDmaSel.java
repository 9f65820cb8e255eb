/*
 * Offers an optional DMA choice that narrows the property list for the country, state and brand
 * stored in RTVars. createContent builds an Inst from those three values and restores the previous
 * DMA answer into it. Inst shows radios only when the matching properties are numerous and spread
 * over several DMAs. handleInput stores the chosen DMA id and clears the property fields when it
 * changes.
 */
package wellavik.pub.rt;

import common.IHasName;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.List;
import java.util.Map;

import rtserver.pub.RTDMA;
import rtserver.pub.RTLoaderConnector;
import rtserver.pub.RTProperty;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.spec.Alt;
import wellavik.pub.spec.AltField;
import wellavik.pub.spec.Group;
import wellavik.pub.spec.OnOff;
import wellavik.pub.spec.Piece;
import wellavik.pub.spec.WellavikText;

import tiny.CollUtils;

@XType("rival-tracker-dma")
public class RTDmaSel extends OnTheFlyContent {
    @SuppressWarnings("unused")
    @XConstructor
    private RTDmaSel() { }
    public RTDmaSel(RTVars var, boolean isNewRT) {
        this.var = var;
        this.isNewRT  = isNewRT;
    }

    @XChild
    RTVars var;

    @XOptional @XAttr boolean isNewRT;

    /**
     * The provider is resolved on first use rather than at construction. This way isNewRT, which
     * is set by a constructor or the XML mapping, decides between the international and domestic
     * sources; the result is then cached.
     */
    private RTProvider rtProvider = null;
    private RTProvider getRTProvider(){
        RTProvider provider;
        if (rtProvider == null) {
            provider = RTProvider.get(isNewRT ? RTLoaderConnector.RTSource.INTERNATIONAL : RTLoaderConnector.RTSource.DOMESTIC);
            rtProvider = provider;
        }else{
            provider = rtProvider; //already set up by last hit of this method
        }
        return provider;
    }

    private class Inst extends Group {
        final AltField af;

        public Inst(Integer cid, Integer sid, Integer bid) {
            Map<RTDMA,List<RTProperty>> propByDma =
                    getRTProvider().byDMA(getRTProvider().getProperties(cid, sid, bid));

            // Counts properties across all DMAs. The question appears only with more than 20 in
            // total and at least two DMAs, so 25 properties in a single DMA show nothing.
            int i=0;
            for(List<?> l : propByDma.values()) {
                i += l.size();
            }

            if(i > 20 && propByDma.size() > 1) {
                af = new AltField("--rt-dma", getRTProvider().dmaA);

                Group g = copyOverrides(new LongForm(af, "-"));
                for(RTDMA dma : CollUtils.sortedCopy(propByDma.keySet(), IHasName.NAME_COMPARATOR)) {
                    g.addPart(new OnOff.Radio(af, getRTProvider().altFor(dma, getRTProvider().dmaA), dma.getName()));
                }
                // The 'none' radio reuses the '-' alt already present on the provider's DMA alt
                // set.
                g.addPart(new OnOff.Radio(af, af.altset.getByKey("-"), WellavikText.RT_NONE_DMA.asPipe()));

                addPart(g);
            }
            else {
                // With no question, af stays null. handleInput then returns early, and
                // createContent passes that null to setFrom.
                af = null;
            }
        }

        @Override
        public void handleInput(InputContext ctx) {
            super.handleInput(ctx);

            if(af == null) {
                return;
            }

            Alt c = af.valueIn(ctx);
            Integer i = RTProvider.alt2i(c);

            // we changed DMA widget option selected, so...
            if(ctx.getBox(var.dmaF).set(i)) {
                var.invalidate(ctx, var.propF, var.propNameF);
            }
        }
    }

    @Override
    public Piece createContent(Context ic) {
        Inst i = new Inst(
                var.countryF.valueIn(ic),
                var.stateF.valueIn(ic),
                var.brandF.valueIn(ic));

        // Restores the stored DMA into the field, if one was built.
        getRTProvider().setFrom(i.af, var.dmaF, ic);
        return i;
    }
}
