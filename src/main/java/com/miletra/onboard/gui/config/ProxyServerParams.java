/*
 * Holds the proxy settings as one default server plus one server per entry in PROTOCOLS. setValues
 * reads each from a "proxy.server.<name>" property written as "host:port", and updateConfig writes
 * them back the same way. The proxy dialog edits a private copy made with copyFrom.
 */
package com.miletra.onboard.gui.config;

import com.miletra.onboard.common.AppConfiguration;

public class ProxyServerParams
{
	// Set of supported protocols
	final protected static String[] PROTOCOLS = { "http", "https", "ftp", "socks"};
	final protected static int NUM_PROTOCOLS = PROTOCOLS.length;
	
	// Definition of each proxies' parameters
	static protected class ProxyServer
	{
		String protocol;
		String address;
		String port;
		
		ProxyServer(String protocol, String address, String port)
		{
			// Each value is trimmed once here, and the constructor expects all three arguments to
			// be non-null.
			this.protocol = protocol.trim();
			this.address = address.trim();
			this.port = port.trim();
		}
		
		/**
		 * The protocol stays, so copying the default server into the http row keeps it http.
		 */
		void copyFrom(ProxyServer other)
		{
			address = other.address;
			port = other.port;
		}
		
		ProxyServer(ProxyServer other)
		{
			// The protocol is set here because copyFrom leaves it unchanged.
			protocol = other.protocol;
			copyFrom(other);
		}
		
		String getConfig()
		{
			// Both parts are required. For example, address "host" with port "8080" gives
			// "host:8080", but an empty port gives "", which is written to the configuration as an
			// unset entry.
			if (address.isEmpty() || port.isEmpty())
				return "";
			else
				return address.trim() + ":" + port.trim();
		}
	}

	// Default proxy server
	protected ProxyServer defaultServer;

	// Proxy server per protocol, in the order of PROTOCOLS
	protected ProxyServer servers[] = new ProxyServer[NUM_PROTOCOLS];
	
	boolean useSameProxies = false;

	void copyFrom(ProxyServerParams other)
	{
		// Each entry is a new ProxyServer, so later edits to this object never change the fields
		// of the source.
		defaultServer = new ProxyServer(other.defaultServer);
		
		for (int i=0; i<NUM_PROTOCOLS; i++)
			servers[i] = new ProxyServer(other.servers[i]);
		
		useSameProxies = other.useSameProxies;
	}
	
	void setValues(AppConfiguration appConfig)
	{
		defaultServer = parseServer(appConfig, "default");
		
		for (int i=0; i<NUM_PROTOCOLS; i++)
			servers[i] = parseServer(appConfig, PROTOCOLS[i]);
		
		// If default is not set, copy http proxy to default
		if (defaultServer.address.length() == 0)
			defaultServer.address = servers[0].address;
		if (defaultServer.port.length() == 0)
			defaultServer.port = servers[0].port;
		
		// A configuration without "proxy.server.same" starts in same-proxy mode.
		useSameProxies = appConfig.getBoolean("proxy.server.same", true);
	}
	
	private ProxyServer parseServer(AppConfiguration appConfig, String protocol)
	{
		String toParse = appConfig.getProperty("proxy.server." + protocol, ":");	
		// The default ":" splits to zero parts, so host and port both fall back to "". A value of
		// "host:8080" gives "host" and "8080", and anything after a second colon is dropped.
		String[] parts = toParse.split(":");
		String host = parts.length > 0 ? parts[0].trim() : "";	
		String port = parts.length > 1 ? parts[1].trim() : "";
		
		return new ProxyServer(protocol, host, port);
	}
	
	public void updateConfig(AppConfiguration appConfig)
	{
		appConfig.setProperty("proxy.server.default", defaultServer.getConfig());
		
		for (int i=0; i<NUM_PROTOCOLS; i++)
			appConfig.setProperty("proxy.server." + servers[i].protocol, servers[i].getConfig());
		
		// Every PROTOCOLS entry and the default are always written, including empty ones.
		appConfig.setProperty("proxy.server.same", useSameProxies);
	}
}
