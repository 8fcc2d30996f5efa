/*
 * Shows a grid of purchasable packages fetched from the server and runs a Google Play in-app
 * billing purchase for the one the user taps. initVariables binds the billing service into
 * mService, registers the event bus and a local broadcast receiver, and builds the state and
 * target strings sent with every receipt. onCreateView then requests the encrypted payment config
 * and fills the grid. A tap calls purchaseItem, which launches the buy intent through the host
 * activity. The result arrives through onActivityResult or a GP_RES_ACT local broadcast, and both
 * paths end in processPaymentResult, which reports the receipt to the server and consumes the
 * purchase.
 */
package com.selrifen.v5.ui.fragment;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.android.vending.billing.IInAppBillingService;
import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.R;
import com.selrifen.v5.adapter.PackagesGridAdapter;
import com.selrifen.v5.commons.BillingHelper;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.SpamClick;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.database.LogReceipt;
import com.selrifen.v5.database.LogReceiptHelper;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.libs.picasso.Picasso;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.model.PackagesModel;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BaseActivity;
import com.selrifen.v5.ui.BaseFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Class hiển thị giao diện cho và xử lí các API liên qua đến các giao dịch game
 */

public class UserGooglePaymentFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Billing service stub, set by mServiceConn when the asynchronous bind completes and cleared
     * on disconnect; purchaseItem and isBillingSupported both check it for null because taps can
     * come before the bind finishes.
     */
    private IInAppBillingService mService;
    /**
     * Request code given with the buy intent; onActivityResult processes a result only when it
     * carries this code and RESULT_OK.
     */
    public static final int REQUEST_GOOGLE_PAYMENT = 1001;
    private long mLastClickTime = 0;
    private String appPackageName;
    private NetworkOperator networkOperator;
    private Picasso picasso;
    private GridView packagesItem;
    /**
     * Purchase JSON and its signature from the latest successful billing result; each new result
     * overwrites them.
     */
    private String responseData;
    private String signature;
    private ImageButton btnClose;
    private Button btnUpdateUserInfo;
    LogReceiptHelper db;
    /**
     * Payment state from the SDK callback, sent with each receipt; stays an empty string when
     * there is no callback or it returns null.
     */
    private String state = "";
    /**
     * Buyer identity sent with each receipt, built in initVariables as
     * "username:<name>|userid:<id>", with an empty part for any missing preference.
     */
    private String target;
    private GooglePaymentResultReceiver googlePaymentResultReceiver;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Guards the update-info button against repeated taps that would open several activities.
     */
    private SpamClick spamClick = new SpamClick();
    private GamotaPreferencesHelper preferenceHelper;
    LogReceipt logReceipt;
    private EncryptedPreferences encryptedPreferences;
    /**
     * Packages shown in the grid; the item click listener indexes it by grid position, so it must
     * be the same list given to the adapter.
     */
    List<PackagesModel> packagesList;
    /**
     * Action of local broadcasts that carry billing result extras; GooglePaymentResultReceiver
     * hands them to processPaymentResult.
     */
    public static final String GOOGLE_PAYMENT_RESULT_ACTION = "GP_RES_ACT";

    /**
     * Package id from the arguments bundle, passed to JsonUtil.parsePackages when the config
     * arrives.
     */
    private String packageID;

    public UserGooglePaymentFragment() {

    }

    // fragment có tham số
    public static UserGooglePaymentFragment NewInstance(String packageID) {
        // Stores packageID in the arguments that onCreate reads; a fragment built with the plain
        // constructor has no arguments, so onCreate would throw on getArguments().getString.
        Bundle args = new Bundle();
        args.putString("packageID", packageID);
        UserGooglePaymentFragment fragment = new UserGooglePaymentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageID = getArguments().getString("packageID");
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void initVariables() {
        // Sets up the state shared by the rest of the class. bindService returns before the
        // connection exists, so mService is still null when this method ends and is filled in
        // later by mServiceConn.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        picasso = Picasso.with(mContext);
        db = new LogReceiptHelper(mContext);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        EventBus.getDefault().register(this);
        // Not cancelable, so the user cannot dismiss it while the config or confirm request is
        // pending; only dismissDialog closes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
        encryptedPreferences = new EncryptedPreferences.Builder(mContext)
                .withEncryptionPassword("thisisverysecure")
                .build();
        appPackageName = mContext.getPackageName();
        // The intent names the Play Store package because bindService rejects implicit service
        // intents on Android 5.0 and later.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        if (SelriFen.getInstance().sdkCallback != null) {
            state = SelriFen.getInstance().sdkCallback.getPaymentState(null);
            if (state == null) {
                state = "";
            }
        }
        // For example, userName "abc" and userId "12" give "username:abc|userid:12".
        target = "username:" + encryptedPreferences.getString("userName", "") + "|userid:" + encryptedPreferences.getString("userId", "");
        // Routes broadcast result data into processPaymentResult, the same handler used by
        // onActivityResult.
        GooglePaymentResultCallback googlePaymentResultCallback = new GooglePaymentResultCallback() {
            @Override
            public void onReceiveResultData(Intent data) {
                processPaymentResult(data);
            }
        };
        googlePaymentResultReceiver = new GooglePaymentResultReceiver(googlePaymentResultCallback);
        IntentFilter filter = new IntentFilter();
        filter.addAction(GOOGLE_PAYMENT_RESULT_ACTION);
        // Registered with the activity's LocalBroadcastManager, so only in-process broadcasts
        // reach it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(googlePaymentResultReceiver, filter);
        setLanguage(preferenceHelper.getLang());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires both buttons, sizes the grid for the orientation and starts
        // the config request that fills it.
        mParent = inflater.inflate(R.layout.com_gamota_fragment_google_payment, container, false);
        ButterKnife.bind(this, mParent);
        packagesItem = ButterKnife.findById(mParent, R.id.packagesItem);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_button_close);
        btnUpdateUserInfo = ButterKnife.findById(mParent, R.id.com_gamota_button_update_info_user);
        // tắt fragment_payments
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the SDK host that the payment view is closing before finishing the
                // activity.
                if (SelriFen.getInstance().sdkCallback != null) {
                    SelriFen.getInstance().sdkCallback.onClosePaymentView();
                }
                getActivity().finish();
            }
        });
        //nút thay đổi thông tin tài khoản
        btnUpdateUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spamClick.isSpam())
                    return;
                Bundle option = ActivityOptions.makeCustomAnimation(getContext(), R.anim.com_gamota_slide_from_left, R.anim.com_gamota_slide_to_right).toBundle();

                // Opens BaseActivity on the "UserAbout" fragment at tab 0, with an empty packageID
                // and a slide animation.
                Intent intent = new Intent(getContext(), BaseActivity.class);
                intent.putExtra("fragment", "UserAbout");
                intent.putExtra("tabHostCurentItem", 0);
                intent.putExtra("packageID", "");
                getContext().startActivity(intent, option);
            }
        });
        // Five columns in landscape and two in portrait; the orientation is read each time the
        // view is created.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //landscape view
            packagesItem.setNumColumns(5);
        } else {
            //portrait view
            packagesItem.setNumColumns(2);
        }

        // Runs on every view creation, so a recreated view, for example after rotation, fetches
        // the config again.
        clientGetPaymentConfig();
        // The open-payment event is tracked only for a logged-in user, because createLoginResult
        // needs the stored login data.
        if (encryptedPreferences.getBoolean("isLogin", false)) {
            GMOUserLoginResult gmoUserLoginResult = createLoginResult();
            GMOFBEventTracking.trackOpenPaymentView(mFirebaseAnalytics, gmoUserLoginResult);
        }

        return mParent;
    }

    private void clientGetPaymentConfig() {
        // Fetches the package config and binds it to the grid. The server reply must have
        // errorCode 0 and a non-empty encrypted data string, which is decrypted and parsed as
        // JSON. A non-zero errorCode, empty data or a missing "packages" key leaves the grid empty
        // with no message, while a null response or a JSON error shows an error dialog.
        showDialog();

        networkOperator.clientGetPaymentConfig(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissDialog();
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        int errorCode = jsonObject.getInt("errorCode");
                        if (errorCode == 0) {
                            String data = jsonObject.getString("data");
                            if (!TextUtils.isEmpty(data)) {
                                String KEY = "YOUR_PAYMENT_CONFIG_KEY";
                                data = Util.getDecryptData(KEY, data);
                                if (preferenceHelper.isDebug()){
                                    Log.e(TAG, "clientGetPaymentConfig|"+data);
                                }
                                jsonObject = new JSONObject(data);
                                if (jsonObject.has("packages")) {
                                    packagesList = JsonUtil.parsePackages(jsonObject, packageID);
                                    packagesItem.setAdapter(new PackagesGridAdapter(mContext, packagesList, picasso));
                                    // The listener reads the packagesList field, which this
                                    // response has just replaced.
                                    packagesItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // Checks support on every tap instead of once, since
                                            // mService may have connected or dropped since the
                                            // grid was filled.
                                            if (!isBillingSupported()) {
                                                BillingHelper.displayMessage(mContext, getString(R.string.in_app_support));
                                                return;
                                            }

                                            purchaseItem(packagesList.get(position).getPackageId(), packagesList.get(position).getAmount());
                                        }
                                    });
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.com_gamota_error) + ". JsonObject = null");

                    }
                } else {
                    ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.com_gamota_error) + ". JsonObject = null");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
                dismissDialog();
                ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_gamota_network_error));
            }
        });
    }

    private void purchaseItem(String sku, String amount) {
        // Asks the billing service, API version 3, for an "inapp" buy intent with an empty
        // developer payload. The intent is started from the host activity with request code 1001
        // and zero flags. A RemoteException or SendIntentException is only printed, so the user
        // sees no message.
        if (mService == null) {
            showErrorWithMessage("Service is not binded");
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_GOOGLE_PAYMENT, new Intent(),
                        0, 0, 0);
            } else {
                showErrorWithMessage("BuyIntent is nil");
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void consumeItem(final String receipt) {
        // Consumes the purchase on a background thread because consumePurchase is a blocking call
        // to the billing service. The token comes from Util.getPurchaseToken(receipt). Consuming
        // lets the same product be bought again, and onPostExecute ignores the returned code.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                super.onPostExecute(responseCode);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int response = 0;
                try {
                    response = mService.consumePurchase(3, mContext.getPackageName(), Util.getPurchaseToken(receipt));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return response;
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A user cancel arrives as RESULT_CANCELED and so also takes the error branch, showing the
        // toast before the screen closes.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("", "GooglePayment: requestCode:" + requestCode + ",resultCode:" + resultCode + ",data is null?" + (data == null));
        // Any other request code or result code closes the screen.
        if (requestCode == REQUEST_GOOGLE_PAYMENT && resultCode == Activity.RESULT_OK) {
            processPaymentResult(data);
        } else {
            showErrorWithMessage("Make google payment fail");
            getActivity().finish();
        }
    }

    private void processPaymentResult(Intent data) {
        // Response code 0 means the purchase succeeded. The log request, the confirm request and
        // the consume are then all started at once, and none waits for another, so the item is
        // consumed whether or not the server confirms it. Any other code shows BillingHelper's
        // message for that code and closes the screen.
        int responseCode = getResponseCodeFromIntent(data);
        if (responseCode == 0) {
            responseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (preferenceHelper.isDebug()){
                Log.e("SelriFen", "responseData|" + responseData);
                Log.e("SelriFen", "signature|" + signature);
            }
            logReceiptConfirm(responseData, state, target, signature);
            requestConfirmPayment(responseData, signature, state, target);
            consumeItem(responseData);
        } else {
            BillingHelper.showResponseCode(mContext, responseCode);
            getActivity().finish();
        }
    }

    private void saveLogReceipt(String receipt, String state, String target, String signature) {
        // Keeps a receipt on the device with the current timestamp as a string; only
        // requestConfirmPayment's network failure calls this, so it holds receipts the server
        // never received.
        logReceipt = new LogReceipt(receipt, state, target, signature, Integer.toString(Util.getTimeStamp()));
        db.createLogReceipt(logReceipt);
    }

    public boolean isBillingSupported() {
        // Starts at 1, so a missing service or a RemoteException gives false; the service returns
        // 0 when in-app billing is supported.
        int response = 1;
        try {
            if (mService != null)
                response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return response <= 0;
    }

    private void requestConfirmPayment(final String receipt, final String signature, final String state, final String target) {
        // Confirms the receipt with the server behind the progress dialog. On errorCode 0 it
        // builds a GMOPaymentResult from the receipt JSON, tracks the purchase for a logged-in
        // user, notifies the SDK callback, shows the server message and finishes. A non-zero code
        // shows the message with the code and keeps the screen open. A network failure saves the
        // receipt locally, and a null response only dismisses the dialog.
        showDialog();
        networkOperator.confirmPayment(receipt, signature, state, target, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissDialog();
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        JSONObject jsonReceipt;
                        int errorCode = jsonObject.getInt("errorCode");
                        if (errorCode == 0) {
                            String message = jsonObject.getString("message");
                            try {
                                jsonReceipt = new JSONObject(receipt);
                                GMOPaymentResult gmoPaymentResult = new GMOPaymentResult();
                                gmoPaymentResult.setPackageName(jsonReceipt.getString("packageName"));
                                gmoPaymentResult.setProductId(jsonReceipt.getString("productId"));
                                gmoPaymentResult.setPurchaseTime(jsonReceipt.getInt("purchaseTime"));
                                gmoPaymentResult.setPurchaseState(jsonReceipt.getInt("purchaseState"));
                                if (encryptedPreferences.getBoolean("isLogin", false)) {
                                    GMOUserLoginResult gmoUserLoginResult = createLoginResult();
                                    GMOFBEventTracking.trackAppPurchase(mFirebaseAnalytics, gmoUserLoginResult, jsonReceipt);
                                    saveEventTracking("app_purchase", receipt);
                                }
                                if (SelriFen.getInstance().sdkCallback != null) {
                                    SelriFen.getInstance().sdkCallback.onPaymentSuccess(gmoPaymentResult, jsonReceipt.getString("productId"));
                                    SelriFen.getInstance().sdkCallback.onClosePaymentView();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            showErrorWithMessage(message);
                            getActivity().finish();
                        } else {
                            showErrorWithMessage(jsonObject.getString("message") + ". Code = [" + errorCode + "]");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                saveLogReceipt(receipt, state, target, signature);
                dismissDialog();
            }
        });
    }

    private void logReceiptConfirm(String receipt, String state, String target, String signature) {

        networkOperator.logReceiptConfirm(receipt, state, target, signature, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    private int getResponseCodeFromIntent(Intent i) {
        // A missing RESPONSE_CODE counts as 0, meaning success. An Integer is returned as is and a
        // Long is narrowed by a cast, so Long 7 gives 7. Any other type throws a RuntimeException.
        Object code = i.getExtras().get("RESPONSE_CODE");
        if (code == null)
            return 0;
        if (code instanceof Integer)
            return ((Integer) code).intValue();

        if (code instanceof Long)
            return (int) ((Long) code).longValue();

        throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
    }

    @Override
    public void loadData() {

    }

    /**
     * Keeps mService in step with the binding to the billing service.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the bus and receiver registrations and the bindService made in initVariables.
        EventBus.getDefault().unregister(this);
        if (mContext != null && mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        if (googlePaymentResultReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(googlePaymentResultReceiver);
            } catch (Exception e) {
            }
        }
    }

    private void saveEventTracking(String eventName, String value) {
        // Sends a tracking event named eventName with the receipt as its value; both callbacks
        // ignore the outcome.
        networkOperator.saveEventTracking(eventName, value, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * One dialog shared by the config and confirm requests. showDialog and dismissDialog check
     * isShowing, so repeated calls never show it twice, and the first response to arrive closes
     * it.
     */
    private ProgressDialog progressDialog;

    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showErrorDefault() {
        // Toast with a fixed Vietnamese generic error message.
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }

    /**
     * EventBus handler for the "EventLogout" tag; the subscription is made in initVariables, and a
     * true value closes the activity.
     */
    @Subscriber(tag = "EventLogout")
    private void onEventLogout(boolean isLogout) {
        if (isLogout) {
            getActivity().finish();
        }
    }

    private class GooglePaymentResultReceiver extends BroadcastReceiver {

        private GooglePaymentResultCallback googlePaymentResultCallback;

        public GooglePaymentResultReceiver(GooglePaymentResultCallback googlePaymentResultCallback) {
            this.googlePaymentResultCallback = googlePaymentResultCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals(GOOGLE_PAYMENT_RESULT_ACTION)) {
                if (googlePaymentResultCallback != null) {
                    googlePaymentResultCallback.onReceiveResultData(intent);
                }
            }
        }
    }

    /**
     * Lets the receiver pass result intents to the fragment without knowing about
     * processPaymentResult.
     */
    private interface GooglePaymentResultCallback {

        public void onReceiveResultData(Intent data);
    }
}
