package com.ixmeno.lib.exchange.common;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The one setting (plain JVM, no app start): every server URL goes to &lt;ixmeno.server&gt;/&lt;host&gt;&lt;path and query&gt;.
 */
public class ServersTest {
	private final String saved = System.getProperty(Servers.PROPERTY);

	@After
	public void restore() {
		if (saved == null) System.clearProperty(Servers.PROPERTY);
		else System.setProperty(Servers.PROPERTY, saved);
	}

	@Test
	public void rewritesHostPathAndQueryOnce() {
		System.setProperty(Servers.PROPERTY, "http://127.0.0.1:8089/");
		assertEquals("http://127.0.0.1:8089/sync.exchange.example/api", new Servers("https", "sync.exchange.example", 443, "api").get());
		assertEquals("http://127.0.0.1:8089/static.example/img/flags/", new Servers("https", "static.example", 443, "img/flags/").get());
		assertEquals("http://127.0.0.1:8089/203.0.113.10/regions.csv", Servers.local("http://203.0.113.10:8080/regions.csv"));
		assertEquals("http://127.0.0.1:8089/www.speedtest.net/speedtest-config.php?x=1", Servers.local("http://user@www.speedtest.net/speedtest-config.php?x=1"));
		assertEquals("http://127.0.0.1:8089/updates.example/?v=2", Servers.local("https://updates.example?v=2"));
		String once = Servers.local("https://maps.service.example/images?key=k&size=s");
		assertEquals(once, Servers.local(once));
	}

	@Test
	public void keepsUrlsWhenUnset() {
		System.clearProperty(Servers.PROPERTY);
		assertEquals("https://maps.service.example:8443/api", new Servers("https", "maps.service.example", 8443, "api").get());
		assertEquals("http://c.speedtest.net/x", Servers.local("http://c.speedtest.net/x"));
	}
}
