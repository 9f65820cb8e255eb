package common.xml;

import common.Common;

import org.xml.sax.SAXException;

/**
 * an instance of a markup. When creating xml data that is supposed to be parsed
 * or produced by this markup, always create an instance, then generate readers
 * and writers for that instance.<br>
 * <p/>
 * Instances are the only mechanism to create XReaders and XWriters.<br>
 * <p/>
 * It might be useful to expose the notion of creating a markup instance this
 * way in reader/writer instances. We could do like a getInstance(XMarkup) or
 * something.
 */
public class XInstance<T> {

    final XMarkup<T> markup;
    final XContext ctx;

    public XInstance(final XMarkup<T> markup, final XContext ctx) {
        this.markup = markup;
        this.ctx = ctx;
    }

    // these are the convenient constructor shortcuts; they need to be
    // thread-local too, then.

    public XReader<T> reader() {
        // Every call builds a new reader; only markup and ctx are shared between them.
        return new XReader<T>(this);
    }

    public XWriter<T> writer() {
        return new XWriter<T>(this);
    }

    /**
     * little utility that executes a writer, followed by a reader, then
     * re-writes the result and compares the same to make sure everything's
     * matching up nicely.
     */
    public <X extends T> X testCycle(X x) throws SAXException {
        String str = writer().padded().toString(x);
        // Setting the system property trace.xml to any value prints the first rendering.
        if (System.getProperty("trace.xml") != null) {
            Common.Color.BLUE.println(str);
        }
        T t = reader().read(str);
        String moreStr = writer().padded().toString(t);
        // Checked only when assertions are enabled; otherwise the reread object is returned
        // unchecked.
        assert (str.equals(moreStr)) : "These should be equal:\n\n" + str + "\n" + moreStr;
        // Returns the reread copy, not x. The cast assumes the reader rebuilds x's class.
        return (X) t;
    }
}
