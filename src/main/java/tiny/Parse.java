package tiny;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import tiny.exception.NotValidException;

public final class Parse {
	private Parse() {
	}

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

	/** Parses a list of addresses separated by ';' or ','. */
	public static Collection<InternetAddress> emails(String s) {
		List<InternetAddress> l = Empty.list();
		// Only ';' is split here; commas inside each part are handled by InternetAddress.parse.
		for (String part : s.split(";")) {
			try {
				l.addAll(Arrays.asList(InternetAddress.parse(part, true)));
			} catch (AddressException e) {
				throw new NotValidException("Invalid e-mail address list: " + s, e);
			}
		}
		for (InternetAddress ia : l)
			checkEmail(ia.getAddress());
		return l;
	}

	/** @throws NotValidException unless s looks like local@domain.tld */
	public static void checkEmail(String s) throws NotValidException {
		if (s == null || !EMAIL.matcher(s).matches())
			throw new NotValidException("Invalid e-mail address: " + s);
	}

	/** "host[:port]"; the port defaults to defaultPort. Not resolved. */
	public static InetSocketAddress parseHost(int defaultPort, String s) {
		// The last colon divides host from port, so "host:8080" gives port 8080; a non-numeric
		// port makes parseInt throw NumberFormatException.
		int i = s.lastIndexOf(':');
		if (i < 0)
			return InetSocketAddress.createUnresolved(s, defaultPort);
		return InetSocketAddress.createUnresolved(s.substring(0, i), Integer.parseInt(s.substring(i + 1)));
	}
}
