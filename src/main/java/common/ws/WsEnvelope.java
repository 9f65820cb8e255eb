/*
 * Carries a web-service result as an XML-mapped envelope: either a Success holding the reply
 * object, or a Failure holding a Java-serialized exception plus its stack trace as text. Callers
 * pass the ServiceDef to unwrap. Success casts its body through the service's markup. Failure
 * reads the exception back under a type filter and throws it tagged with the service key.
 * wrappedMarkup builds the markup for reading and writing envelopes together with the payload
 * types.
 */
package common.ws;

import common.test.StackTrace;
import common.xml.XMarkup;
import common.xml.tag.XAttr;
import common.xml.tag.XBody;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;

import tiny.Rethrow;
import tiny.exception.PermanentlyBroken;
import tiny.exception.TemporaryFailure;

@XType("something-very-strange-is-going-on")
public abstract class WsEnvelope {
    @XType("failure")
    public static class Failure extends WsEnvelope {
        /** Lets through only what a serialized exception holds. */
        private static final ObjectInputFilter EXCEPTIONS_ONLY = new ObjectInputFilter() {
            @Override
            public Status checkInput(FilterInfo info) {
                Class<?> c = info.serialClass();
                while (c != null && c.isArray()) c = c.getComponentType();
                // A null class marks a size or depth check rather than an object, so it passes.
                // Any other class rejects the stream, and readObject fails.
                if (c == null || c.isPrimitive() || Throwable.class.isAssignableFrom(c) || c == StackTraceElement.class
                        || c == ArrayList.class || c == Collections.emptyList().getClass())
                    return Status.ALLOWED;
                return Status.REJECTED;
            }
        };

        @XBody
        byte[] serializedException;

        @XAttr
        String stackTrace;

        @XConstructor
        Failure() {
        }

        /**
         * The stack trace is also kept as plain text, so it survives even when the bytes cannot be
         * read back.
         */
        public Failure(Exception e) {
            serializedException = SerializationUtils.serialize(e);
            stackTrace = StackTrace.toString(e);
        }

        @Override
        public <A, Z extends Exception> A unwrap(ServiceDef<?, A, Z> s) throws TemporaryFailure, PermanentlyBroken, Z {
            try {
                // The order of checks matters: runtime, then temporary, then permanent, then the
                // service's declared exception. An exception of any other kind becomes an
                // AssertionError.
                Exception e = (Exception) deserialize(serializedException);
                if (e instanceof RuntimeException)
                    throw withComment((RuntimeException) e, s);
                if (e instanceof TemporaryFailure)
                    throw withComment((TemporaryFailure) e, s);
                if (e instanceof PermanentlyBroken)
                    throw withComment((PermanentlyBroken) e, s);
                if (s.getExceptionClass().isAssignableFrom(e.getClass())) {
                    throw withComment(s.getExceptionClass().cast(e), s);
                }

                throw new AssertionError(e);
            } catch (SerializationException se) {
                // Unreadable or filtered bytes become a PermanentlyBroken carrying the saved stack
                // trace text.
                throw withComment(new PermanentlyBroken(stackTrace, se), s);
            }
        }

        private static Object deserialize(byte[] bytes) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                // The filter must be installed before readObject for it to apply.
                in.setObjectInputFilter(EXCEPTIONS_ONLY);
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new SerializationException(e);
            }
        }

        /**
         * Returns X, so callers can throw the result while keeping its static exception type for
         * the throws clause.
         */
        private <A, Z extends Exception, X extends Exception> X withComment(X ex, ServiceDef<?, A, Z> s) {
            return Rethrow.comment(ex, "for service " + s.getKey());
        }
    }

    @XType("success")
    public static class Success extends WsEnvelope {
        @XChild
        Object body;

        @XConstructor
        Success() {
        }

        public Success(Object o) {
            this.body = o;
        }

        @Override
        public <A, Z extends Exception> A unwrap(ServiceDef<?, A, Z> s) {
            return s.getAmarkup().cast(body);
        }
    }

    public abstract <A, Z extends Exception> A unwrap(ServiceDef<?, A, Z> s) throws TemporaryFailure, PermanentlyBroken, Z;

    /**
     * Starts from the envelope's own markup and includes m, the markup for the payload types.
     */
    public static XMarkup<WsEnvelope> wrappedMarkup(XMarkup<?> m) {
        return XMarkup.forClass(WsEnvelope.class).include(m);
    }
}
