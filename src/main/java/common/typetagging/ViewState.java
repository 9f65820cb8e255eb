/*
 * Holds tagged values in a Scratchpad and turns them into a compact string and back, caching the
 * encoded string until a put or remove marks it dirty. There are two formats. SimpleTagCoder
 * writes URL-escaped "id=typed value" pairs joined by "^". BitpackingTagCoder writes tight-coded
 * bytes with a CRC8 trailer and then printable-encodes them. Decoding picks the format by whether
 * the unescaped string contains '='. processViewState builds one instance per request from the "v"
 * parameter, overlays "svs" cookie and parameter values for the tags in Scratchpad.jsTags, and
 * stores the instance as a request attribute so later calls in the same request reuse it.
 */
package common.typetagging;

import common.Called;
import common.Common;
import common.Huffman;
import common.IntIntMap;
import common.caching.serializing.SerializingCacheKey;
import common.printablecoding.PrintableCoderSelector;
import common.web.CommonWeb;

import bak.pcj.map.IntKeyIntMapIterator;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;

import tiny.Empty;
import tiny.Encoding;
import tiny.Rethrow;
import tiny.Strings;

/**
 * Lazily encodes/decodes state through a TagCoder (simple or bitpacking).
 */
public class ViewState extends Scratchpad implements SerializingCacheKey {
    private static final Log LOG = Common.getLog();
    public static final String REQUEST_KEY = "viewstate"; // request attribute key for request-local ViewState
    public static final String MEMENTO_KEY = "v"; // ServletRequest key for ViewState memento
    public static final String SVS_KEY = "svs";
    /**
     * sealed() returns this, so the shared empty instance can be built and sealed in one
     * expression.
     */
    public static final ViewState EMPTY_VIEWSTATE = new ViewState().sealed();

    /**
     * Exactly these four types are handled by serialize, deserialize and both coders; any other
     * external type ends in an AssertionError or IllegalArgumentException there.
     */
    private static final Set<Class<?>> SUPPORTED_EXTERNAL_TYPES = new HashSet<Class<?>>(Arrays.asList(Boolean.class, Integer.class, String.class, IntIntMap.class));

    public static boolean isTypeExternalizable(Class<?> type) {
        return SUPPORTED_EXTERNAL_TYPES.contains(type);
    }

    private static final boolean DEFAULT_SIMPLE_ENCODER = false;

    private boolean simpleEncoder = DEFAULT_SIMPLE_ENCODER;

    /**
     * Starts dirty so the first getState call always runs the encoder, even for an empty pad,
     * instead of returning the initial empty string unchecked.
     */
    private boolean dirty = true;
    private String state = "";

    public ViewState() {
    }

    /**
     * Copies the encoder choice, the cached string and the dirty flag together, so a clean copy
     * returns the same string from getState without re-encoding.
     */
    public ViewState(Scratchpad other) {
        super(other);
        if (other instanceof ViewState) {
            ViewState vs = (ViewState) other;
            this.simpleEncoder = vs.simpleEncoder;
            this.dirty = vs.dirty;
            this.state = vs.state;
        }
    }

    /**
     * A null state leaves an empty instance; decodeState also ignores an empty string.
     */
    public ViewState(String state) throws InvalidStateStringException {
        if (state != null)
            decodeState(state);
    }

    @Override
    public ViewState sealed() {
        super.sealed();
        return this;
    }

    @Override
    public ViewState copy() {
        return new ViewState(this);
    }

    public void useSimpleEncoder(boolean b) {
        this.simpleEncoder = b;
    }

    public String getKey() {
        return MEMENTO_KEY;
    }

    @Override
    public <X> X put(ScratchTag<X> key, X val) {
        assert key != null;
        // A null value is treated as removal, so put never stores null; putRaw skips this check.
        if (val == null) return remove(key);

        return putRaw(key, val);
    }

    public <X> X putRaw(ScratchTag<X> key, X val) {
        // Any change clears the cached string's validity; getState re-encodes on its next call.
        dirty = true;
        return super.put(key, val);
    }

    @Override
    public <X> X remove(ScratchTag<X> key) {
        dirty = true;
        return super.remove(key);
    }

    public static ViewState getInstance(String state) throws InvalidStateStringException {
        return new ViewState(state);
    }

    public String getSerializedCacheKey() {
        return getState();
    }

    public String getState() {
        // Encodes only when something changed since the last call; otherwise the same String
        // object is returned, which also serves as the cache key.
        if (dirty) {
            state = currentEncoder().code(keySet());
            dirty = false;
        }
        return state;
    }

    public static ViewState processViewState(HttpServletRequest request, ScratchTag<Integer> svsToken) throws InvalidStateStringException {
        // Reuse within a request comes first; only when no instance is stored yet is the "v"
        // parameter decoded.
        ViewState m = (ViewState) request.getAttribute(REQUEST_KEY);
        if (m == null)
            m = new ViewState(request.getParameter(MEMENTO_KEY));

        Cookie[] requestCookies = request.getCookies();
        if (requestCookies != null) {
            for (Cookie c : requestCookies)
                if (c.getName().equals(SVS_KEY)) {
                    String data = c.getValue();
                    Integer token = m.get(svsToken);
                    // A cookie is accepted only if its value starts with the current token and a
                    // dash: with a token of 7, "7-3.1" is parsed and "8-3.1" is ignored. Without a
                    // token the cookie is only logged.
                    if (token == null)
                        LOG.info("No svs_token for parsing " + data);
                    else if (data.startsWith(token + "-"))
                        m.parseSvs(data);
                }
        }
        // The "svs" parameter needs no token prefix and is applied after the cookies; a null
        // parameter is a no-op in parseSvs.
        m.parseSvs(request.getParameter(SVS_KEY));

        // Stored so the next call with the same request takes the early branch above.
        request.setAttribute(REQUEST_KEY, m);
        return m;
    }

    public static String serialize(Class<?> type, Object o) {
        // Plain string forms; deserialize reverses them, and Integer.valueOf throws
        // NumberFormatException on a malformed number.
        if (type == Integer.class || type == Boolean.class || type == String.class)
            return String.valueOf(o);
        if (type == IntIntMap.class)
            return ((IntIntMap) o).asString();

        throw new AssertionError("Cannot handle type " + type + ", " + o);
    }

    public static Object deserialize(Class<?> type, String s) {
        if (type == Integer.class)
            return Integer.valueOf(s);
        if (type == Boolean.class)
            return Boolean.valueOf(s);
        if (type == String.class)
            return s;
        if (type == IntIntMap.class)
            return IntIntMap.fromString(s);

        throw new AssertionError("Cannot handle type " + type + ", " + s);
    }

    public void decodeState(String state) throws InvalidStateStringException {
        // Null or empty input leaves the current contents untouched and does not mark the pad
        // dirty.
        if (state == null || state.length() <= 0) return;

        try {
            findDecoder(state).decode(state);
        }
        catch (InvalidStateStringException t) {
            // Rethrown unchanged so the coder's own message survives; any other failure is wrapped
            // with the offending state string.
            throw t;
        }
        catch (Exception t) {
            throw new InvalidStateStringException(state, t);
        }
        // Set after decoding so the next getState encodes with the current encoder instead of
        // echoing the input, which may be in the other format.
        this.dirty = true;
    }

    public void parseSvs(String data) {
        if (data == null) return;

        try {
            if (data.contains("-"))
                data = data.substring(data.indexOf('-') + 1);

            String[] s = data.split("\\.");
            // Dot-separated id/value pairs; a trailing unpaired element is ignored by the i + 2
            // bound.
            for (int i = 0; i + 2 <= s.length; i += 2) {
                String id = s[i];
                String val = s[i + 1];
                ScratchTag<Integer> tag = Scratchpad.jsTags.get(id);
                // Ids not in jsTags are skipped silently.
                if (tag != null)
                    tag.putFromExternal(this, Integer.parseInt(val));
            }
        }
        catch (NumberFormatException e) {
            // A non-numeric value stops parsing, but pairs applied before it stay in the pad.
            LOG.info("Bad SVS: " + data);
        }
    }

    @Called("js")
    public String getSvsClassTags() {
        StringBuilder sb = new StringBuilder();
        // Builds space-separated "nameIsValue" tokens, for example a tag named "menu" holding 2
        // gives "menuIs2". Unset tags are left out.
        for (Map.Entry<String, ScratchTag<Integer>> ent : Scratchpad.jsTags.entrySet()) {
            Integer val = get(ent.getValue());
            if (val == null) continue;

            if (sb.length() > 0)    sb.append(" ");
            sb.append(ent.getKey());
            sb.append("Is");
            sb.append(val);
        }
        return sb.toString();
    }

    @Called("js")
    public Map<String, Integer> getSvsInitialMap() {
        // Unlike getSvsClassTags, unset tags are included with a null value.
        Map<String, Integer> m = Empty.hashMap();
        for (Map.Entry<String, ScratchTag<Integer>> ent : Scratchpad.jsTags.entrySet()) {
            m.put(ent.getKey(), get(ent.getValue()));
        }
        return m;
    }

    private TagCoder currentEncoder() {
        // A fresh coder bound to this pad is made on every call, so changing useSimpleEncoder
        // takes effect on the next getState.
        return simpleEncoder ? new SimpleTagCoder(this) : new BitpackingTagCoder(this);
    }

    private TagCoder findDecoder(String state) {
        // Any '=' after URL-unescaping selects the simple format; every other string goes to the
        // bitpacking decoder regardless of the current encoder setting.
        String m = CommonWeb.urlUnescape(state);
        return m.indexOf('=') >= 0 ? new SimpleTagCoder(this) : new BitpackingTagCoder(this);
    }

    public static class InvalidStateStringException extends Exception {
        /**
         * Appends the state in parentheses after the message; the other constructor keeps the
         * underlying cause instead.
         */
        public InvalidStateStringException(String msg, String state) {
            super(msg + " (" + state + ")");
        }

        public InvalidStateStringException(String state, Throwable cause) {
            super("While decoding " + state, cause);
        }
    }

    private interface TagCoder {
        public void decode(String state) throws InvalidStateStringException;

        public String code(Collection<ScratchTag<?>> tags);
    }

    /**
     * Text format: each entry is "id=" plus a one-letter type prefix and the value, URL-escaped,
     * with entries joined by "^". For example, tag 5 holding 42 and tag 9 holding true give
     * "5=i42^9=btrue".
     */
    private static class SimpleTagCoder implements TagCoder {
        private final Scratchpad sp;

        public SimpleTagCoder(Scratchpad sp) {
            this.sp = sp;
        }

        public String code(Collection<ScratchTag<?>> tags) {
            StringBuilder sb = new StringBuilder();
            String sep = "";
            for (ScratchTag<?> t : sp.keySet()) {
                Object o = sp.getExternalForTag(t);
                // Tags whose external value is null are left out entirely, as are empty
                // IntIntMaps, for which codeString returns null.
                if (o == null) continue;

                String s = codeString(t.getExternalType(), o);
                if (s != null) {
                    sb.append(sep);
                    sb.append(t.getId());
                    sb.append("=");
                    sb.append(CommonWeb.urlEscape(s));
                    sep = "^";
                }
            }
            return sb.toString();
        }

        public void decode(String state) {
            for (Map.Entry<String, String> me : Common.listToMap(Strings.split(state, "^"), "=").entrySet()) {
                try {
                    ScratchTag<?> tag = ScratchTag.getTagForId(Integer.parseInt(me.getKey()));
                    // Unknown ids are logged and skipped rather than failing the whole decode.
                    if (tag == null) {
                        LOG.debug("No tag for ID: " + me.getKey());
                        continue;
                    }

                    String v = me.getValue();
                    v = CommonWeb.urlUnescape(v);

                    Object o = decodeString(tag.getExternalType(), v);
                    // A null from decodeString (prefix 'c', an unknown prefix or a type mismatch)
                    // removes the tag instead of storing a value.
                    if (o == null)
                        tag.remove(sp);
                    else
                        tag.putFromExternal(sp, o);
                }
                catch (Exception ex) {
                    // Any per-entry failure, such as a non-numeric id or an empty value, is handed
                    // to Rethrow with the key and value in the message.
                    Rethrow.rethrowWithComment(ex, "Cannot decode key " + me.getKey() + ", val " + me.getValue() + ", ignoring");
                }
            }
        }

        private String codeString(Class<?> type, Object o) {
            String s = null;

            // Collections are rejected before the type dispatch; the assertion below only runs
            // with assertions enabled.
            if (o instanceof Collection) {
                throw new AssertionError("Not supported");
            }
            else {
                assert type.isAssignableFrom(o.getClass()) : "Incompatible object " + o + ", expected type " + type;
                if (type == Integer.class)
                    s = "i" + String.valueOf(o);
                else if (type == Boolean.class)
                    s = "b" + o;
                else if (type == String.class)
                    s = "s" + o;
                else if (type == IntIntMap.class) {
                    IntIntMap m = (IntIntMap) o;
                    // An empty map yields null, so code() omits the entry and the tag is absent
                    // after decoding.
                    if (!m.isEmpty())
                        s = "a" + join(((IntIntMap) o).toIntArray(), "|");
                } else
                    throw new IllegalArgumentException("Cannot handle object: " + o);
            }
            return s;
        }

        private Object decodeString(Class<?> type, String v) {
            Object o = null;
            // The first character is the type letter: "i42" gives 42 and "s" gives the empty
            // string. An empty value makes charAt throw, which decode() reports.
            char t = v.charAt(0);
            v = v.substring(1);

            if (t == 'c')
                return o;
            else if (t == 'i')
                o = Integer.parseInt(v);
            else if (t == 'b')
                o = Boolean.valueOf(v);
            else if (t == 's')
                o = v;
            else if (t == 'a')
                o = IntIntMap.fromIntArray(splitToInt(v, "|"));
            else {
                LOG.debug("Cannot handle type: " + t);
                return null;
            }

            // A value whose decoded type does not fit the tag, for example "sfoo" for an Integer
            // tag, becomes null, and decode() then removes the tag.
            if (!type.isAssignableFrom(o.getClass())) {
                LOG.debug("Ignoring incompatible object " + o + ", expected type " + type);
                return null;
            }
            return o;
        }

        /**
         * Joins without a trailing separator: {1,2,3} with "|" gives "1|2|3"; splitToInt reverses
         * this.
         */
        private static String join(int[] a, String sep) {
            StringBuilder sb = new StringBuilder();
            String mysep = "";
            for (int i : a) {
                sb.append(mysep);
                sb.append(String.valueOf(i));
                mysep = sep;
            }
            return sb.toString();
        }

        private int[] splitToInt(String v, String sep) {
            List<String> l = Strings.split(v, sep);
            int[] a = new int[l.size()];
            for (int i = 0; i < a.length; i++)
                a[i] = Integer.parseInt(l.get(i));
            return a;
        }
    }

    /**
     * Binary format per entry: tight-coded tag id, then the value. Integers are tight-coded,
     * booleans are one byte of 1 or 0, and strings are length-prefixed. IntIntMaps are a one-byte
     * unsigned size followed by tight-coded key/value pairs.
     */
    public static class BitpackingTagCoder implements TagCoder {
        private final Scratchpad sp;

        public BitpackingTagCoder(Scratchpad sp) {
            this.sp = sp;
        }

        public String code(Collection<ScratchTag<?>> tags) {
            List<Byte> l = Empty.list();

            for (ScratchTag<?> t : sp.keySet()) {
                Object o = sp.getExternalForTag(t);
                if (o == null) continue;

                Class<?> type = t.getExternalType();
                codeInt(l, t.getId());

                if (type == Integer.class)
                    codeInt(l, (Integer) o);
                else if (type == Boolean.class)
                    l.add(((Boolean) o) ? (byte) 1 : (byte) 0);
                else if (type == String.class)
                    codeString(l, (String) o);
                else if (type == IntIntMap.class) {
                    IntIntMap m = (IntIntMap) o;
                    l.add(Common.toUnsignedByte(m.size()));
                    IntKeyIntMapIterator it = m.entries();
                    while (it.hasNext()) {
                        it.next();
                        codeInt(l, it.getKey());
                        codeInt(l, it.getValue());
                    }
                }
            }

            // last byte holds the CRC8 checksum
            byte[] b = new byte[l.size() + 1];
            for (int i = 0; i < b.length - 1; i++)
                b[i] = l.get(i);
            // The checksum is computed over the whole array while its last slot is still 0, which
            // is why decode zeroes that slot before recomputing.
            b[b.length - 1] = Encoding.crc8(b);

            return PrintableCoderSelector.VIEWSTATE.printableEncode(b);
        }

        protected Object decode(ScratchTag<?> tag, Stack<Byte> stack) {
            Class<?> type = tag.getExternalType();

            if (type == Integer.class)
                return decodeInt(stack);
            else if (type == Boolean.class)
                return stack.pop() == 1 ? true : false;
            else if (type == String.class)
                return decodeString(stack);
            else if (type == IntIntMap.class) {
                int n = Common.fromUnsignedByte(stack.pop());
                IntIntMap m = new IntIntMap();
                while (n-- > 0)
                    m.put(decodeInt(stack), decodeInt(stack));
                return m;
            }

            throw new AssertionError("Cannot code " + type);
        }

        public void decode(String state) throws InvalidStateStringException {
            byte[] b;
            try {
                b = PrintableCoderSelector.printableDecode(state);
            }
            catch (Exception t) {
                throw new InvalidStateStringException(state, t);
            }

            byte crc8 = b[b.length - 1];
            // Restores the 0 that occupied the checksum slot during encoding, so both CRC8
            // computations see identical bytes.
            b[b.length - 1] = 0;

            if (crc8 != Encoding.crc8(b))
                throw new InvalidStateStringException("CRC check on ViewState failed", state);

            Stack<Byte> stack = new Stack<Byte>();
            // Pushed back to front, so pops return bytes in their original order; the checksum
            // byte at the end is not pushed.
            for (int i = b.length - 2; i >= 0; i--)
                stack.push(b[i]);

            while (!stack.isEmpty()) {
                int id = decodeInt(stack);
                ScratchTag<?> tag = ScratchTag.getTagForId(id);
                // Unlike the simple format, an unknown id fails the whole decode, because the byte
                // length of its value cannot be known.
                if (tag == null)
                    throw new InvalidStateStringException("No tag for id " + id, state);

                tag.putFromExternal(sp, decode(tag, stack));
            }
        }

        private static void codeInt(List<Byte> l, Integer k) {
            Common.codeIntTight(l, k);
        }

        protected static int decodeInt(Stack<Byte> stack) {
            return Common.decodeIntTightFromStack(stack);
        }

        private static void codeInt32(List<Byte> l, Integer k) {
            for (int i = 0; i < 4; i++) {
                // Shifting left 24 then arithmetically right 24 sign-extends the low byte; bytes
                // are written least significant first.
                int n = k << 24 >> 24;
                l.add((byte) n);
                k >>= 8;
            }
        }

        private static int decodeInt32(Stack<Byte> stack) {
            int k = 0;
            // rev places the first popped byte last, so the loop folds most significant first and
            // the first popped byte ends up least significant, matching codeInt32.
            for (byte b : rev(stack, 4)) {
                k <<= 8;
                k |= Common.fromUnsignedByte(b);
            }

            return k;
        }

        // Huffman-coded strings are marked by a non-positive length
        private static void codeString(List<Byte> l, String str) {
            byte[] s;

            if (Huffman.englishHuffman.canEncode(str)) {
                s = Huffman.englishHuffman.encode(str);
                // The encoded byte count is stored negated, followed by the character count that
                // the Huffman decoder needs to know where to stop.
                codeInt(l, -s.length);
                codeInt(l, str.length());
            } else {
                try {
                    s = str.getBytes("utf-8");
                }
                catch (UnsupportedEncodingException ex) {
                    throw Rethrow.rethrowWithComment(ex, "It seems UTF8 is not supported. Wops");
                }
                codeInt(l, s.length);
            }

            for (byte b : s)
                l.add(b);
        }

        private static String decodeString(Stack<Byte> stack) {
            int len = decodeInt(stack);

            if (len <= 0) {
                int strlen = decodeInt(stack);
                // -len turns the stored negative byte count back into the number of bytes to pop.
                return Huffman.englishHuffman.decode(get(stack, -len), strlen);
            } else {
                byte[] s = get(stack, len);

                try {
                    return new String(s, "utf-8");
                }
                catch (UnsupportedEncodingException ex) {
                    throw Rethrow.rethrowWithComment(ex, "It seems UTF8 is not supported. Wops");
                }
            }
        }

        /**
         * Pops n bytes in stack order, so they come out in the order they were written; it throws
         * if fewer than n remain.
         */
        private static byte[] get(Stack<Byte> stack, int n) {
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++)
                b[i] = stack.pop();
            return b;
        }

        /**
         * Fills the array from the end, reversing pop order.
         */
        private static byte[] rev(Stack<Byte> stack, int n) {
            byte[] b = new byte[n];
            while (--n >= 0)
                b[n] = stack.pop();
            return b;
        }
    }
}
