/*
 * Polling a saved order asks the engine for its payment result until finishOrder closes the order;
 * finishing also reports a purchase to MobileAppTracker. Unclosed orders found in the database are
 * polled as well once the main looper's clock is advanced.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.store.OrderInfo;
import com.minelor.spartanwar.utils.store.PollingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Polling the engine about unfinished orders.
 */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {

	@Test
	public void pollingAsksTheEngineUntilFinishOrderClosesAndTracksIt() {
		Game.start();
		OrderInfo order = OrderRecordsTest.save("o1", "ann");
		PollingUtils.startPollingForPayingResult(order);
		assertEquals("PollingUtils.queryPaymentResult(o1, ge_60_darkmatter)",
				Game.awaitEngineCall("PollingUtils.queryPaymentResult"));

		// Finishing closes the order, so no unclosed orders remain.
		PollingUtils.finishOrder("o1", true, true);
		assertTrue(DBUtils.getAllUserUnclosedOrder().isEmpty());
		assertTrue(ShadowLog.getLogsForTag("MobileAppTracker").stream().anyMatch(l -> l.msg.equals("measureAction Purchase 4.99 USD")));

		// Cleared so that the await below finds the query for o2, not the one for o1.
		ShadowLog.clear();
		OrderRecordsTest.save("o2", "bob");
		PollingUtils.startPollingResultForUnclosedOrder();
		// Ten seconds on the looper's clock let the scheduled poll run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("PollingUtils.queryPaymentResult(o2, ge_60_darkmatter)",
				Game.awaitEngineCall("PollingUtils.queryPaymentResult"));
	}
}
