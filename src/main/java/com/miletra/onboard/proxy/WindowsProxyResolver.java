/*
 * Turns the Windows proxy configuration into a Properties set by trying sources in order and
 * stopping at the first that yields something. It first looks for a PAC script URL, using
 * auto-detection when IE has auto-detect on and otherwise the configured auto-config URL. Next it
 * reads IE's manual proxy and bypass strings, then the Windows desktop proxy config, and finally
 * it falls back to "direct". Server strings go through ProxySelectorUtil.parseProxyList, which
 * produces the proxy.server.* keys.
 */
package com.miletra.onboard.proxy;

import com.github.markusbernhardt.proxy.jna.win.WinHttpHelpers;
import com.github.markusbernhardt.proxy.search.browser.ie.IEProxyConfig;
import com.github.markusbernhardt.proxy.search.browser.ie.IEProxySearchStrategy;
import com.github.markusbernhardt.proxy.search.desktop.win.WinProxyConfig;
import com.github.markusbernhardt.proxy.search.desktop.win.WinProxySearchStrategy;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.sun.jna.platform.win32.WinDef;
import com.miletra.onboard.util.StringUtil;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds proxy properties on the Windows platform.
 *
 */
class WindowsProxyResolver implements SystemProxyResolver {

  private Logger logger = LoggerFactory.getLogger("WindowsProxyResolver");

  @Override
  public Properties getSystemProxySettings() {

    Properties properties = new Properties();

    // The strategy to get these properties is from the
    // ProxyVole project.

    IEProxySearchStrategy ieStrategy = new IEProxySearchStrategy();
    IEProxyConfig config = ieStrategy.readIEProxyConfig();

    String pacUrl = null;

    if (config.isAutoDetect()) {
      logger.info("Autodetecting script URL...");
      // Detect via DHCP and DNS.
      WinDef.DWORD dwAutoDetectFlags = new WinDef.DWORD(3L);
      pacUrl = WinHttpHelpers.detectAutoProxyConfigUrl(dwAutoDetectFlags);
    }
    // The configured URL is used when auto-detect is off or finds no URL.
    if (pacUrl == null) {
      pacUrl = config.getAutoConfigUrl();
    }
    if (StringUtil.notBlank(pacUrl)) {
      // Using a PAC URL script for proxy settings.
      logger.info("IE uses script: " + pacUrl);
      // Returning here means any manual server settings are ignored whenever a script URL is
      // found.
      properties.setProperty("proxy.setting", "script");
      properties.setProperty("proxy.script.url", pacUrl);
      return properties;
    }

    // Check the IE proxy settings next.
    try {
      String proxyString = config.getProxy();
      String bypassString = config.getProxyBypass();
      loadServerProxySettings(properties, proxyString, bypassString);
      // An empty result means the proxy string was blank or had no http, https, ftp or socks key;
      // for example, "foo=bar:1" parses to nothing, so the desktop config is tried next.
      if (!properties.isEmpty()) {
        return properties;
      }
    } catch (Exception e) {
      // A failure here is only logged, so the desktop settings still get their turn.
      logger.info("Error getting IE proxy settings", e);
    }

    WinProxySearchStrategy winStrategy = new WinProxySearchStrategy();
    WinProxyConfig winConfig = winStrategy.readWindowsProxyConfig();
    try {
      String proxyString = winConfig.getProxy();
      String bypassString = winConfig.getProxyBypass();
      // The same properties object is reused; it is still empty here because
      // loadServerProxySettings writes only after a successful parse.
      loadServerProxySettings(properties, proxyString, bypassString);
      if (!properties.isEmpty()) {
        return properties;
      }
    } catch (Exception e) {
      logger.info("Error getting desktop proxy settings", e);
    }

    // No proxy settings.  Do a direct connection.
    properties.setProperty("proxy.setting", "direct");

    return properties;
  }

  /**
   * For example, "localhost:8080" adds proxy.setting=server, proxy.server.default=localhost:8080
   * and proxy.server.same=true; the bypass string is stored only alongside parsed servers.
   */
  private void loadServerProxySettings(Properties properties, String proxyString, String bypassString) throws ProxyException
  {
    if (StringUtil.notBlank(proxyString)) {
      Properties parsedProps = ProxySelectorUtil.parseProxyList(proxyString);
      if (!parsedProps.isEmpty()) {
        properties.setProperty("proxy.setting", "server");
        properties.putAll(parsedProps);
        if (StringUtil.notBlank(bypassString)) {
          properties.setProperty("proxy.server.bypass", bypassString);
        }
      }
    }
  }
}
