package com.miletra.onboard.proxy;

import com.github.markusbernhardt.proxy.search.browser.ie.IELocalByPassFilter;
import com.github.markusbernhardt.proxy.selector.misc.ProtocolDispatchSelector;
import com.github.markusbernhardt.proxy.selector.whitelist.ProxyBypassListSelector;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.github.markusbernhardt.proxy.util.ProxyUtil;
import com.github.markusbernhardt.proxy.util.UriFilter;
import com.miletra.onboard.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for building proxy selectors with the ProxyVole library.
 */
public class ProxySelectorUtil implements ProxyConstants {
  /**
   * The logger is named by a plain string rather than by the class, so logging configuration must
   * match the name "ProxySelectorUtil".
   */
  private static final Logger logger = LoggerFactory.getLogger("ProxySelectorUtil");


  /**
   * Parse a proxy string into a set of properties.
   *
   * <p>A proxy string can be configured one of two ways, examples:
   *
   * <p>A single proxy string for all protocols:
   *
   * <pre>
   * localhost:8080
   * </pre>
   *
   * <p>Or, each protocol is configured in its own line:
   *
   * <pre>
   * http=localhost:8000; https=localhost:8000; ftp=localhost:8001; socks=host1:1080
   * </pre>
   *
   * <p>This corresponds to settings as in the Windows proxy config panel
   * ("Manual Proxy Setup Using a Proxy Server" panel).
   *
   * <p>A Properties object is created from the given proxy string.  Settings for specific protocols now
   * become properties with a key that looks like "proxy.server.&lt;protocol&gt;".
   * Additional property "proxy.server.same" is also set so that callers know if this was
   * a one-liner vs. properties-looker proxy server setup formats.
   *
   * @param proxyString The ProxyVole proxy string obtained from Windows registry detection.
   * @return A bunch of Properties as detailed above.
   * @throws ProxyException Declared for errors encountered parsing the string.
   */
  public static Properties parseProxyList(String proxyString) throws ProxyException
  {
    Properties props = new Properties();

    // A null proxyString throws NullPointerException here. A single '=' anywhere in the string
    // selects the per-protocol form.
    if (proxyString.indexOf('=') < 0) {
      // No '=' -- this looks like a 'server' string that is applicable for any protocol.
      props.setProperty("proxy.server.default", proxyString);
      // For example, "localhost:8080" yields proxy.server.default=localhost:8080 and
      // proxy.server.same=true. The default key later becomes the fallback selector.
      props.setProperty("proxy.server.same", "true");
    } else {
      try {
        // We don't expect spaces in the server settings which will help out a bit here.
        // Adjust so you can use Properties to load the proxy settings.
        proxyString = proxyString.replace(';', '\n');
        Properties temp = new Properties();
        // Properties.load reads the stream as ISO-8859-1, splits each line at the first '=' or ':'
        // and drops leading whitespace, so "; https=h:80" still gives the key "https". Backslashes
        // are read as escapes.
        temp.load(new ByteArrayInputStream(proxyString.getBytes("ISO-8859-1")));

        // If no http, https, ftp or socks key appears, nothing is copied and the result stays
        // empty. The resolver treats that as no proxy found.
        if (hasRelevantKeys(temp)) {
          props.setProperty("proxy.server.same", "false");
          // Every parsed key is copied, not only the four checked ones. For example,
          // "http=a:80;ftp=b:21" gives proxy.server.http=a:80, proxy.server.ftp=b:21 and
          // proxy.server.same=false.
          for (Object key : temp.keySet()) {
            props.put("proxy.server." + key, temp.get(key));
          }
        }
      }
      catch (IOException e) {
        // The load failed before anything was copied, so an empty set is returned.
        logger.error("Error reading IE settings as properties", e);
      }
    }

    return props;
  }

  /**
   * Are the setting properties something familiar?
   *
   * @param temp Parsed properties from the detected proxy string.
   * @return TRUE if the values make properties that are any of the standard protocol keys.
   */
  private static boolean hasRelevantKeys(Properties temp)
  {
    return temp.containsKey("http") ||
        temp.containsKey("https") ||
        temp.containsKey("ftp") ||
        temp.containsKey("socks");
  }


  /**
   * When we've loaded IE proxy settings, if there is a server for a specific protocol
   * then add the associated proxy selector to our selector composite.
   *
   * @param settings  IE proxy settings.
   * @param protocol The relevant standard protocol, one of "http", "https", "ftp", "socks", "default".
   * @param ps The map of Java proxy selectors by protocol.
   */
  private static void addSelectorForProtocol(Properties settings, String protocol, ProtocolDispatchSelector ps)
  {
    String key = "proxy.server." + protocol;
    String proxyString = settings.getProperty(key);
    if (proxyString != null) {
      // A null selector leaves this protocol unset rather than cleared.
      ProxySelector selector = parseProxySettings(proxyString, protocol);
      if (selector != null) {
        // Only the "default" entry, which comes from the single-string form, becomes the fallback.
        // The other entries are set per protocol.
        if (key.equals("proxy.server.default")) {
          ps.setFallbackSelector(selector);
        } else {
          ps.setSelector(protocol, selector);
        }
      }
    }
  }

  /**
   * Convert the proxy string into a ProxySelector object.
   *
   * @param proxyString Proxy string for the given protocol, e.g. "localhost:8080"
   * @param protocol A standard protocol, one of "http", "https", "ftp", "socks", "default".
   * @return ProxySelector If successfully parsed, otherwise NULL.
   */
  private static ProxySelector parseProxySettings(String proxyString, String protocol)
  {
    // If parsing returns null, the select call below throws and the catch leaves null as the
    // result.
    ProxySelector selector = ProxyUtil.parseProxySettings(proxyString);

    try {
      // Are we able to use this selector object to get a valid address?  Otherwise, it was bogus to start.
      List<Proxy> proxyList = selector.select(null);
      // Only the first proxy is validated. An empty list throws here, and the catch keeps the
      // selector unchecked.
      Proxy proxy = proxyList.get(0);  // Typically there is only one proxy, ProxyVole code just does first one?

      SocketAddress address = proxy.address();
      // Addresses that are not an InetSocketAddress, such as the null address of Proxy.NO_PROXY,
      // skip the check and keep the selector without logging.
      if (address instanceof InetSocketAddress) {
        InetSocketAddress inetAddress = (InetSocketAddress) address;
        String hostString = inetAddress.getHostString();
        // This rejects a blank host or a port of zero or less. getHostString does not do a reverse
        // DNS lookup.
        if (StringUtil.isBlank(hostString)  ||  inetAddress.getPort() <= 0) {
          selector = null;
        } else {
          logger.info("Parsed proxy settings for {}: {}", protocol, proxyString);
        }
      }
    } catch (Exception e) {
      // Validation failed; the selector is kept as parsed.
    }

    return selector;
  }


  /**
   * Build a Java proxy selector for any relevant standard protocols, see {@link #parseProxySettings},
   *
   * @param properties The well-formatted set of Properties from IE proxy string -- see {@link #parseProxyList}.
   * @return ProtocolDispatchSelector A composite proxy selector based on what we found in the settings list.
   *   A "default" entry becomes the fallback selector.
   */
  public static ProtocolDispatchSelector buildProtocolDispatchSelector(Properties properties)
  {
    ProtocolDispatchSelector ps = new ProtocolDispatchSelector();
    addSelectorForProtocol(properties, "http", ps);
    addSelectorForProtocol(properties, "https", ps);
    addSelectorForProtocol(properties, "ftp", ps);
    addSelectorForProtocol(properties, "socks", ps);
    // An empty set, or one with none of these keys, gives a dispatch selector with nothing
    // configured.
    addSelectorForProtocol(properties, "default", ps);

    return ps;
  }

  // Avoid set of filters being empty
  private static ProxyBypassListSelector buildLocalBypassSelector(ProtocolDispatchSelector ps)
  {
    List<UriFilter> localBypassFilter = new ArrayList<UriFilter>();
    localBypassFilter.add(new IELocalByPassFilter());
    // This path is taken only when the whole trimmed bypass list is exactly "<local>".
    return new ProxyBypassListSelector(localBypassFilter, ps);
  }

  /**
   * This method returns a filtered proxy selector set according to the given exclusion list.
   * @param bypassList     The proxy bypass list delimited by ',' or ';'.
   * @param ps             The non filtered proxy selector.
   * @return The bypass filtered proxy selector, or the given non filtered selector if the given bypass list is empty.
   */
  public static ProxySelector setByPassListOnSelector(String bypassList, ProtocolDispatchSelector ps)
  {
    if (StringUtil.notBlank(bypassList)) {
      ProxyBypassListSelector result;
      // "<local>" on its own takes the filter path. When combined with other entries, it goes
      // through the string constructor with the rest.
      if ("<local>".equals(bypassList.trim())) {
        result = buildLocalBypassSelector(ps);
      } else {
        // The Windows list is ';' separated, and the string form is given ',' instead. For
        // example, "a.com;b.*" becomes "a.com,b.*".
        bypassList = bypassList.replace(';',',');
        result = new ProxyBypassListSelector(bypassList, ps);
      }
      return result;
    } else {
      // A null or blank list returns ps unwrapped.
      return ps;
    }
  }
}
