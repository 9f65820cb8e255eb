/*
 * Base for text-entry pieces bound to a StringField: subclasses supply the template through
 * makeBlock. This class reads submitted text back under 'spl_' plus the field key and fills the
 * template with caption, validation, current value and an optional character limit.
 */
package wellavik.pub.spec;

import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import org.apache.commons.lang.StringUtils;

import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;

@XType("textbox")
public abstract class TextBox extends PieceWithField<StringField> {
	
	public static final String PREFIX = "spl_";
	
	@XConstructor
	TextBox() {}
	
	public TextBox(StringField tf,String caption) {
		this.field = tf;
		this.caption = caption;
	}
	
	// turns '\r\n' line breaks into '\n'
	private String normalizeLineBreaks(String input)
	{
		if (input == null) return null;
		return input.replaceAll("\r\n", "\n");
	}
	
	@Override
	public void handleInput(InputContext ic) {
		String val = ic.getString(getFormFieldName());
		if (val != null) {
			ic.getBox(field).set(normalizeLineBreaks(val));
		}
	}
	
    @Override
	public String getFormFieldName() {
		// For field key 'comment' the name is 'spl_comment', the same name render puts into
		// 'formkey'.
		return PREFIX + field.getKey();
	}
	
	@Override
	public Object renderInstance(RenderContext ctx) {
		if (!getCondition().trueFor(ctx)) {
			return ctx.nothing();
		}
		Template st = makeBlock(ctx);
		showValidation(ctx, st, field);
        if (caption != null) {
            st.setTextAttribute("caption",caption,ctx);
        }
        st.setAttribute("formkey", getFormFieldName());
        st.setAttribute("value",field.valueIn(ctx));
        // A non-empty maxChars parameter also sets the top-level TextLimitPresent flag.
        final String maxChar = this.getPresentationParam("maxChars");
        if (!StringUtils.isEmpty(maxChar)) {
        	st.setAttribute("maxChars", maxChar);
        	ctx.setTopLevel("TextLimitPresent", true);
        }
		return st;
	}
	
	protected abstract Template makeBlock(RenderContext ctx);
	
	public TextBox setSize(String size) {
		if (size != null){
			getOrCreatePrez().setParam("size", size);
		}
		return this;
	}
}
