/*
 * Saves a Google Play order through DBUtils and reads it back with each lookup until closeOrder
 * marks it succeeded. save() fills an OrderInfo with fixed item data and a serial taken from the
 * order id, and PollingTest reuses it. Lookups by user find nothing for a user who did not save
 * the order.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.minelor.spartanwar.consts.PaymentChannel;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.store.OrderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Order records in game003.sqlite. (GameDB keeps one helper per process: a class, and so a
 * JVM, for each test.)
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRecordsTest {

	static OrderInfo save(String orderId, String user) {
		OrderInfo order = new OrderInfo();
		order.setOrderId(orderId);
		order.setItemId("ge_60_darkmatter");
		order.setUserName(user);
		order.setPaymentChannel(PaymentChannel.GOOGLE_PLAY);
		order.setItemName("60 dark matter");
		// "serial-" plus the id, so o1 gives serial-o1.
		order.setSerialNum("serial-" + orderId);
		DBUtils.saveOrderInfo(order);
		return order;
	}

	@Test
	public void savedOrderIsFoundUntilClosedAsSucceeded() {
		Game.start();
		save("o1", "ann");

		assertTrue(DBUtils.isOrderSaved("o1"));
		assertFalse(DBUtils.isOrderSaved("o2"));
		assertEquals("ge_60_darkmatter", DBUtils.getOrderItemId("o1"));
		assertEquals("60 dark matter", DBUtils.getOrderItemName("ann", "o1"));
		assertNull(DBUtils.getOrderItemName("bob", "o1"));
		OrderInfo found = DBUtils.getAllUserUnclosedOrder().get(0);
		assertEquals(PaymentChannel.GOOGLE_PLAY, found.getPaymentChannel());
		assertEquals("serial-o1", found.getSerialNum());
		// The record's toString is the failure message, so a failed check prints the whole record.
		assertTrue(found.toString(), found.toString().contains("isClosed=false"));
		assertEquals(1, DBUtils.getSpecifiedUserUnclosedOrder("ann").size());
		assertTrue(DBUtils.getSpecifiedUserUnclosedOrder("bob").isEmpty());

		// Closing as succeeded removes the order from both unclosed lists.
		assertTrue(DBUtils.closeOrder("o1", true));
		assertTrue(DBUtils.getAllUserUnclosedOrder().isEmpty());
		assertTrue(DBUtils.getSpecifiedUserUnclosedOrder("ann").isEmpty());
		// Reads the row directly to see is_succeeded set to 1 and a close date written.
		try (Cursor row = DBUtils.getDB().rawQuery("SELECT is_succeeded, close_date FROM order_info WHERE order_id = ?",
				new String[] {"o1"})) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
			assertFalse(row.isNull(1));
		}
	}
}
