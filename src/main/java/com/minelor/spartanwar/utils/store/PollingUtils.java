/*
 * Polls for the payment result of store orders. Each PollingThread adds its order id to the shared
 * unfinishedOrders set, then repeatedly queues the native queryPaymentResult on the GL thread,
 * with longer sleeps each round. It stops when finishOrder removes the id or the attempts run out.
 * Polling can start at once, after a delay through gameHandler (60 s by default), or 10 s after
 * startPollingResultForUnclosedOrder for every unclosed order in the database.
 * clearUnfinishedOrders discards the whole set.
 */
package com.minelor.spartanwar.utils.store;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class PollingUtils {

    private static final String TAG = "PollingUtils";

    private static final boolean DEBUG = true;

    // 检查支付结果的总次数
    private static final int POLLING_MAX_TIMES = 10;

    /**
     * Used by the one-argument startPollingForPayingResultDelay: 60 * 1000 = 60000 ms.
     */
    private static final long DEFAULT_POLLING_DELAY = 60 * 1000;

    // 定义检查未完成订单的延时
    private static final long START_POLLING_UNCLOSED_ORDER_DELAY = 10 * 1000;

    // 检查结果的时间间隔
    private static final long POLLING_TIME_INTERVAL = 60 * 1000;

    /**
     * Created on first use by addUnfinishedOrder and set back to null by clearUnfinishedOrders. A
     * polling thread keeps looping only while its order id is in this set.
     */
    private static volatile HashSet<String> unfinishedOrders = null;

    private static void addUnfinishedOrder(String orderId) {
        if (unfinishedOrders == null) {
            unfinishedOrders = new HashSet<String>();
        }
        unfinishedOrders.add(orderId);
    }

    /**
     * Closes the order in the database and removes its id from the set, which ends that order's
     * polling loop at its next check. The purchase is tracked only when the database reports it
     * closed, it succeeded and needSaveMAT is set.
     */
    public static void finishOrder(String orderId, boolean isSucceeded, boolean needSaveMAT) {
        DebugUtil.LogDebug(TAG, String.format("finishOrder, orderId: %s, isSucceeded: %s, " +
                "needSaveMAT: %s", orderId, isSucceeded ? "true" : "false", needSaveMAT ? "true" :
                "false"));
        boolean isClosed = DBUtils.closeOrder(orderId, isSucceeded);
        if (isClosed && isSucceeded && needSaveMAT) {
            String itemId = DBUtils.getOrderItemId(orderId);
            String priceUSD = StoreUtils.getProductPriceInUSD(itemId);
            // substring(1) drops the first character of the resource string; for example, "$0.99"
            // becomes 0.99.
            double price = Double.parseDouble(priceUSD.substring(1));
            GameActivity.mobileAppTracker.measureAction("Purchase", price, "USD");
            DebugUtil.LogDebug(TAG, String.format("Track purchase event, item: %s, price: %f, " +
                    "This type is USD", itemId, price));
        }
        // The set may be null after clearUnfinishedOrders or if no thread was ever created, so the
        // removal is guarded.
        if (unfinishedOrders != null) {
            unfinishedOrders.remove(orderId);
        }
    }

    /**
     * Sets the field to null after clearing, so the next PollingThread constructor starts a fresh
     * set.
     */
    public static void clearUnfinishedOrders() {
        if (unfinishedOrders != null) {
            unfinishedOrders.clear();
            unfinishedOrders = null;
        }
    }

    private static class PollingThread extends Thread {
        private OrderInfo mOrder = null;

        private String mOrderId = null;

        private String product_Id = null;

        /**
         * Counts the queries already queued by this thread and also scales the sleep.
         */
        private int currentTime = 0;

        /**
         * Registers the order id in the constructor, before start, so the first contains check in
         * run succeeds.
         */
        public PollingThread(OrderInfo orderInfo) {
            super.setName("PollingPaymentResult");
            mOrder = orderInfo;
            mOrderId = mOrder.getOrderId();
            product_Id = mOrder.getItemId();
            addUnfinishedOrder(mOrderId);
        }

        public void run() {
            try {
                // currentTime runs from 0 through 10, so at most 11 queries are queued, with
                // sleeps of 1 to 11 minutes after them.
                while (unfinishedOrders.contains(mOrderId) &&
                           currentTime <= POLLING_MAX_TIMES) {
                    // The query is queued to the GL view's thread rather than called from this
                    // thread.
                    GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            queryPaymentResult(mOrderId, product_Id);
                        }
                    });
                    currentTime++;
                    // 延时POLLING_TIME_INTERVAL重复检查
                    Thread.sleep(POLLING_TIME_INTERVAL * currentTime);
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    // args: orderId, productId; asks the engine for the order's payment result
    private static native void queryPaymentResult(String orderId, String productId);

    public static void startPollingForPayingResult(OrderInfo orderInfo) {
        new PollingThread(orderInfo).start();
    }

    public static void startPollingForPayingResultDelay(final OrderInfo orderInfo) {
        startPollingForPayingResultDelay(orderInfo, DEFAULT_POLLING_DELAY);
    }

    public static void startPollingForPayingResultDelay(final OrderInfo orderInfo,
            long pollingDelay) {
        // The thread, and with it the order's registration in unfinishedOrders, is created only
        // once pollingDelay has passed.
        GameActivity.gameHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new PollingThread(orderInfo).start();
            }
        }, pollingDelay);
    }

    public static void startPollingResultForUnclosedOrder() {
        try {
            GameActivity.gameHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The database read runs inside the delayed runnable, 10 s after this call, on
                    // the gameHandler's thread.
                    ArrayList<OrderInfo> orderList = DBUtils.getAllUserUnclosedOrder();
                    DebugUtil.LogInfo(TAG, "unfinished order size: " + orderList.size());
                    if (orderList.size() > 0) {
                        for (OrderInfo orderItem : orderList) {
                            DebugUtil.LogInfo(TAG, "unfinished order: " + orderItem);
                            // Starts one polling thread per unclosed order; orders in the same
                            // list are polled in parallel.
                            new PollingThread(orderItem).start();
                        }
                    }
                }
            }, START_POLLING_UNCLOSED_ORDER_DELAY);
        } catch (Exception e) {
            // Only the posting step is inside this try; exceptions thrown later in the runnable
            // are not caught here.
            DebugUtil.LogException(TAG, e);
        }
    }
}
