package com.ixmeno.lib.exchange;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Servers;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/server for a test class and points the app at it before the application starts.
 */
public abstract class ServerTestBase {
	/** stubs/server/LocalServer (unnamed package, so reached by reflection) */
	private static Object server;
	private static String saved;

	@BeforeClass
	public static void startServer() throws Exception {
		saved = System.getProperty(Servers.PROPERTY);
		server = Class.forName("LocalServer").getMethod("start", int.class).invoke(null, 0);
		System.setProperty(Servers.PROPERTY, (String) call("url"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (saved == null) System.clearProperty(Servers.PROPERTY);
		else System.setProperty(Servers.PROPERTY, saved);
		call("stop");
	}

	/**
	 * Robolectric keeps the app's static fields from earlier tests of this JVM (with their closed
	 * databases and old preferences), where a device starts each process fresh: start them afresh
	 * on this test's application.
	 */
	@Before
	public void freshProcess() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		set(ExchangeLib.class, "oContext", app);
		set(ExchangeLib.class, "oPrefs", app.getSharedPreferences("exchange", Context.MODE_PRIVATE));
		set(ExchangeLib.class, "nLastConnect", 0L);
		set(EventCollectorBase.class, "oSelf", null);
		set(Class.forName("com.ixmeno.lib.exchange.gcm.MessagingService$MessagingDB"), "oSelf", null);
		ExchangeCommander.oPassport = null;
	}

	private static void set(Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static Object call(String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : server.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length)
				return m.invoke(server, args);
		throw new NoSuchMethodException(method);
	}

	/** The messages the server received with action a, as JSON texts ("ping": the clients of bare pings). */
	@SuppressWarnings("unchecked")
	protected static List<String> received(String a) {
		try {
			return (List<String>) call("received", a);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the main looper and the app's worker threads run until the condition holds (at most 15 s). */
	protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(what, condition.getAsBoolean());
	}
}
