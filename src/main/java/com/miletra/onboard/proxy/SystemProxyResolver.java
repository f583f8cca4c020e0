package com.miletra.onboard.proxy;

import java.util.Properties;

/**
 * Interface for classes that search the system for the platform proxy settings.
 *
 * The results is generically a list of properties:
 * key1=value1
 * key2=value2
 * ...
 *
 * The following keys are potentially in the list:
 *
 * <ul>
 *   <li>"proxy.setting" -- one of {"direct", "script", "server"}</li>
 *   <li>"proxy.script.url" -- if "proxy.setting"="script", the URL of the proxy config script.</li>
 *
 *   <li>"proxy.server.*" -- if "proxy.setting"="server", these are the parsed proxy servers to use.
 *         The source proxy string can be one of:
 *         <ol>
 *           <li>host:port -- for all protocols</li>
 *           <li>"http=a.com:8000; https=a.com:8000; ftp=a.com:8001; socks=b.com:1080"</li>
 *         </ol>
 *         Parsed, each protocol gets a separate proxy server line, e.g.:
 *           <pre>
 *            proxy.server.http=a.com:8000
 *            proxy.server.https=a.com:8000
 *            proxy.server.ftp=a.com:8000
 *            proxy.server.socks=b.com:9999
 *            </pre>
 *         In any case, the parsed proxy servers follow the format of the Windows proxy panel specification.
 *   </li>
 *
 *   <li>"proxy.server.bypass" -- If "proxy.setting"="server",
 *   these are the patterns for proxy servers that should be bypassed (e.g., direct connections).
 *   The value is a semicolon-separated list of proxy paths.  Here is an example immediately followed by its rules:
 *   "a.com;b.*;c_;d?;e[;&lt;local&gt;;&lt;un&gt;".
 *   <ol>
 *     <li>"a.com" - do not use the proxy for this site.</li>
 *     <li>"b.*" - do not use a proxy for sites that start with "b.".</li>
 *     <li>"c_" - don't use a proxy for sites starting with "c_".</li>
 *     <li>"d?" - don't use a proxy for sites starting with "d" followed by a single character.</li>
 *     <li>"e[" - don't use a proxy for sites starting with "e[".</li>
 *     <li>"&lt;local&gt;" - don't use proxy for any addresses that are not fully qualified domain names.</li>
 *     <li>"&lt;un&gt;" - don't use proxy if host name is not qualified.</li>
 *   </ol>
 *   </li>
 * </ul>
 *
 */
interface SystemProxyResolver extends ProxyConstants {

  /**
   * Find the proxy system settings.
   *
   * @return A list of Properties on the proxy settings.  An empty properties list signifies
   * that a proxy setting could not be found.
   * Note: this should be cached to minimize the costs of locating the proxy settings.
   */
  public Properties getSystemProxySettings();
}
