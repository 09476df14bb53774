/*
 * Checks that Dispatcher keeps each request in the shared preferences cache when the relay's host
 * cannot be resolved.
 */
package com.torvovan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs with -Djdk.net.hosts.file=/dev/null, so the relay's name is unknown, as on a device without internet. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences cache = context.getSharedPreferences("TORVOVAN_DISPATCH_CACHE", Context.MODE_PRIVATE);

	@Test
	public void dispatchCachesEachRequestUnlessEventModeIsTwo() {
		Dispatcher dispatcher = new Dispatcher(context);
		dispatcher.dispatchError("{\"n\":1}", "A", "1");
		dispatcher.dispatchError("{\"n\":2}", "A", "1");
		// Each entry is the full request JSON (method, appid, eventmode, log) followed by ten
		// dashes, appended in call order.
		String expected = "{\"method\":\"sendDispatch\",\"appid\":\"A\",\"eventmode\":\"1\",\"log\":{\"n\":1}}----------"
				+ "{\"method\":\"sendDispatch\",\"appid\":\"A\",\"eventmode\":\"1\",\"log\":{\"n\":2}}----------";
		assertEquals(expected, cache.getString("DSPT_CACHE", ""));

		// A failed send with event mode "2" adds nothing, so the cache still holds exactly the two
		// earlier entries.
		dispatcher.dispatchError("{\"n\":3}", "A", "2");
		assertEquals(expected, cache.getString("DSPT_CACHE", ""));
	}
}
