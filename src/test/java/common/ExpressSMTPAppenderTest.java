/*
 * Starts an in-process GreenMail SMTP server and configures log4j so that one logger sends ERROR
 * events only to an ExpressSMTPAppender pointed at that server. It then logs one error and checks
 * the mail that arrives. The finally block detaches the appenders and stops the server, so later
 * tests neither send mail nor find the port taken.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** A logged error arrives as a mail whose subject is the error message, followed by the configured subject. */
public class ExpressSMTPAppenderTest {

	@Test(timeout = 30000)
	public void loggedErrorIsMailed() throws Exception {
		// dynamicPort lets GreenMail pick a free port instead of the fixed one given, so the real
		// port is read back from smtp.getSmtp() below.
		GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		Logger log = Logger.getLogger("ExpressSMTPAppenderTest");
		try {
			// as log4j.properties in the work directory sets it up (Logging.reinitializeLogging)
			Properties p = new Properties();
			p.put("log4j.logger.ExpressSMTPAppenderTest", "ERROR, mail");
			// Without additivity set to false, the event would also go to the appenders of the
			// root logger.
			p.put("log4j.additivity.ExpressSMTPAppenderTest", "false");
			p.put("log4j.appender.mail", ExpressSMTPAppender.class.getName());
			p.put("log4j.appender.mail.SMTPHost", "127.0.0.1");
			p.put("log4j.appender.mail.SMTPPort", String.valueOf(smtp.getSmtp().getPort()));
			p.put("log4j.appender.mail.From", "survey@localhost");
			p.put("log4j.appender.mail.To", "ops@localhost");
			p.put("log4j.appender.mail.Subject", "wellavik");
			p.put("log4j.appender.mail.layout", "org.apache.log4j.PatternLayout");
			p.put("log4j.appender.mail.layout.ConversionPattern", "%p %m%n");
			PropertyConfigurator.configure(p);

			log.error("Disk full");
			// Waits up to 10 seconds for one message before reading it; the test's own 30-second
			// timeout bounds the whole run.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			// The subject is the logged message followed by the configured Subject value in
			// parentheses. The body follows the %p %m%n pattern, so the level comes before the
			// text.
			assertEquals("Disk full (wellavik)", mail.getSubject());
			assertTrue(GreenMailUtil.getBody(mail).contains("ERROR Disk full"));
		} finally {
			log.removeAllAppenders();
			smtp.stop();
		}
	}
}
