package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;

import wellavik.pub.ctx.Context;

/** Superclass for all answers providing the field they belong to */
public abstract class DataFieldValues<X> {

    /**
     * Set by XML binding through the no-arg constructor, or directly by the one-argument
     * constructor.
     */
    @XAttr
    protected Context.Stored<X> field;

    @XConstructor
    DataFieldValues() {
        // default constructor for XML binding
    }

    DataFieldValues( Context.Stored<X> field) {
        this.field = field;
    }

    public Context.Stored<X> getField() {
        return field;
    }
}
