package common;

/**
 * Receives notification messages from a source.
 *
 *
 */
public interface Subscriber<Source, Message>
{
    /**
     * Called with the sender and the message it sent.
     */
    public void notification(Source source, Message message);
}
