package com.ixmeno.lib.exchange;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.ExchangeCommander;

import com.ixmeno.wifi.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/server for a test class and points the app at it before the application starts.
 */
public abstract class ServerTestBase {
	@ClassRule
	public static final LocalServerRule server = new LocalServerRule();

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

	protected static Object call(String method, Object... args) {
		return server.call(method, args);
	}

	/** The messages the server received with action a, as JSON texts ("ping": the clients of bare pings). */
	protected static List<String> received(String a) {
		return server.received(a);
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
