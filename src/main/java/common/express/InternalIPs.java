/*
 * Decides whether a request or an address string counts as internal, by matching against CIDR
 * blocks held as IPwithMask values. Class loading fills the allow list with loopback defaults plus
 * the internal_ips.txt resource, and the trusted proxy list from trusted_proxies.txt. It also
 * builds a fixed set of private ranges that every check accepts. A request passes only when its
 * remote address is allowed, its forwarded-for chain passes checkForwardFor, and it carries no
 * noexpresstrust parameter. Address strings are resolved through InetAddress before matching, and
 * one that cannot be resolved is refused.
 */
package common.express;

import common.Common;
import common.Tiny;
import common.web.CommonWeb;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.junit.Assert;
import org.junit.Test;

import tiny.CollUtils;
import tiny.Empty;
import tiny.Encoding;
import tiny.Strings;

public class InternalIPs
{
  /**
   * Immutable CIDR block: ip holds the network address with all host bits zero, and mask has as
   * many leading one-bits as bits; both arrays are copied on the way in and out.
   */
  public static class IPwithMask
  {
    private final int bits;
    private final byte[] ip;
    private final byte[] mask;

    private IPwithMask(byte[] ip, byte[] mask, int bits)
    {
      this.ip = ip.clone();
      this.mask = mask.clone();
      this.bits = bits;
    }

    /**
     * Accepts "address/bits" or a bare address, and rejects more than one slash, a bit count
     * outside zero to the address width, or any set host bit.
     */
    public static IPwithMask parse(String cidr) throws UnknownHostException
    {
      String[] split = cidr.split("/");
      if (split.length > 2)
        throw new UnknownHostException(cidr + " can not be parsed as CIDR");
      byte[] address = InetAddress.getByName(split[0]).getAddress();
      // If it's just an address, assume CIDR /32 or /128, as appropriate
      int mask = split.length == 2 ? Short.valueOf(split[1]) : (short) (address.length * 8);
      if (mask < 0 || mask > address.length * 8)
        throw new UnknownHostException(cidr + " has bits outside range");
      byte[] maskbits = new byte[address.length];
      for (int i = 0; i < mask; i++)
        maskbits[i / 8] |= (128 >> (i % 8));
      // check bits are zero
      for (int i = 0; i < address.length; i++)
        if ((address[i] & maskbits[i]) != address[i])
          throw new UnknownHostException(cidr + " has bits set in zero range");

      return new IPwithMask(address, maskbits, mask);
    }

    /**
     * Parse only stores the 4 or 16 bytes that getAddress produced, and getByAddress accepts both
     * lengths, so the checked exception is rethrown unchecked.
     */
    public InetAddress getAddress()
    {
      try {
        return InetAddress.getByAddress(ip);
      } catch (UnknownHostException e) {
        throw new IllegalStateException(e);
      }
    }

    public int getBits()
    {
      return bits;
    }

    public byte[] getIP()
    {
      return ip.clone();
    }

    public byte[] getMask()
    {
      return mask.clone();
    }

    public boolean matches(InetAddress address)
    {
      byte[] addr = address.getAddress();
      if (addr.length != ip.length)
        return false;
      boolean match = true;
      for (int i = 0; i < addr.length; i++) {
        match = match && (addr[i] & mask[i]) == ip[i];
      }
      return match;
    }

    @Override
    public String toString()
    {
      // getHostAddress prints IPv6 without zero compression, so the first run of zero groups is
      // collapsed: 1234:0:1:0:0:0:0:3 becomes 1234::1:0:0:0:0:3, and 1234:0:0:0:0:0:0:0 becomes
      // 1234::0 and then 1234::.
      String base = getAddress().getHostAddress();
      if (ip.length == 16)
        base = base.replaceFirst(":(0:)+", "::").replaceFirst("::0$", "::");
      return base + "/" + getBits();
    }

    @Override
    public int hashCode()
    {
      // The mask follows from bits, so ip and bits alone decide equality, and the hash uses the
      // same two values.
      return Encoding.combineIntHashes(Arrays.hashCode(ip), bits);
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (!(obj instanceof IPwithMask))
        return false;
      IPwithMask other = (IPwithMask) obj;
      if (bits != other.bits)
        return false;
      return Arrays.equals(ip, other.ip);
    }
  }

  private static final Log LOG = Common.getLog();

  /**
   * Name of a request parameter whose presence withdraws internal access, even from an allowed
   * address.
   */
  public static final String NOT_INTERNAL_PARAM = "noexpresstrust";
  private static final Set<IPwithMask> allowIPs = Empty.hashSet();
  private static final Set<IPwithMask> trustedProxyIPs = Empty.hashSet();
  private static final Set<IPwithMask> nonRoutableIPs;

  static {
    // Errors while loading the lists are only logged, so the class still loads; a failure parsing
    // the fixed private ranges instead fails class initialisation.
    loadAllowIPs();

    nonRoutableIPs = Empty.hashSet();
    try {
      nonRoutableIPs.add(parse("10.0.0.0/8"));
      nonRoutableIPs.add(parse("172.16.0.0/12"));
      nonRoutableIPs.add(parse("192.168.0.0/16"));
      nonRoutableIPs.add(parse("fc00::/7"));
    } catch (UnknownHostException e) {
      throw new AssertionError(e);
    }
  }

  private static IPwithMask parse(String cidr) throws UnknownHostException
  {
    return IPwithMask.parse(cidr);
  }

  /**
   * Loads in order and stops at the first failure, keeping the entries added so far; if
   * internal_ips.txt fails, trusted_proxies.txt is never read.
   */
  private static void loadAllowIPs()
  {
    try {
      // Loopback defaults, added before the files are read
      allowIPs.add(parse("127.0.0.0/8"));
      allowIPs.add(parse("::1"));
      allowIPs.add(parse("fe80::1"));

      loadIPs(allowIPs, "internal_ips.txt");
      loadIPs(trustedProxyIPs, "trusted_proxies.txt");

      Common.getLog().info("Allowed internal IPs are: " + allowIPs);
    } catch (Throwable t) {
      Common.getLog().error("While adding allowIPs", t);
    }
  }

  private static void loadIPs(Set<IPwithMask> ips, String fileName) throws UnknownHostException
  {
    // Skips blank lines and lines starting with #; every other line must parse as an address or a
    // CIDR block.
    for (String l : Common.readResource(InternalIPs.class, fileName)) {
      if (Strings.hasContent(l) && !l.startsWith("#"))
        ips.add(parse(l));
    }
  }

  private InternalIPs()
  {
  }

  public static class NoAccessException extends RuntimeException
  {
    private NoAccessException(String s)
    {
      super(s);
    }
  }

  /**
   * Private ranges pass before the given set is consulted, and this applies to the trusted proxy
   * check as well, so any private address counts as a trusted proxy.
   */
  private static boolean isAllowedInternalAccess(Set<IPwithMask> ips, InetAddress check)
  {
    /* First check for private (non-routable) ranges */
    if (isNonRoutable(check))
      return true;
    for (IPwithMask ip : ips)
      if (ip.matches(check))
        return true;
    return false;
  }

  private static boolean isNonRoutable(InetAddress ia)
  {
    for (IPwithMask ip : nonRoutableIPs)
      if (ip.matches(ia))
        return true;
    return false;
  }

  public static boolean hasInternalAccess(HttpServletRequest request)
  {
    if (isFromInternalIP(request) && !hasNotInternalParam(request))
      return true;
    return false;
  }

  /**
   * This method determines whether an incoming request is from an internal IP
   * address, checking both the remote address and the forwarded-for headers.
   */
  public static boolean isFromInternalIP(HttpServletRequest request)
  {
    if (hasInternalAccess(request.getRemoteAddr()) && checkForwardFor(request))
      return true;
    return false;
  }

  /**
   * If this request has a parameter called "noexpresstrust", then internal
   * access is not granted.
   */
  private static boolean hasNotInternalParam(HttpServletRequest request)
  {
    if (request.getParameter(NOT_INTERNAL_PARAM) != null)
      return true;
    return false;
  }

  /**
   * With forwarded-for entries [A, B], B passing the allow list is enough; otherwise B must be a
   * trusted proxy and A must pass the allow list. An empty list leaves the decision to the remote
   * address alone.
   */
  private static boolean checkForwardFor(HttpServletRequest request)
  {
    List<String> forwardedfor = CommonWeb.getForwardedFor(request);
    if (forwardedfor.isEmpty())
      return true;

    // The last IP in the list was made by the last proxy
    String remoteAddr = CollUtils.last(forwardedfor);
    if (hasInternalAccess(remoteAddr))
      return true;

    if (forwardedfor.size() > 1 && hasInternalAccess(trustedProxyIPs, remoteAddr)
        && hasInternalAccess(forwardedfor.get(forwardedfor.size() - 2)))
      return true;

    return false;
  }

  /**
   * The exception message names the remote address and, when present, the forwarded-for list.
   */
  public static void assertInternalAccess(HttpServletRequest request) throws NoAccessException
  {
    if (!hasInternalAccess(request)) {
      List<String> forwardedFor = CommonWeb.getForwardedFor(request);
      throw new NoAccessException("Request from " + request.getRemoteAddr()
          + (!forwardedFor.isEmpty() ? " (" + forwardedFor + ")" : "") + " is not allowed on this page");
    }
  }

  public static void assertInternalAccess(String remoteAddr) throws NoAccessException
  {
    if (!hasInternalAccess(remoteAddr)) {
      throw new NoAccessException("Address " + remoteAddr + " is not allowed on this page");
    }
  }

  private static boolean hasInternalAccess(String remoteAddr)
  {
    return hasInternalAccess(allowIPs, remoteAddr);
  }

  /**
   * Names are resolved through InetAddress, so a host name such as localhost also works; a failed
   * lookup is logged and refused rather than thrown.
   */
  private static boolean hasInternalAccess(Set<IPwithMask> ips, String remoteAddr)
  {
    try {
      return isAllowedInternalAccess(ips, InetAddress.getByName(remoteAddr));
    } catch (UnknownHostException e) {
      LOG.warn("Unknown host while checking internal access " + remoteAddr);
      return false;
    }
  }

  /**
   * Unlike the access checks, an address that cannot be resolved ends in AssertionError here.
   */
  private static boolean isLocalConnection(String remoteAddr)
  {
    try {
      return InetAddress.getByName(remoteAddr).isLoopbackAddress();
    } catch (UnknownHostException e) {
      throw new AssertionError(e);
    }
  }

  public static boolean isLocalConnection(HttpServletRequest request)
  {
    return isLocalConnection(request.getRemoteAddr());
  }

  public static boolean isInternalIPNotLocal(String remoteAddr)
  {
    if (hasInternalAccess(remoteAddr) && !isLocalConnection(remoteAddr))
      return true;
    return false;
  }

  public static class InternalIPsTest
  {
    @Test
    public void testAllowed() throws Exception
    {
      assertAccess("127.0.0.1");
      assertAccess("203.0.113.9");
      assertAccess("10.1.2.3");
      assertAccess("172.18.1.2");
      assertAccess("192.168.1.2");
      assertAccess("fc12:3456::1");
      assertAccess("127.0.0.1", "203.0.113.6, 192.168.1.2");
      assertAccess("127.0.0.1", "203.0.113.6, 203.0.113.7", "203.0.113.7, 192.168.1.2");
      assertAccess("10.1.2.3", "192.168.1.2", "203.0.113.168");
    }

    @Test
    public void testIsInternalIPNotLocal() throws Exception
    {
      Assert.assertFalse(isInternalIPNotLocal("127.0.0.1"));
      Assert.assertFalse(isInternalIPNotLocal("localhost")); // Whatever resolves is
                                                             // okay
      Assert.assertTrue(isInternalIPNotLocal("192.168.1.2"));
    }

    @Test(expected = NoAccessException.class)
    public void testDisallowed()
    {
      assertAccess("203.0.113.1");
    }

    @Test(expected = NoAccessException.class)
    public void testDisallowedViaProxy()
    {
      assertAccess("10.1.2.3", "203.0.113.1", "203.0.113.168");
    }

    @Test(expected = NoAccessException.class)
    public void testInvalid()
    {
      assertAccess("128.1");
    }

    @Test(expected = NoAccessException.class)
    public void testDisallowedForwarded()
    {
      assertAccess("127.0.0.1", "10.1.2.3, 203.0.113.1");
    }

    @Test(expected = NoAccessException.class)
    public void testDisallowedForwardedMulti()
    {
      assertAccess("127.0.0.1", "10.1.2.3", "10.1.2.4, 203.0.113.1");
    }

    @Test(expected = UnknownHostException.class)
    public void testLongCIDR() throws UnknownHostException
    {
      parse("127.0.0.1/33");
    }

    @Test(expected = UnknownHostException.class)
    public void testZeroSetCIDR() throws UnknownHostException
    {
      parse("127.0.0.1/16");
    }

    @Test
    public void testCIDR() throws UnknownHostException
    {
      IPwithMask pair;
      pair = parse("1.2.3.4/32");
      Assert.assertArrayEquals(new byte[] { 1, 2, 3, 4 }, pair.getIP());
      Assert.assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, pair.getMask());
      Assert.assertEquals(32, pair.getBits());
      pair = parse("5.6.7.0/30");
      Assert.assertArrayEquals(new byte[] { 5, 6, 7, 0 }, pair.getIP());
      Assert.assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFC }, pair.getMask());

      // IPv6 case: /64 masks the first eight bytes fully and leaves the last eight at zero.
      pair = parse("1:2:3:4::0/64");
      Assert.assertArrayEquals(new byte[] { 0, 1, 0, 2, 0, 3, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0 }, pair.getIP());
      Assert.assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
          (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0 }, pair.getMask());
    }

    /**
     * Checks the printed form of input, and that input and the printed form parse to equal blocks
     * with equal hashes.
     */
    private void testBackParse(String input, String output) throws UnknownHostException
    {
      Assert.assertEquals(output, parse(input).toString());
      Assert.assertEquals(parse(input), parse(output));
      Assert.assertEquals(parse(input).hashCode(), parse(output).hashCode());
    }

    private void testBackParse(String input) throws UnknownHostException
    {
      testBackParse(input, input);
    }

    @Test
    public void testToString() throws UnknownHostException
    {
      testBackParse("1.2.3.4/32");
      testBackParse("1.2.3.4", "1.2.3.4/32");
      testBackParse("1234::/16", "1234::/16");
      testBackParse("1234::", "1234::/128");
      testBackParse("1234:0:1::3", "1234::1:0:0:0:0:3/128");
    }

    /**
     * Each forwardedFor argument becomes one header value; the wrapper answers every header name
     * with these values, and getHeader returns only the first.
     */
    private void assertAccess(final String ip, String... forwardedFor)
    {
      final List<String> headers = CollUtils.asListOrEmpty(forwardedFor);
      assertInternalAccess(new HttpServletRequestWrapper(Tiny.dead(HttpServletRequest.class)) {
        @Override
        public String getRemoteAddr()
        {
          return ip;
        }

        @Override
        public String getHeader(String name)
        {
          return CollUtils.firstOrNull(headers);
        }

        @Override
        public Enumeration<String> getHeaders(String name)
        {
          return Collections.enumeration(headers);
        }
      });
    }
  }
}
