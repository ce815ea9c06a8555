package com.ixmeno.lib.exchange.common;

import com.ixmeno.lib.exchange.base.common.Passport;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background executor for network and database work.
 */
public class ExchangeCommander
{
	/**
	 * Shared passport of the packets.
	 */
	public static Passport oPassport;

	private static ScheduledExecutorService oExecutor;

	/**
	 * Named task: run() calls execute() under its name as thread name.
	 */
	public static abstract class ExchangeRunnable implements Runnable
	{
		protected final String sName;

		public ExchangeRunnable(String sName)
		{
			this.sName = sName;
		}

		public abstract void execute();

		@Override
		public void run()
		{
			Thread oThread = Thread.currentThread();
			String sOld = oThread.getName();
			if (sName != null)
				oThread.setName(sName);
			try
			{
				execute();
			}
			finally
			{
				oThread.setName(sOld);
			}
		}
	}

	private static synchronized ScheduledExecutorService getExecutor()
	{
		if (oExecutor == null || oExecutor.isShutdown())
			oExecutor = Executors.newScheduledThreadPool(Math.max(8, 2 * Runtime.getRuntime().availableProcessors()));
		return oExecutor;
	}

	private static Runnable guard(final Runnable oRunnable)
	{
		return () ->
		{
			try
			{
				oRunnable.run();
			}
			catch (Throwable t)
			{
				Log.printStackTrace(t);
			}
		};
	}

	public static void execute(Runnable oRunnable)
	{
		if (oRunnable == null) return;
		getExecutor().submit(guard(oRunnable));
	}

	public static void execute(Runnable oRunnable, long nDelay)
	{
		if (oRunnable == null) return;
		getExecutor().schedule(guard(oRunnable), Math.max(0, nDelay), TimeUnit.MILLISECONDS);
	}
}
