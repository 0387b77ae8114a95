/*
 * Wraps the Play Store in-app billing service for one activity: setup binds to the service and
 * checks billing support, and then purchase, consume, restorePurchases and fetchProducts send
 * requests through the bound billingService. serviceConnection marks the helper as set up, and
 * isDisposed treats null as disposed. purchaseRequest marks the operation in flight and lets
 * purchase refuse overlapping buys. A purchase launches the store's own screen, so the activity
 * must pass its activity results to handleActivityResult, which parses the purchase and hands it
 * to listener.onResumeDelivery. Consume, restore and fetch run in BillingTask subclasses, which
 * report on the UI thread unless dispose has run first.
 */
package com.norlanex.link.purchase.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.purchase.model.Delivery;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge.FetchStoreProductsCallback;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge.PurchaseTransactionListener;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge.StoreCallback;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge.StoreCallbackBase;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import static com.norlanex.link.common.AimingLinkBridgeResult.*;

public class InAppBillingHelper {
    /**
     * Supplies the package name, binds and unbinds the service, and launches the buy intent.
     */
    final Activity activity;
    /**
     * Receives each parsed Delivery through onResumeDelivery, from a completed purchase in
     * handleActivityResult and from each owned item a restore finds.
     */
    public PurchaseTransactionListener listener;
    /**
     * Set by setup and cleared only by dispose; ensureSetup throws while it is null.
     */
    private ServiceConnection serviceConnection;
    /**
     * The operation in flight; purchase refuses to start while this is non-null, and each
     * operation sets it back to null when it ends.
     */
    PurchaseRequest purchaseRequest;
    /**
     * Set in onServiceConnected and set to null again on disconnect or dispose.
     */
    IInAppBillingService billingService;

    public InAppBillingHelper(final Activity activity, final PurchaseTransactionListener listener)  {
        this.activity = activity;
        this.listener = listener;
    }
  /**
   * The operation name only appears in purchase's refusal message; requestCode, callback and
   * itemType are filled in only by purchase and read back in handleActivityResult.
   */
  class PurchaseRequest
  {
    private String operation;
    private int requestCode;
    private StoreCallback callback;
    private String itemType;

    PurchaseRequest(String op) { operation =op; }
  }

  /**
   * Pages through getPurchases, adding one Delivery per owned item to the caller's list and
   * passing each page's continuation token to the next call. It throws BillingException on a
   * non-OK code or a bundle missing any of the three lists; items from pages already read stay in
   * the list.
   */
  private void queryOwnedItems(List<Delivery> deliveries, String itemType)
      throws JSONException, RemoteException, BillingException
  {
    logDebug("Querying owned items, item type: " + itemType);
    logDebug("Package name: " + activity.getPackageName());

    // A null token asks the service for the first page.
    String continueToken = null;

    do
    {
      logDebug("Calling getPurchases with continuation token: " + continueToken);

      Bundle ownedItems = billingService.getPurchases(BILLING_API_VERSION,
          activity.getPackageName(), itemType, continueToken);
      // A bundle with no response code is counted as OK; see ResponseCodes.
      int response = ResponseCodes.parseResponseCode(ownedItems);
      logDebug("Owned items response: " + String.valueOf(response));
      if (response != BILLING_RESPONSE_RESULT_OK)
      {
        logDebug("getPurchases() failed: " + String.valueOf(response));
        throw new BillingException("getPurchases() failed: " + String.valueOf(response));
      }
      // All three lists are needed because they are read side by side at the same index.
      if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
          || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
          || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
      {
        logError("Bundle returned from getPurchases() doesn't contain required fields.");
        throw new BillingException("Bundle returned from getPurchases() doesn't contain required fields.");
      }

      ArrayList<String> ownedSkus =
          ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
      ArrayList<String> purchaseDataList =
          ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatureList =
          ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

      // The loop length comes from the data list, so the item and signature lists must be at least
      // as long.
      for (int i = 0; i < purchaseDataList.size(); ++i)
      {
        String purchaseData = purchaseDataList.get(i);
        String signature = signatureList.get(i);
        String sku = ownedSkus.get(i);

        logDebug("Sku is owned: " + sku);

        Delivery delivery = Delivery.fromJson(itemType, purchaseData, signature);

        // An item without a token is still added; consuming it later fails with the "No token"
        // message.
        if (TextUtils.isEmpty(delivery.getPurchaseToken()))
        {
          logWarning("BUG: empty/null token!");
          logDebug("Purchase data: " + purchaseData);
        }

        // Record ownership and token
        deliveries.add(delivery);
      }

      // if continuationToken is not empty, call getPurchases again to get more purchases.
      continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

      // A null or empty token ends the loop; for example, a first page carrying a token and a
      // second page without one makes exactly two getPurchases calls.
      logDebug("Continuation token: " + continueToken);
    } while (!TextUtils.isEmpty(continueToken));
  }

  /**
   * Raised for service replies that break the expected format; RestoreTask reports its message
   * unchanged.
   */
  class BillingException extends Exception {
    BillingException(String m) {
      super(m);
    }
  }

  /**
   * Consumes one purchased item on the worker thread and records the outcome in succeeded and
   * errorMessage; BillingTask then reports success, or failure as GOOGLE_PLAY_CONSUME_FAILED.
   */
  class ConsumeTask extends BillingTask<Void, StoreCallback> {
    final Delivery delivery;

    ConsumeTask(StoreCallback callback, Delivery delivery) {
      super(callback);
      this.delivery = delivery;
    }

    /**
     * Only sets fields and never calls the callback, because this runs off the UI thread.
     */
    public Void consumeInBackground(Void... params) {
      // Only ITEM_TYPE_INAPP items are consumable; other types fail without any call to the
      // service.
      if (!delivery.getItemType().equals(ITEM_TYPE_INAPP)) {
        errorMessage = "Items of type '" + delivery.getItemType() + "' can't be consumed.";
      } else {
        try {
          String token = delivery.getPurchaseToken();
          String sku = delivery.getProductId();
          if (token == null || token.equals("")) {
            logError("Can't consume " + sku + ". No token.");
            errorMessage = "PurchaseInfo is missing token for sku: " + sku + " " + delivery;
          } else {
            logDebug("Consuming sku: " + sku + ", token: " + token);
            // consumePurchase returns the response code directly instead of in a Bundle.
            int response = billingService.consumePurchase(BILLING_API_VERSION,
                activity.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
              logDebug("Successfully consumed sku: " + sku);
              succeeded = true;
            } else {
              logDebug("Error consuming consuming sku " + sku + ". " + String.valueOf(response));
              errorMessage = "Error consuming sku " + sku;
            }
          }
        } catch (RemoteException e) {
          errorMessage = "Remote exception while consuming: " + e.getMessage() +
              " PurchaseInfo: " + delivery;
        }
      }
      // Cleared on the worker thread whatever the outcome, so a purchase started before
      // onPostExecute reports is already accepted.
      purchaseRequest = null;
      return null;
    }

    @Override
    protected AimingLinkBridgeResult failureResult() {
      return GOOGLE_PLAY_CONSUME_FAILED;
    }

    @Override
    public Void doInBackground(Void... params) {
      return consumeInBackground(params);
    }
  }

  /**
   * True both before setup and after dispose.
   */
  private boolean isDisposed() {
    return serviceConnection == null;
  }

  /**
   * Throws IllegalStateException when setup was never called or dispose has run.
   */
  private void ensureSetup() {
    if (serviceConnection == null) {
      throw new IllegalStateException();
    }
  }

  /** Debug tag, for logging */
  static final String TAG = "LinkLib";

  /** Result code received when purchase is successful */
  static final int BILLING_RESPONSE_RESULT_OK = 0;

  /** Billing API version that every call to the service asks for */
  static final int BILLING_API_VERSION = 6;

  /**
   * @brief Item type of Managed In-app Purchase
   */
  public static final String ITEM_TYPE_INAPP = "inapp";

  static void logDebug(String msg)
  {
    Log.d(TAG, msg);
  }
  static void logError(String msg)
  {
    Log.e(TAG, "In-app billing error: " + msg);
  }
  private static void logWarning(String msg)
  {
    Log.w(TAG, "In-app billing warning: " + msg);
  }

  /**
   * Can be called more than once: it unbinds only while a connection is held and always resets the
   * shared state. Tasks still running afterwards report GOOGLE_PLAY_IAB_DISPOSED instead of their
   * result.
   */
  public void dispose() {
    if (serviceConnection != null) {
      activity.unbindService(serviceConnection);
    }
    serviceConnection = null;
    billingService = null;
    purchaseRequest = null;
  }

  /**
   * Marks a consume in flight so purchase refuses until ConsumeTask clears the marker; the consume
   * starts without checking for an earlier request.
   */
  @SuppressLint("StaticFieldLeak")
  public void consume(final Delivery delivery, final StoreCallback callback) {
    ensureSetup();
    this.purchaseRequest = new PurchaseRequest("consume");
    ConsumeTask task = new ConsumeTask(callback, delivery);
    task.execute();
  }

  /**
   * Reads RESPONSE_CODE from an Intent's extras or a Bundle. A missing value counts as OK, an
   * Integer is returned as is, a Long is narrowed to int, and any other type throws
   * RuntimeException.
   */
  private static class ResponseCodes {
    private static int parseResponseCode(Intent intent) {
      Object result = intent.getExtras().get("RESPONSE_CODE");
      if (result == null) {
        logError("Intent with no response code, assuming OK (known issue)");
        return BILLING_RESPONSE_RESULT_OK;
      } else if (result instanceof Integer) {
        return (Integer) result;
      } else if (result instanceof Long) {
        // Narrowing keeps the low 32 bits, so 7L becomes 7.
        return (int) ((Long) result).longValue();
      } else {
        logError("Unexpected type for intent response code.");
        logError(result.getClass().getName());
        throw new RuntimeException("Unexpected type for intent response code: " + result.getClass().getName());
      }
    }
    private static int parseResponseCode(Bundle bundle) {
      Object result = bundle.get("RESPONSE_CODE");
      if (result == null) {
        logDebug("Bundle with null response code, assuming OK (known issue)");
        return BILLING_RESPONSE_RESULT_OK;
      } else if (result instanceof Integer) {
        return (Integer) result;
      } else if (result instanceof Long) {
        return (int) ((Long) result).longValue();
      } else {
        logError("Unexpected type for bundle response code.");
        logError(result.getClass().getName());
        throw new RuntimeException("Unexpected type for bundle response code: " + result.getClass().getName());
      }
    }
  }

  /**
   * Binding is asynchronous: the callback runs later from onServiceConnected, or at once when the
   * store's service cannot be found. A second call while a connection exists returns without
   * calling the callback.
   */
  public void setup(final StoreCallback callback) {
    if (serviceConnection != null) {
      return;
    }
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // dispose can run between bindService and this callback.
        if (isDisposed()) {
          // Don't bother setting up if user already disposed us
          return;
        }
        billingService = IInAppBillingService.Stub.asInterface(service);

        String packageName = activity.getPackageName();
        try {
          // Asks whether billing API version 6 supports in-app items; any non-OK code fails setup
          // with that code in the message.
          int response = billingService.isBillingSupported(BILLING_API_VERSION,
              packageName, ITEM_TYPE_INAPP);
          if (response != BILLING_RESPONSE_RESULT_OK) {
            callback.onFailure(GOOGLE_PLAY_IAB_SETUP_FAILED,
                "Error checking for billing v" + BILLING_API_VERSION + " support: " + Integer.toString(response) );
            return;
          }
        } catch (RemoteException e) {
          callback.onFailure(GOOGLE_PLAY_IAB_SETUP_FAILED,
              "RemoteException while setting up in-app billing: " + e.getMessage());
          e.printStackTrace();
          return;
        }

        if (InAppBillingHelper.this.listener != null) {
          if (isDisposed()) {
            callback.onFailure(GOOGLE_PLAY_IAB_DISPOSED, "helper disposed");
            return;
          }

          AimingLinkLogger.info(TAG, "Initial inventory query finished; enabling main UI.");
          callback.onSuccess(null);
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // serviceConnection is kept, so isDisposed still reports false after a disconnect.
        billingService = null;
      }
    };

    // setPackage makes the intent explicit, which bindService requires from Android 5.0 onward.
    Intent serviceIntent =
        new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    // Checks that the store app offers the service before binding; an empty list fails setup at
    // once.
    List<ResolveInfo> intentServices =
        activity.getPackageManager().queryIntentServices(serviceIntent, 0);
    if (intentServices.isEmpty()) {
      // no service available to handle that Intent
      callback.onFailure(GOOGLE_PLAY_IAB_SETUP_FAILED,
          "Billing billingService unavailable on device.");
    } else {
      activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Asks for a buy intent, passing orderId as the developer payload and accountId in the extras,
   * then launches the store's purchase screen. The result later arrives in handleActivityResult.
   * Only one request may be in flight.
   */
  public void purchase(String orderId, final String productId, final String accountId, final StoreCallback callback) {
    ensureSetup();

    AimingLinkLogger.info(TAG, "payload(link_order_id) = " + orderId);

    try {
      final Bundle extra = new Bundle();
      extra.putString("accountId", accountId);
      // The refusal leaves purchaseRequest unchanged, so the running operation keeps its marker.
      if(this.purchaseRequest != null) {
        callback.onFailure(GOOGLE_PLAY_MULTIPLE_BUY_REQUEST_REFUSED,
                "storePurchase while " + this.purchaseRequest.operation + "is running is not permitted");
        return;
      }
      this.purchaseRequest = new PurchaseRequest("storePurchase");

      try {
        logDebug("Constructing buy intent for " + productId + ", item type: " + ITEM_TYPE_INAPP);
        Bundle buyIntentBundle = billingService.getBuyIntentExtraParams(BILLING_API_VERSION,
            activity.getPackageName(), productId, ITEM_TYPE_INAPP, orderId, extra);
        int response = ResponseCodes.parseResponseCode(buyIntentBundle);
        if (response != BILLING_RESPONSE_RESULT_OK) {
          logError("Unable to buy item, Error response: " + String.valueOf(response));

          // Cleared before reporting, so the callback can start another purchase.
          purchaseRequest = null;
          if (listener != null) {
            if (isDisposed()) {
              callback.onFailure(GOOGLE_PLAY_IAB_DISPOSED, "iab disposed on storePurchase");
            }
            AimingLinkBridgeResult errorResult;
            String extraMessage;

            // Maps the service code to a bridge result: 1 to user canceled, 7 to a refused
            // multiple buy, and anything else to purchase failed. The message is just the number,
            // for example "7".
            switch (response){
              case BILLING_RESPONSE_RESULT_USER_CANCELED:
                  errorResult = GOOGLE_PLAY_PURCHASE_USER_CANCELED;
                  extraMessage = String.valueOf(response);
                  break;
              case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                  errorResult = GOOGLE_PLAY_MULTIPLE_BUY_REQUEST_REFUSED;
                  extraMessage = String.valueOf(response);
                  break;
              default:
                  errorResult = GOOGLE_PLAY_PURCHASE_FAILED;
                  extraMessage = String.valueOf(response);
                  break;
            }

            callback.onFailure(errorResult, extraMessage);
          }
          return;
        }

        // The service returns the pending buy intent under the BUY_INTENT key.
        PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        logDebug("Launching buy intent for " + productId + ". Request code: " +
            RC_REQUEST);

        // Saved so that handleActivityResult can match request code 10001 and report to this
        // callback.
        this.purchaseRequest.requestCode = RC_REQUEST;
        this.purchaseRequest.callback = callback;
        this.purchaseRequest.itemType = ITEM_TYPE_INAPP;

        // Passing no fill-in intent and no flags starts the store screen as given; its result
        // returns through the activity's onActivityResult.
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
            RC_REQUEST, new Intent(), 0, 0, 0);
        return;
      } catch (IntentSender.SendIntentException e) {
        logError("SendIntentException while launching purchase flow for sku " + productId);
        e.printStackTrace();
        callback.onFailure(GOOGLE_PLAY_PURCHASE_FAILED, "Failed to send intent" + e.getMessage());
      } catch (RemoteException e) {
        logError("RemoteException while launching purchase flow for sku " + productId);
        e.printStackTrace();
        callback.onFailure(GOOGLE_PLAY_PURCHASE_FAILED,
            "Remote exception while starting purchase flow: " + e.getMessage());
      }

      // Reached only after one of the two caught exceptions, because both the success path and the
      // error-code path return earlier.
      this.purchaseRequest = null;
    } catch (Exception e) {
      callback.onFailure(GOOGLE_PLAY_PURCHASE_FLOW_CONFLICTED,
              "Other purchase flow is being processed: " + e.getMessage());
    }
  }

  /**
   * Leaves purchaseRequest untouched, so it can run while a purchase is in flight.
   */
  @SuppressLint("StaticFieldLeak")
  public void fetchProducts(final List<String> productIds, final FetchStoreProductsCallback fetchCallback) {
    ensureSetup();
    ProductDetailsTask task = new ProductDetailsTask(fetchCallback, productIds);
    task.execute();
  }

  /**
   * Returns false when no request is pending or the request code differs, leaving the result to
   * the activity. Otherwise it reports to the callback that purchase saved, clears purchaseRequest
   * and returns true.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (purchaseRequest == null || requestCode != purchaseRequest.requestCode) {
        return false;
    }

    if (data == null) {
      purchaseRequest.callback.onFailure(GOOGLE_PLAY_PURCHASE_FAILED, "Null data in IAB result");
      purchaseRequest = null;
      return true;
    }

    // A canceled activity result is treated as a user cancel without reading the response code
    int response = BILLING_RESPONSE_RESULT_USER_CANCELED;
    // A canceled result keeps code 1, which sends it to the user-cancel branch below.
    if (resultCode != Activity.RESULT_CANCELED) {
      response = ResponseCodes.parseResponseCode(data);
    }

    String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
    String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

    // Both codes must be OK; for example, RESULT_OK with response 7 goes to the already-owned
    // branch.
    if (resultCode == RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
      logDebug("Successful resultcode from purchase activity.");
      logDebug("Purchase data: " + purchaseData);
      logDebug("Data signature: " + dataSignature);
      logDebug("Extras: " + data.getExtras());
      logDebug("Expected item type: " + purchaseRequest.itemType);

      if (purchaseData == null || dataSignature == null) {
        logError("BUG: either purchaseData or dataSignature is null.");
        purchaseRequest.callback.onFailure(GOOGLE_PLAY_PURCHASE_FAILED,
            "IAB returned null purchaseData or dataSignature");

        purchaseRequest = null;
        return true;
      }

      Delivery purchase = null;
      try {
        purchase = Delivery.fromJson(purchaseRequest.itemType, purchaseData, dataSignature);
      } catch (JSONException e) {
        logError("Failed to parse purchase data.");
        e.printStackTrace();
        purchaseRequest.callback.onFailure(GOOGLE_PLAY_PURCHASE_FAILED,
            "Failed to parse purchase data: " + e.getMessage());
        purchaseRequest = null;
        return true;
      }

      // The listener receives the purchase before the callback reports success, and it must be
      // non-null here.
      listener.onResumeDelivery(purchase);

      purchaseRequest.callback.onSuccess(null);
    } else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
      logDebug("Purchase canceled - Response: " + String.valueOf(response));

      purchaseRequest.callback.onFailure(GOOGLE_PLAY_PURCHASE_USER_CANCELED, "User canceled.");
    } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
      purchaseRequest.callback.onFailure(GOOGLE_PLAY_MULTIPLE_BUY_REQUEST_REFUSED, "Item is already owned.");
    }else {
      // Covers results that are neither OK nor canceled, and OK results with an unexpected code;
      // for example, result 5 with response 6 gives "Unknown purchase response. Result: 5.
      // Response: 6".
      String message;
      if (resultCode == RESULT_OK) {
        message = "Result code was OK but in-app billing response was not OK: " + String.valueOf(response);
      } else  {
        message = "Unknown purchase response. Result: " + Integer.toString(resultCode);
        message += ". Response: "  + String.valueOf(response);
      }
      purchaseRequest.callback.onFailure(GOOGLE_PLAY_PURCHASE_FAILED, message);
    }

    purchaseRequest = null;
    return true;
  }

  /**
   * The same callback is passed as both task callbacks: the base class uses it for the disposed
   * report and RestoreTask uses it for its own result.
   */
  @SuppressLint("StaticFieldLeak")
  public void restorePurchases(final StoreCallback callback) {
    ensureSetup();
    this.purchaseRequest = new PurchaseRequest("storeRestore");
    RestoreTask task = new RestoreTask(callback, callback);
    task.execute();
  }

  /**
   * Base for billing calls run on a worker thread. The subclass's doInBackground records succeeded
   * and errorMessage, and onPostExecute then reports on the UI thread through deliverResult. The
   * fields are volatile because the worker thread writes them and the UI thread reads them.
   */
  @SuppressLint("StaticFieldLeak")
  abstract class BillingTask<Result, Callback extends StoreCallbackBase<Result>>
      extends AsyncTask<Void, Void, Result> {
    private final Callback callback;
    volatile boolean succeeded;
    /**
     * Reported when a failure leaves no more specific message.
     */
    volatile String errorMessage = "Unknown error";

    BillingTask(Callback callback) {
      this.callback = callback;
    }

    protected abstract AimingLinkBridgeResult failureResult();
    /**
     * RestoreTask overrides this so that owned items reach the listener before success is
     * reported.
     */
    void deliverResult(Callback callback, Result result, boolean succeeded, String errorMessage) {
      if (succeeded) {
        callback.onSuccess(result);
      } else {
        callback.onFailure(failureResult(), errorMessage);
      }
    }

    @Override
    final protected void onPostExecute(Result result) {
      // Marked final so that every task checks for dispose before delivering.
      if (isDisposed()) {
        callback.onFailure(GOOGLE_PLAY_IAB_DISPOSED, "iab disposed on " + getClass().getName());
      } else {
        deliverResult(callback, result, succeeded, errorMessage);
      }
    }
  }

  /**
   * Lists every owned in-app item and, on success, hands each one to the listener and then reports
   * success. On failure it reports GOOGLE_PLAY_RESTORE_FAILED.
   */
  class RestoreTask extends BillingTask<Void, StoreCallback> {
    final StoreCallback storeCallback;

    volatile List<Delivery> deliveries;

    RestoreTask(final StoreCallback callback, StoreCallback storeCallback) {
      super(callback);
      this.storeCallback = storeCallback;
    }

    @Override
    void deliverResult(StoreCallback callback, Void result, boolean succeeded, String errorMessage) {
      if (succeeded) {
        // Each item getPurchases returns is passed on, whether or not the listener has seen it
        // before.
        for (Delivery d : deliveries) {
          listener.onResumeDelivery(d);
        }
        storeCallback.onSuccess(null);
      } else {
        storeCallback.onFailure(GOOGLE_PLAY_RESTORE_FAILED, errorMessage);
      }
    }

    @Override
    protected AimingLinkBridgeResult failureResult() {
      return GOOGLE_PLAY_RESTORE_FAILED;
    }

    /**
     * Starts a fresh list on each run; on failure the items already read are dropped because
     * deliverResult does not read them.
     */
    public Void restoreInventory(Void... params) {
      deliveries = new ArrayList<>();

      try {
        queryOwnedItems(deliveries, ITEM_TYPE_INAPP);
        succeeded = true;
      } catch (RemoteException e) {
        errorMessage = "Remote exception while refreshing inventory: "
            + e.getMessage();
      } catch (JSONException e) {
        errorMessage = "Error parsing JSON response while refreshing inventory: "
            + e.getMessage();
      } catch (BillingException e) {
        errorMessage = e.getMessage();
      }
      purchaseRequest = null;
      return null;
    }

    @Override
    public Void doInBackground(Void... params) {
      return restoreInventory(params);
    }
  }

  /**
   * Fetches store details for the given product ids and passes the parsed ProductInfo list to the
   * callback; a failure is reported as GOOGLE_PLAY_FETCH_STORE_PRODUCTS_FAILED.
   */
  class ProductDetailsTask extends BillingTask<List<ProductInfo>, FetchStoreProductsCallback> {
    final List<String> productIds;

    ProductDetailsTask(FetchStoreProductsCallback callback, List<String> productIds) {
      super(callback);
      this.productIds = productIds;
    }

    @Override
    protected AimingLinkBridgeResult failureResult() {
      return GOOGLE_PLAY_FETCH_STORE_PRODUCTS_FAILED;
    }

    protected List<ProductInfo> fetchDetails(Void... params) {
      final Bundle query = new Bundle();
      // Bundle.putStringArrayList needs an ArrayList, so the ids are copied.
      query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(productIds));
      final Bundle details;

      try {
        // Any exception here, including one from a null billingService, becomes a failure carrying
        // its message.
        details = billingService.getSkuDetails(
                BILLING_API_VERSION,
                activity.getPackageName(),
                ITEM_TYPE_INAPP,
                query
            );
      }
      catch(Exception error) {
        errorMessage = "error occur: " + error.getMessage();
        AimingLinkLogger.error(TAG, errorMessage);
        return null;
      }

      // Without DETAILS_LIST there is nothing to parse, so the fetch fails.
      if (!details.containsKey("DETAILS_LIST")) {
        errorMessage = "getSkuDetails does not contain DETAILS_LIST key";
        AimingLinkLogger.info(TAG, errorMessage);
        return null;
      }

      final List<ProductInfo> products = new ArrayList<>();
      final List<String> responseList = details.getStringArrayList("DETAILS_LIST");

      // One reply that fails to parse discards the whole list; for example, three ids with one bad
      // reply give a failure and no products.
      for( final String thisResponse : responseList ) {
        try {
          final ProductInfo product = ProductInfo.fromJson(thisResponse);
          products.add(product);
        }
        catch (JSONException error) {
          errorMessage = "error occur:" + error.getMessage();
          AimingLinkLogger.error(TAG, errorMessage);
          return null;
        }
      }

      succeeded = true;
      return products;
    }

    @Override
    public List<ProductInfo> doInBackground(Void... params) {
      return fetchDetails(params);
    }
  }

  /**
   * Equal to Activity.RESULT_OK, so handleActivityResult can compare it directly with the
   * activity's result code.
   */
  public static final int RESULT_OK = Activity.RESULT_OK;

  /** Request code used to launch purchase flow */
  public static final int RC_REQUEST = 10001;

  /** Key for the pending buy intent in the Bundle returned by the billing service */
  public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

  /** Key for the purchase data in the Intent extra from IAB */
  public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

  /** Key for the purchase data signature in the Intent extra from IAB */
  public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

  /**
   * Service response codes for a canceled purchase and an item already owned, read by purchase and
   * handleActivityResult.
   */
  public static final int BILLING_RESPONSE_RESULT_USER_CANCELED		= 1;
  public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED	= 7;
}
