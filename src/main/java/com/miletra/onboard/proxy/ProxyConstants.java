package com.miletra.onboard.proxy;

/**
 * Constants for proxy configuration keys.
 */
interface ProxyConstants {

  /**
   * Shared prefix of all proxy.server.* keys. getPropertiesWithPrefix uses it to gather the manual
   * server settings as one set.
   */
  public final static String PROXY_SERVER_PREFIX = "proxy.server.";

  /**
   * These protocol names match the suffixes of the proxy.server.* keys below, for example "http"
   * in proxy.server.http.
   */
  public final static String DEFAULT = "default";
  public final static String HTTP = "http";
  public final static String HTTPS = "https";
  public final static String FTP = "ftp";
  public final static String SOCKS = "socks";

  /**
   * Proxy settings include:
   *
   * "system" - use the current system proxy
   * "direct" - disable any proxies
   * "script" - set a pac file for proxy settings.
   * "server" - define manual proxy settings.
   *            see the modified properties below.
   */
  public final static String KEY_PROXY_SETTING = "proxy.setting" ;

  /**
   * The url to the proxy script
   */
  public final static String KEY_PROXY_SCRIPT_URL = "proxy.script.url";

  /**
   * Proxy bypass hosts.
   */
  public final static String KEY_PROXY_SERVER_BYPASS = "proxy.server.bypass";

  /**
   * Default proxy server, used for all connections when the same proxy applies to every
   * protocol. If the proxy is NOT the same for all connections, then you should use the
   * other properties in addition to this one.
   */
  public final static String KEY_PROXY_SERVER_DEFAULT = "proxy.server.default";

  /**
   * Set this to true to indicate that the same proxy information is used for all protocols and
   * so no further data is required. If false you should then supply more data for all of the
   * members below.
   */
  public final static String KEY_PROXY_SERVER_SAME = "proxy.server.same";

  /**
   * Proxy details for http protocols.
   */
  public final static String KEY_PROXY_SERVER_HTTP = "proxy.server.http";

  /**
   * Proxy details for https protocols.
   */
  public final static String KEY_PROXY_SERVER_HTTPS = "proxy.server.https";

  /**
   * Proxy details for ftp protocols.
   */
  public final static String KEY_PROXY_SERVER_FTP = "proxy.server.ftp";

  /**
   * Proxy details for socks protocols.
   */
  public final static String KEY_PROXY_SERVER_SOCKS = "proxy.server.socks";

}
