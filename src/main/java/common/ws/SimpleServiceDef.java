/*
 * Service definition for a request type Q whose answer is a SimpleResult and which declares no
 * service exception.
 */
package common.ws;

import common.xml.XMarkup;

public class SimpleServiceDef<Q> extends ServiceDef<Q, SimpleResult, ServiceDef.NoException> {
    public SimpleServiceDef(XMarkup<Q> qmarkup, String key, String name) {
        super(qmarkup, SimpleResult.MARKUP, NoException.class, key, name);
    }

    public static <Q> SimpleServiceDef<Q> define(Class<Q> qc) {
        XMarkup<Q> qm = XMarkup.forClass(qc);
        // The short class name becomes the service key, which WsClient appends as the URL query,
        // and the full name becomes the display name.
        String key = qc.getSimpleName(), name = qc.getName();
        return new SimpleServiceDef<Q>(qm, key, name);
    }
}
