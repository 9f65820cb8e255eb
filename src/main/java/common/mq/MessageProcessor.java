package common.mq;

import javax.jms.JMSException;
import javax.jms.Message;

/** Handles one message taken from (or browsed in) a queue. */
public interface MessageProcessor<T extends Message> {
    void process(T msg) throws JMSException;
}
