/*
 * Exercises the reporting path against a local relay on port 80. TorvovanExceptionHandler sends a
 * report through Dispatcher before chaining to the earlier default handler, Dispatcher posts one
 * request and leaves the cache empty, and FlushManager replays cached requests in order. Each test
 * gets a fresh relay in startRelay, and stopRelay restores the process-wide default handler.
 */
package com.torvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CrashRelayStub;

/** Runs with stubs/hosts, so api.crashrelay.example is the stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences cache = context.getSharedPreferences("TORVOVAN_DISPATCH_CACHE", Context.MODE_PRIVATE);
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
	private CrashRelayStub relay;

	/** Records what the handler installed before gets, and how many reports the relay held then. */
	private class PreviousHandler implements Thread.UncaughtExceptionHandler {
		final CountDownLatch called = new CountDownLatch(1);
		Thread thread;
		Throwable throwable;
		/**
		 * Read from the relay inside the callback, so it counts the reports that had arrived
		 * before the earlier handler ran.
		 */
		int reportsThen;

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			thread = t;
			throwable = e;
			reportsThen = relay.received().size();
			// Counting down last means a test awaiting the latch sees thread, throwable and
			// reportsThen already set.
			called.countDown();
		}
	}

	@Before
	public void startRelay() throws Exception {
		// A fresh relay for each test. stopRelay must stop it, or the next bind to port 80 fails.
		relay = new CrashRelayStub(80);
	}

	@After
	public void stopRelay() {
		relay.stop();
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	/** The README's example: what an app runs at start-up. */
	private static void startCrashReporting(Context context) throws Exception {
		// SystemVariables comes from getInstance, so values set here stay in place for later tests
		// in the same process.
		SystemVariables vars = SystemVariables.getInstance();
		vars.setPackageInfo(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		vars.setDensity(metrics.density);
		vars.setDensity_dpi(metrics.densityDpi);
		vars.setX_dpi(metrics.xdpi);
		vars.setY_dpi(metrics.ydpi);
		vars.setWidth_pixel(metrics.widthPixels);
		vars.setHeight_pixel(metrics.heightPixels);
		vars.setOrientation(context.getResources().getConfiguration().orientation);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
		vars.setAvail_mem(memory.availMem);
		vars.setThres_memory(memory.threshold);
		vars.setTotal_memory(memory.totalMem);
		vars.setIs_low_mem(memory.lowMemory);
		vars.setFree_memory(Runtime.getRuntime().freeMemory());
		vars.setMax_memory(Runtime.getRuntime().maxMemory());

		JSONObject metaData = new JSONObject().put("user", "guest");
		// The current default handler is passed in so the new handler can chain to it. In the
		// first test that is the PreviousHandler just installed.
		Thread.setDefaultUncaughtExceptionHandler(new TorvovanExceptionHandler(
				Thread.getDefaultUncaughtExceptionHandler(), context, "MY-APP-ID", metaData));
		new FlushManager(context).execute();
	}

	@Test
	public void anUncaughtExceptionIsReportedThenHandedToThePreviousHandler() throws Exception {
		PreviousHandler previous = new PreviousHandler();
		Thread.setDefaultUncaughtExceptionHandler(previous);
		startCrashReporting(context);
		// Set after start-up, yet the report's device_width is 321. So the report reads
		// SystemVariables at crash time.
		SystemVariables.getInstance().setWidth_pixel(321);

		RuntimeException crash = new IllegalStateException("boom", new IOException("disk gone"));
		Thread worker = new Thread(() -> {
			throw crash;
		});
		worker.start();

		assertTrue(previous.called.await(10, TimeUnit.SECONDS));
		assertSame(worker, previous.thread);
		assertSame(crash, previous.throwable);
		// 1, not 0: the report had reached the relay before the earlier handler was called.
		assertEquals(1, previous.reportsThen);
		List<String> received = relay.received();
		assertEquals(1, received.size());
		JSONObject request = new JSONObject(received.get(0));
		assertEquals("sendDispatch", request.getString("method"));
		assertEquals("1", request.getString("eventmode"));
		assertEquals("MY-APP-ID", request.getString("appid"));
		JSONObject log = request.getJSONObject("log");
		assertEquals("TorvoVan", log.getString("lib_client"));
		assertEquals("7.0", log.getString("lib_version"));
		assertEquals("MY-APP-ID", log.getString("apptoken"));
		assertEquals(context.getPackageName(), log.getString("app_package"));
		// caused_by holds the cause's class and message, while error_dmp starts with the crash
		// itself.
		assertEquals("java.io.IOException: disk gone", log.getString("caused_by"));
		assertTrue(log.getString("error_dmp").startsWith("java.lang.IllegalStateException: boom"));
		assertEquals(321, log.getInt("device_width"));
		assertEquals("{\"user\":\"guest\"}", log.getString("metaData"));
	}

	@Test
	public void withoutPackageInfoNothingIsPostedAndThePreviousHandlerStillGetsTheCrash() throws Exception {
		// Cleared explicitly because an earlier test in this process may have set it on the shared
		// instance.
		SystemVariables.getInstance().setPackageInfo(null);
		PreviousHandler previous = new PreviousHandler();
		RuntimeException crash = new RuntimeException("boom");

		new TorvovanExceptionHandler(previous, context, "MY-APP-ID", new JSONObject())
				.uncaughtException(Thread.currentThread(), crash);

		assertTrue(previous.called.await(10, TimeUnit.SECONDS));
		assertSame(Thread.currentThread(), previous.thread);
		assertSame(crash, previous.throwable);
		assertTrue(relay.received().isEmpty());
	}

	@Test
	public void dispatchPostsTheRequestAndCachesNothing() {
		// The value contains +, & and %, which must survive form encoding so the relay decodes the
		// exact JSON.
		new Dispatcher(context).dispatchError("{\"k\":\"1+1 & 50%\"}", "APP-1", "1");

		assertEquals(Arrays.asList("{\"method\":\"sendDispatch\",\"appid\":\"APP-1\",\"eventmode\":\"1\",\"log\":{\"k\":\"1+1 & 50%\"}}"),
				relay.received());
		assertEquals("", cache.getString("DSPT_CACHE", ""));
	}

	@Test
	public void flushPostsEachCachedRequestInOrderThenEmptiesTheCache() throws Exception {
		String first = "{\"method\":\"sendDispatch\",\"appid\":\"A\",\"eventmode\":\"1\",\"log\":{\"n\":\"1+1 & 50%\"}}";
		String second = "{\"method\":\"sendDispatch\",\"appid\":\"A\",\"eventmode\":\"1\",\"log\":{\"n\":2}}";
		// commit, not apply, so the cache is written before FlushManager reads it.
		cache.edit().putString("DSPT_CACHE", first + "----------" + second + "----------").commit();

		// get waits up to 10 seconds for the background task, so the assertions see its finished
		// result.
		new FlushManager(context).execute().get(10, TimeUnit.SECONDS);

		assertEquals(Arrays.asList(first, second), relay.received());
		// A default of null tells a stored empty string apart from a removed key: the flush leaves
		// "" behind.
		assertEquals("", cache.getString("DSPT_CACHE", null));
	}

	@Test
	public void flushKeepsTheCacheWhenTheRelayRefusesARequest() throws Exception {
		String cached = "{\"method\":\"sendDispatch\",\"appid\":\"A\",\"eventmode\":\"1\",\"log\":{}}----------"
				+ "{\"method\":\"unknown\"}----------";
		cache.edit().putString("DSPT_CACHE", cached).commit();

		new FlushManager(context).execute().get(10, TimeUnit.SECONDS);

		assertEquals(cached, cache.getString("DSPT_CACHE", null));
	}
}
