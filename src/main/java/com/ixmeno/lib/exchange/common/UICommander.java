package com.ixmeno.lib.exchange.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Класс выполнения операций с UI потоком
 */
public class UICommander
{

	private static ScheduledExecutorService oExecutor;

	private static long nLast;

	/**
	 * Runs 6 minutes after each submit and shuts the pool down only if nothing was submitted in
	 * the last 5 minutes. Because execute re-checks for a null or shut-down pool, a later call
	 * creates a new one.
	 */
	private static Runnable oKillTask = () ->
	{
		if (nLast < Dates.getTimeNow() - 5 * 60000)
		{
			synchronized (UICommander.class)
			{
				oExecutor.shutdown();
				oExecutor = null;
			}
		}
	};

	/**
	 * метод добавления запроса в очередь
	 *
	 * @param oRunnable
	 *            объект запроса
	 */
	synchronized public static void execute(Runnable oRunnable)
	{
		if(oRunnable == null) return;

		if (oExecutor == null || oExecutor.isShutdown())
			oExecutor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());

		oExecutor.submit(oRunnable);
		nLast = Dates.getTimeNow();
		// Every call schedules its own kill check, so several checks can be pending at once.
		oExecutor.schedule(oKillTask, 6 * 60000, TimeUnit.MILLISECONDS);
	}

	/**
	 * метод добавления запроса в очередь после указанной задержки
	 *
	 * @param oRunnable
	 *            объект запроса
	 * @param nDelay
	 *            задержка запуска
	 */
	synchronized public static void execute(Runnable oRunnable, long nDelay)
	{
		if(oRunnable == null) return;

		if (oExecutor == null || oExecutor.isShutdown())
			oExecutor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());

		oExecutor.schedule(oRunnable, nDelay, TimeUnit.MILLISECONDS);
		nLast = Dates.getTimeNow();
		oExecutor.schedule(oKillTask, 6 * 60000, TimeUnit.MILLISECONDS);
	}
}
