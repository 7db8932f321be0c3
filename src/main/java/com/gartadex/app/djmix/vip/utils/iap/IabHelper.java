/*
 * Wraps PlayStoreBilling behind listener callbacks. startSetup marks the helper ready and posts a
 * success result. queryInventoryAsync and launchPurchaseFlow do their store work at once, inside
 * the call, and then post the result through finishAsync. startAsync and finishAsync bracket each
 * operation around the shared asyncInProgress flag. dispose resets both flags and drops any result
 * still queued on the handler.
 */
package com.gartadex.app.djmix.vip.utils.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.PlayStoreBilling;

import java.util.List;
import java.util.Map;

/**
 * In-app billing through the Play store's billing service. Each result reaches its listener on
 * the main thread after the call that asked for it has returned; only one query or purchase may
 * wait for its result at a time.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * Bound to the main looper, so every listener runs on the main thread whichever thread made
     * the call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private boolean setupDone = false;
    /**
     * Set by startAsync and cleared only when a posted result runs or by dispose. While it is
     * true, a second query or purchase throws.
     */
    private boolean asyncInProgress = false;

    /**
     * Purchases are read from the store service itself, so the key that would check their
     * signatures is not used.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String message) {
        if (debugLog) {
            Log.d("IabHelper", message);
        }
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Setup always succeeds. The flag is set before the listener runs, so isSetupDone is
        // already true inside the callback.
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Finds the user's purchases and, when querySkuDetails is true, the store's details of each
     * sku in moreItemSkus that it lists.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Claims the busy flag before any work. If the flag is already held, the exception leaves
        // the inventory unbuilt and no result is posted.
        startAsync("queryInventory");
        final Inventory inventory = new Inventory();
        // Each owned sku maps to a Purchase built from its stored string value, which Purchase
        // keeps as its developer payload.
        for (Map.Entry<String, String> owned : PlayStoreBilling.getPurchases().entrySet()) {
            inventory.mPurchaseMap.put(owned.getKey(), new Purchase(owned.getValue()));
        }
        // Prices are looked up only for moreItemSkus, and moreSubsSkus is never read. A sku with
        // no price is left out, so getSkuDetails returns null for it.
        if (querySkuDetails && moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                String price = PlayStoreBilling.getPrice(sku);
                if (price != null) {
                    inventory.mSkuMap.put(sku, new SkuDetails(price));
                }
            }
        }
        finishAsync(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Buys sku with developerPayload. An unpaid flow ends as cancelled, with no purchase.
     */
    public void launchPurchaseFlow(String sku, String developerPayload, final OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        // buy answers inside this call, but the result is still posted, so the listener never runs
        // before launchPurchaseFlow returns.
        boolean paid = PlayStoreBilling.buy(sku, developerPayload);
        final IabResult result = paid ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled.");
        // A paid flow's purchase carries exactly the payload passed in. A caller that compares it
        // with the payload it saved therefore sees a match for its own latest flow.
        final Purchase purchase = paid ? new Purchase(developerPayload) : null;
        finishAsync(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Results still waiting to be delivered are dropped.
     */
    public void dispose() {
        logDebug("Disposing.");
        // Clearing asyncInProgress here is needed because removing the callbacks also drops the
        // posted Runnable that would have cleared it. A new operation can start at once.
        setupDone = false;
        asyncInProgress = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            // Example: if an inventory query's result is still queued when buy is tapped, this
            // throws with a message naming launchPurchaseFlow.
            throw new IabAsyncInProgressException("Can't start " + operation + " while another billing operation is waiting.");
        }
        logDebug("Starting " + operation + ".");
        asyncInProgress = true;
    }

    private void finishAsync(final Runnable deliver) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the listener runs, so a listener can start the next operation
                // itself without hitting the busy check.
                asyncInProgress = false;
                deliver.run();
            }
        });
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
