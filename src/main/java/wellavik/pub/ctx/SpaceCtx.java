/*
 * Resolves XML references to objects of one type through a Space: objects are written by their id
 * and read back with getByKey.
 */
package wellavik.pub.ctx;

import common.xml.XContext;

import org.xml.sax.SAXException;

public class SpaceCtx<S extends Idable<String>> extends XContext.SingleType<S> {

	private final Space<S> spc;

	public SpaceCtx(XContext parent, Class<S> clazz, Space<S> spc) {
		super(parent, clazz);
		this.spc = spc;
	}

	@Override
	protected String find(S obj) {
		return obj.getId();
	}

	@Override
	protected S get(String key) throws SAXException {
		try {
			return spc.getByKey(key);
		} catch (NotPresent e) {
			throw new SAXException(clazz + " object not found for key: " + key, e);
		} catch (Exception e) {
			throw new SAXException("Problem while looking for " + clazz + " object with key: " + key, e);
		}
	}
}
