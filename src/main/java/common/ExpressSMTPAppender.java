package common;

import javax.mail.MessagingException;

import org.apache.log4j.net.SMTPAppender;
import org.apache.log4j.spi.LoggingEvent;

import tiny.Strings;

/**
 * Uses the rendered message of the last buffered event as the mail subject, followed by the
 * configured subject if there is one.
 */
public class ExpressSMTPAppender extends SMTPAppender {
  @Override
  protected void sendBuffer() {
    try {
      // Most recent buffered event. The subject must be set before super.sendBuffer() sends msg.
      LoggingEvent event = cb.get(cb.length() - 1);
      String mySubject = event.getRenderedMessage();

      // Append the configured subject for readability.
      String subject = getSubject();
      if (Strings.hasContent(subject)) {
        mySubject += " (" + subject + ")";
      }

      msg.setSubject(mySubject);
    } catch (MessagingException e) {
      // ignore
    }

    super.sendBuffer();
  }
}
