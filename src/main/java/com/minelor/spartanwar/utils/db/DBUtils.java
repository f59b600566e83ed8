package com.minelor.spartanwar.utils.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.minelor.spartanwar.consts.PaymentChannel;
import com.minelor.spartanwar.utils.store.OrderInfo;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Database utility class.
 * Stores and queries the order information.
 */
public class DBUtils {
	private static final String TAG = "DBUtils";
	private static final boolean DEBUG = false;
	/**
	 * Null until init. Most queries then return false, null or an empty list instead of querying.
	 */
	private static SQLiteDatabase mDb = null;
	
	/**
	 * Initializes system parameters.
	 */
	public static void init() {
		mDb = GameDB.sharedDB().getWritableDatabase();
	}
	
	/**
	 * Gets a database object.
	 * @return Database object.
	 */
	public static SQLiteDatabase getDB() {
		return mDb;
	}
	
	/**
	 * Determine whether the order is saved by the order ID.
	 * @param orderId Order ID.
	 * @return Whether the order should be saved.
	 */
	public static boolean isOrderSaved(String orderId) {
		boolean isOrderSaved = false;
		if (mDb != null) {
			// count(*) always yields exactly one row, so moveToFirst succeeds whenever the query
			// runs.
			Cursor mCursor = mDb.rawQuery("SELECT count(*) FROM order_info where order_id = ?", new String[] {orderId});
			if(mCursor.moveToFirst() && mCursor.getInt(0) > 0){
				isOrderSaved = true;
			}
			mCursor.close();
		}
		return isOrderSaved;
	}
	
	/**
	 * Save the order information.
	 * @param orderInfo Order information.
	 */
	public static synchronized void saveOrderInfo(final OrderInfo orderInfo) {
		// This shares a lock with closeOrder. A failed insert is only logged, so the caller cannot
		// tell whether the order was stored.
		try {
			if (mDb != null) {
				// The payment channel is stored as its int value and read back through
				// PaymentChannel.valueOf(int).
				mDb.execSQL("INSERT INTO order_info(order_id, item_id, user_name, payment_channel, item_name, serial_num) VALUES(?, ?, ?, ?, ?, ?);", new Object[]{orderInfo.getOrderId(), orderInfo.getItemId(), orderInfo.getUserName(), orderInfo.getPaymentChannel().value(), orderInfo.getItemName(), orderInfo.getSerialNum()});
			}
		} catch (SQLException e) {
			DebugUtil.LogException(TAG, e);
		}
	}
	
	/**
	 * Closed the specified order information.
	 * @param orderId Order ID.
	 * @param isSucceeded Has processed successfully.
	 * @return Whether successful closed.
	 */
	public static synchronized boolean closeOrder(final String orderId, final boolean isSucceeded) {
		// Requires init, because mDb is used here without a null check. Only SQLException yields
		// false, and an orderId that matches no row still returns true.
		boolean success = true;
		try {
			mDb.execSQL("UPDATE order_info SET is_closed=1 , close_date=? , is_succeeded=? WHERE order_id = ?", new Object[]{new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()), isSucceeded ? 1 : 0, orderId});
		} catch (SQLException e) {
			DebugUtil.LogException(TAG, e);
			success = false;
		}
		return success;
	}
	
	/**
	 * Uses the specified order ID and the user name to obtain the order information.
	 * @param userName User name of gamer.
	 * @param orderId Order ID.
	 * @return Item name.
	 */
	public static String getOrderItemName(String userName, String orderId) {
		if (mDb != null) {
			Cursor mCursor = mDb.rawQuery("SELECT item_name FROM order_info WHERE order_id = ? AND user_name = ?", new String[] {orderId, userName});
			// If several rows match, the first is returned. The result is null when there is no
			// match or the database is not open.
			if(mCursor.moveToNext()){
				// Only one expected data
				String itemName = mCursor.getString(0);
				mCursor.close();
				return itemName;
			}
			mCursor.close();
		}
		return null;
	}
	
	/**
	 * Uses the specified order ID to obtain the order information.
	 * @param orderId Order ID.
	 * @return Item ID.
	 */
	public static String getOrderItemId(String orderId) {
		if (mDb != null) {
			Cursor mCursor = mDb.rawQuery("SELECT item_id FROM order_info WHERE order_id = ? ", new String[] {orderId});
			if(mCursor.moveToNext()){
				// Only one expected data
				String itemId = mCursor.getString(0);
				mCursor.close();
				return itemId;
			}
			mCursor.close();
		}
		return null;
	}
	
	/**
	 * Gets the order information of all users that has not been closed.
	 * @return Order information list.
	 */
	public static ArrayList<OrderInfo> getAllUserUnclosedOrder() {
		ArrayList<OrderInfo> orderList = new ArrayList<OrderInfo>();
		if (mDb != null) {
			Cursor mCursor = mDb.rawQuery("SELECT * FROM order_info WHERE is_closed = 0", new String[0]);
			while (mCursor.moveToNext()) {
				OrderInfo orderInfo = new OrderInfo();
				orderInfo.setOrderId(mCursor.getString(mCursor.getColumnIndex("order_id")));
				orderInfo.setItemId(mCursor.getString(mCursor.getColumnIndex("item_id")));
				orderInfo.setUserName(mCursor.getString(mCursor.getColumnIndex("user_name")));
				orderInfo.setPaymentChannel(PaymentChannel.valueOf(mCursor.getInt(mCursor.getColumnIndex("payment_channel"))));
				orderInfo.setItemName(mCursor.getString(mCursor.getColumnIndex("item_name")));
				orderInfo.setSerialNum(mCursor.getString(mCursor.getColumnIndex("serial_num")));
				// Any non-zero is_succeeded or is_closed value reads as true.
				orderInfo.setSucceeded(mCursor.getInt(mCursor.getColumnIndex("is_succeeded")) == 0 ? false : true);
				orderInfo.setCreateDate(mCursor.getString(mCursor.getColumnIndex("create_date")));
				orderInfo.setCloseDate(mCursor.getString(mCursor.getColumnIndex("close_date")));
				orderInfo.setClosed(mCursor.getInt(mCursor.getColumnIndex("is_closed")) == 0 ? false : true);
				orderList.add(orderInfo);
			}
			mCursor.close();
		}
		return orderList;
	}
	
	/**
	 * Uses the user name to gets the order information that the specified has not been closed.
	 * @param userName User name.
	 * @return Order information list.
	 */
	public static ArrayList<OrderInfo> getSpecifiedUserUnclosedOrder(String userName) {
		ArrayList<OrderInfo> orderList = new ArrayList<OrderInfo>();
		if (mDb != null) {
			Cursor mCursor = mDb.rawQuery("SELECT * FROM order_info WHERE user_name = ? AND is_closed = 0", new String[] {userName});
			while (mCursor.moveToNext()) {
				OrderInfo orderInfo = new OrderInfo();
				orderInfo.setOrderId(mCursor.getString(mCursor.getColumnIndex("order_id")));
				orderInfo.setItemId(mCursor.getString(mCursor.getColumnIndex("item_id")));
				orderInfo.setUserName(mCursor.getString(mCursor.getColumnIndex("user_name")));
				orderInfo.setPaymentChannel(PaymentChannel.valueOf(mCursor.getInt(mCursor.getColumnIndex("payment_channel"))));
				orderInfo.setItemName(mCursor.getString(mCursor.getColumnIndex("item_name")));
				orderInfo.setSerialNum(mCursor.getString(mCursor.getColumnIndex("serial_num")));
				orderInfo.setSucceeded(mCursor.getInt(mCursor.getColumnIndex("is_succeeded")) == 0 ? false : true);
				orderInfo.setCreateDate(mCursor.getString(mCursor.getColumnIndex("create_date")));
				orderInfo.setCloseDate(mCursor.getString(mCursor.getColumnIndex("close_date")));
				orderInfo.setClosed(mCursor.getInt(mCursor.getColumnIndex("is_closed")) == 0 ? false : true);
				orderList.add(orderInfo);
			}
			mCursor.close();
		}
		return orderList;
	}
	
	// *******************The following section is responsible for releasing the memory.*******************
	/**
	 * Releases the system memory usage, closes the database and sets it to null.
	 */
	public static void purge(){
		// Requires an open database. Afterwards every query returns its empty result until init
		// runs again.
		mDb.close();
		mDb = null;
	}
	// *******************The above paragraph is responsible for releasing the memory.********************
}
