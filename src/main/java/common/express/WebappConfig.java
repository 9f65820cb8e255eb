package common.express;

import common.Common;
import common.Workdir;
import common.web.CommonWeb;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;

import tiny.Empty;
import tiny.Rethrow;
import tiny.Strings;

/**
 * Reads the webapp.properties config parameters, the most important of which is the webappId.
 */
public final class WebappConfig
{
  private static final Log LOG = Common.getLog();

  private WebappConfig()
  {
  }

  /**
   * Static fields initialise in textual order, so PROP must stay above every field that reads a
   * property during class initialisation, or getProperty would see a null PROP.
   */
  private static final Properties PROP = Workdir.loadProperties("webapp", false);

  public static String getProperty(String key)
  {
    return Strings.trimmed(PROP.getProperty(key));
  }

  /**
   * WebappId distinguishes webapps on the surveys table so that multiple webapps can read from the same surveys table.
   */
  private static final int WEBAPP_ID = parseWebappId();

  private static int parseWebappId()
  {
    // The webapp id comes from the property file.
    String id = getProperty("webapp.id");
    // Anything that does not pass isPositiveOr0Int, including a missing key, falls back to 0
    // instead of failing class initialisation.
    if (Common.isPositiveOr0Int(id))
      return Integer.parseInt(id);

    LOG.info("No webappId set (got " + id + "), defaulting to 0");
    return 0;
  }

  /**
   * Webapp id checks are "strict" in the sense that an error is made if there is a webapp id mismatch.
   * Setting webapp.lenient_id_check to true turns this off.
   */
  private static final boolean IS_WEBAPP_ID_CHECK_STRICT = !Boolean.valueOf(getProperty("webapp.lenient_id_check"));

  /**
   * Non-production DB like QA ignores WebappIds.
   */
  private static final boolean IS_PRODUCTION_DB = Boolean.valueOf(WebappConfig.getProperty("webapp.production_db"));

  /**
   * Company URL names starting with this prefix always have CSRF protection on.
   */
  public static final String CSRF_PROTECTED_PREFIX = "xxcsrfxprotectedx";

  /**
   * Read from PROP directly rather than through getProperty, so a missing key yields the ""
   * default instead of null, and the value is not trimmed. Names are comma-separated.
   */
  private static final Set<String> CROSS_SITE_REQUEST_FORGERY_ENABLED_COMPANIES =
      Empty.hashSet(Strings.split(PROP.getProperty("webapp.csrf_protected_companies", ""), ",", true));

  /**
   * Per-thread flag, false until a thread sets it. A value set on a pooled thread stays with that
   * thread until it is reset or removed.
   */
  public static final ThreadLocal<Boolean> IS_NUMBER_CHECKS = new ThreadLocal<Boolean>()
  {
    protected Boolean initialValue()
    {
      return Boolean.FALSE;
    }
  };

  public static int getWebappId()
  {
    // On a production DB the flag is ignored and the configured id is always returned. Elsewhere a
    // thread with IS_NUMBER_CHECKS set sees 0.
    if (WebappConfig.isProductionDb())
      return WEBAPP_ID;
    return IS_NUMBER_CHECKS.get() ? 0 : WEBAPP_ID;
  }

  public static boolean isWebappIdCheckStrict()
  {
    return IS_WEBAPP_ID_CHECK_STRICT;
  }

  public static boolean isProductionDb()
  {
    return IS_PRODUCTION_DB;
  }

  /**
   * Only these companies allow their pages to be rendered in a frame from another website.
   * All other companies prevent this.
   */
  private static final Set<String> ALLOW_FRAMING_COMPANY_URLS = Empty.hashSet(
      Arrays.asList("carnivaltgem", "cox", "fidelity", "lastar", "lhw", "vzoneview", "wyndhamww"));

  public static boolean isApplicationFramingAllowed(String companyUrl)
  {
    return ALLOW_FRAMING_COMPANY_URLS.contains(companyUrl);
  }

  public static boolean isReferrerTrusted(final HttpServletRequest request)
  {
    // The referrer is compared with the scheme and server name of this same request.
    return isReferrerTrusted(CommonWeb.getReferer(request), CommonWeb.getScheme(request), request.getServerName());
  }

  /**
   * True only when the referrer parses as a URL and both its protocol and host equal the expected
   * values. Port, path, query and fragment are ignored. A null or unparsable referrer gives false.
   * The expected values must be non-null once the referrer parses.
   */
  public static boolean isReferrerTrusted(final String referrerString, String expectedScheme, String expectedServerName)
  {
    if (referrerString == null)
      return false;
    URL url;
    try {
      url = new URL(referrerString);
    }
    catch (MalformedURLException e) {
      return false;
    }
    if (!expectedScheme.equals(url.getProtocol()) || !expectedServerName.equals(url.getHost()))
      return false;
    return true;
  }

  /**
   * Checks whether a request to a CSRF protected company should be rejected as a cross-site request.
   * @param request the incoming request
   * @param companyUrl url-name of the company if the page is accessing the company. can be null
   * if not accessing company.
   */
  public static boolean isCrossSiteInvalidRequest(final HttpServletRequest request, String companyUrl)
  {
    // Rejected only when all four hold: a company is named, it is listed or carries the prefix,
    // the request has no internal access, and the referrer is not trusted. A null companyUrl is
    // never rejected.
    if (companyUrl != null &&
        (CROSS_SITE_REQUEST_FORGERY_ENABLED_COMPANIES.contains(companyUrl) ||
         companyUrl.startsWith(CSRF_PROTECTED_PREFIX)) &&
        !InternalIPs.hasInternalAccess(request) && 
        !WebappConfig.isReferrerTrusted(request))
      return true;
    else
      return false;
  }
    
  public static class Test extends TestCase
  {
    public void testIsAllowedReferer()
    {
      // A null referrer returns false before the null scheme would be used.
      assertNotAllowedReferer(null, null, null);
      assertNotAllowedReferer("", "", "");
      // A host that only starts with the server name must not match.
      assertNotAllowedReferer("http://acme.br.example/homepage.do", "http", "acme.example");
      // The scheme must match as well.
      assertNotAllowedReferer("http://myacme.example/homepage.do", "https", "myacme.example");
      // Only the host is checked, not the querystring.
      assertNotAllowedReferer("http://google.com/something?param=http://acme.example", "http", "example.com");
      // Only the host is checked, not the fragment identifier.
      assertNotAllowedReferer("http://google.com/something/#http://acme.example", "http", "example.com");
      assertNotAllowedReferer("http://www.fake-acme.example/", "http", "example.com");

      // Happy path:
      assertAllowedReferer("http://localhost:8080/something", "http", "localhost");
      // http
      assertAllowedReferer("http://acme.example/", "http", "acme.example");
      // https
      assertAllowedReferer("https://express.acme.example/homepage.do?v=foo", "https", "express.acme.example");
      // subdomain in hostname, with a port
      assertAllowedReferer("http://qa10.acme.example:8999/respInv.do", "http", "qa10.acme.example");
      // session id and "dots" in the querystring
      assertAllowedReferer("https://fudge3.acme.example/clientco/homepage.do;jsessionid=ibvs75ug7aiyds9iqb8atm5" +
                           "?v=bMs*4edZ2B7L--33RxRL9kYr4is0LxT.Z", "https", "fudge3.acme.example");
    }

    private void assertNotAllowedReferer(String referrer, String expectedScheme, String expectedServerName)
    {
      assertFalse(referrer + " should not be an allowed referer",
                  WebappConfig.isReferrerTrusted(referrer, expectedScheme, expectedServerName));
    }

    private void assertAllowedReferer(String referrer, String expectedScheme, String expectedServerName)
    {
        assertTrue(referrer + " should be an allowed referer",
                   WebappConfig.isReferrerTrusted(referrer, expectedScheme, expectedServerName));
    }
  }

  /**
   * Cached result of getWebappName.
   */
  private static String webappName = null;

  private static URI serverURI;

  private static String sslServerURL;

  /**
   * WebappName distinguishes one webapp from another. It is the first label of the server URL's host name,
   * or "localhost" if that cannot be determined.
   */
  public static String getWebappName()
  {
    // Cached after the first call, so a later overrideGlobalServerURI does not change the name.
    if (webappName != null)
      return webappName;

    String host = null;
    String serverUrl = getServerURL();
    try {
      host = new URL(serverUrl).getHost();
      int dotIndex = host.indexOf('.');
      if (dotIndex >= 0)
        host = host.substring(0, dotIndex);
    }
    catch (Exception ex) {
      LOG.warn("Server URL " + serverUrl + " does not seem to be valid, defaulting to localhost");
    }
    // Covers both a parse failure and a URL with an empty host.
    if (!Strings.hasContent(host))
      host = "localhost";
    webappName = host;
    LOG.info("WebappName is: " + webappName);
    return webappName;
  }

  public static URI getServerURI()
  {
    // Built lazily on first use. If webapp.url is malformed, serverURI stays null and every call
    // throws again.
    if (serverURI == null)
      serverURI = makeServerURI();
    return serverURI;
  }


  public static String getServerURL()
  {
    return getServerURI().toString();
  }

  private static URI makeServerURI()
  {
    String serverUrl = getProperty("webapp.url");
    if (serverUrl == null) {
      serverUrl = "http://localhost:8080";
      LOG.info("No webapp.url defined, using default: " + serverUrl);
    }
    try {
      return new URI(serverUrl);
    }
    catch (URISyntaxException e) {
      LOG.error("Failed to parse " + serverUrl);
      throw Rethrow.uncheckedThrow(e);
    }
  }

  /**
   * Replaces the global server URI.
   *
   * @param uri The uri to override global uri with
   * @return the previous server URI
   */
  public static URI overrideGlobalServerURI(URI uri)
  {
    // The previous value is null if the URI was never computed. Passing null makes the next
    // getServerURI rebuild it from the property. The cached webappName and sslServerURL are not
    // reset.
    URI ret = serverURI;
    serverURI = uri;
    return ret;
  }

  /**
   * Get the secure version of the server URL - the base of all SSL URLs. This is the webapp.secure_url property if
   * set, otherwise the server URL with http switched to https.
   */
  public static String getSSLServerURL()
  {
    // Cached after the first call and not refreshed by overrideGlobalServerURI.
    if (sslServerURL != null)
      return sslServerURL;
    String sslUrl = getProperty("webapp.secure_url");
    if (sslUrl == null) {
      sslUrl = getServerURL();
      if (sslUrl.startsWith("http:"))
        sslUrl = "https" + sslUrl.substring("http".length());
    }
    sslServerURL = sslUrl;
    return sslServerURL;
  }
}
