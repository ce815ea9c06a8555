package com.ixmeno.lib.exchange.common;

/**
 * A server address: scheme://host:port/path.
 */
public class Servers
{
	/**
	 * The one setting: when the system property ixmeno.server (e.g. http://127.0.0.1:8089) is set,
	 * every server URL goes to &lt;ixmeno.server&gt;/&lt;original host&gt;&lt;original path and query&gt;.
	 */
	public static final String PROPERTY = "ixmeno.server";

	private final String sScheme;
	private final String sHost;
	private final int nPort;
	private final String sPath;

	public Servers(String sScheme, String sHost, int nPort, String sPath)
	{
		this.sScheme = sScheme;
		this.sHost = sHost;
		this.nPort = nPort;
		this.sPath = sPath;
	}

	public String get()
	{
		String sPort = (nPort <= 0 || ("https".equals(sScheme) && nPort == 443) || ("http".equals(sScheme) && nPort == 80)) ? "" : ":" + nPort;
		String sP = sPath == null ? "" : sPath;
		if (sP.startsWith("/")) sP = sP.substring(1);
		return local(sScheme + "://" + sHost + sPort + "/" + sP);
	}

	/**
	 * Rewrites a URL to the local server when ixmeno.server is set; otherwise returns it as written.
	 * Already rewritten URLs stay as they are.
	 */
	public static String local(String sUrl)
	{
		String sBase = System.getProperty(PROPERTY);
		if (sBase == null || sBase.isEmpty() || sUrl == null) return sUrl;
		if (sBase.endsWith("/")) sBase = sBase.substring(0, sBase.length() - 1);
		if (sUrl.startsWith(sBase + "/") || sUrl.equals(sBase)) return sUrl;
		int nScheme = sUrl.indexOf("://");
		if (nScheme < 0) return sUrl;
		String sRest = sUrl.substring(nScheme + 3);
		int nSlash = sRest.indexOf('/');
		int nQuery = sRest.indexOf('?');
		int nEnd = nSlash < 0 ? nQuery : (nQuery < 0 ? nSlash : Math.min(nSlash, nQuery));
		String sHostPort = nEnd < 0 ? sRest : sRest.substring(0, nEnd);
		String sTail = nEnd < 0 ? "" : sRest.substring(nEnd);
		int nAt = sHostPort.lastIndexOf('@');
		if (nAt >= 0) sHostPort = sHostPort.substring(nAt + 1);
		int nColon = sHostPort.lastIndexOf(':');
		String sHostOnly = nColon > 0 && sHostPort.indexOf(']') < nColon ? sHostPort.substring(0, nColon) : sHostPort;
		if (sTail.startsWith("?")) sTail = "/" + sTail;
		return sBase + "/" + sHostOnly + sTail;
	}

	@Override
	public String toString()
	{
		return get();
	}
}
