/*
 * Base for pieces bound to one field, taken from the XML 'field' attribute. Subclasses name its
 * form field.
 */
package wellavik.pub.spec;

import common.xml.tag.XAttr;

public abstract class PieceWithField<X extends AbstractField<?>> extends Piece
{
    @XAttr("field")
    public X field;

    public abstract String getFormFieldName();
}
