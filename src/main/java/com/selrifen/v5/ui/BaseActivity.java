/*
 * Shows one screen per launch, chosen by the "fragment" string extra of the starting intent.
 * onCreate reads that key, sizes and places the window in initLayout, then showFragment builds the
 * matching fragment from more intent extras and puts it in the container. Back presses,
 * share-dialog callbacks, a local close broadcast and activity results decide when the activity
 * finishes, and payment results are passed on by local broadcast. The EventBus registration made
 * in onCreate is undone in onDestroy, together with the payment receiver when one was registered.
 */
package com.selrifen.v5.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.annotations.Nullable;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.fragment.AlertFragment;
import com.selrifen.v5.ui.fragment.AlertFullScreenFragment;
import com.selrifen.v5.ui.fragment.AlertImageFragment;
import com.selrifen.v5.ui.fragment.AlertWebviewFragment;
import com.selrifen.v5.ui.fragment.BrowserFragment;
import com.selrifen.v5.ui.fragment.CountryCodeFragment;
import com.selrifen.v5.ui.fragment.EntryFragment;
import com.selrifen.v5.ui.fragment.LoginPhoneFragment;
import com.selrifen.v5.ui.fragment.LoginPhoneOTPFragment;
import com.selrifen.v5.ui.fragment.LoginPhonePasswordFragment;
import com.selrifen.v5.ui.fragment.LoginPhoneRegisterFragment;
import com.selrifen.v5.ui.fragment.UserForceUpdateFragment;
import com.selrifen.v5.ui.fragment.UserFragment;
import com.selrifen.v5.ui.fragment.UserGooglePaymentFragment;
import com.selrifen.v5.ui.fragment.SupportFragment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class BaseActivity extends AppCompatActivity
{
	
	private String TAG = "BaseActivity";
	/**
	 * Display size in pixels, filled by getScreenSize; initLayout uses it as the upper bound for
	 * popup sizes and as the full-screen size.
	 */
	private int screenW;
	private int screenH;
	
	/**
	 * Screen key from the intent; initLayout branches on it for window layout and onBackPressed
	 * branches on it to decide whether back closes the activity.
	 */
	private String fragment;
	private GamotaPreferencesHelper preferenceHelper;

	private FrameLayout com_gamota_container;
	private RelativeLayout com_gamota_btn_close_float_view;
	private ImageButton com_gamota_btn_close_float;

	private Context context;


	private EncryptedPreferences encryptedPreferences;

	private ShareDialog shareDialog;
	private CallbackManager callbackManager;
	/**
	 * Raw alert JSON kept so forceAlert and forceCheckUpdate can parse it again when back is
	 * pressed.
	 */
	private String dataAlert;

	/**
	 * Created only on the "UserPayment" path; stays null otherwise, which onDestroy checks before
	 * unregistering.
	 */
	private ClosePaymentViewReceiver closePaymentViewReceiver;

	/**
	 * Selected tab of the "UserAbout" screen; -1 until openScreenAbout reads the intent or a
	 * "UserCurrentTab" event arrives.
	 */
	private int tabHostCurentItem = -1;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_gamota_activity_main);
		context = this;
		EventBus.getDefault().register(this);
		this.setFinishOnTouchOutside(false);

		// Screen size and the fragment key must be known before initLayout runs, because window
		// sizing reads both.
		getScreenSize();
		preferenceHelper = GamotaPreferencesHelper.getInstance().init(this);
		setLanguage(preferenceHelper.getLang());

		fragment = getIntent().getStringExtra("fragment");

		initLayout();

		encryptedPreferences = new EncryptedPreferences.Builder(this)
				.withEncryptionPassword("thisisverysecure")
				.build();

		// The SDK and callbackManager are set up before showFragment, since the "NoFragment" path
		// registers its share callbacks on callbackManager.
		FacebookSdk.sdkInitialize(this);
		callbackManager = CallbackManager.Factory.create();
		showFragment();
	}

	@Override
	public void finish() {
		// Every close, whatever the trigger, plays the same slide animation.
		super.finish();
		overridePendingTransition(R.anim.com_gamota_slide_from_right,R.anim.com_gamota_slide_to_left);
	}

	/**
	 * Receives tab changes posted under "UserCurrentTab" so onBackPressed knows which tab is
	 * showing.
	 */
	@Subscriber(tag = "UserCurrentTab")
	private void onUserCurrentTab(int curentItem)
	{
		this.tabHostCurentItem  = curentItem;
	}

	private void initLayout() {
		com_gamota_container = findViewById(R.id.com_gamota_container);
		com_gamota_btn_close_float_view = findViewById(R.id.com_gamota_btn_close_float_view);
		com_gamota_btn_close_float = findViewById(R.id.com_gamota_btn_close_float);

		com_gamota_btn_close_float.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The floating close button row is shown only for "UserAbout".
		if (fragment.equals("UserAbout")) {
			com_gamota_btn_close_float_view.setVisibility(View.VISIBLE);
		} else {
			com_gamota_btn_close_float_view.setVisibility(View.GONE);
		}

		// Resets the right margin to zero first; the "UserAbout" branch later raises it to 13dp.
		setMarginRightLayout(0);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		
		// Popup alerts take their window size from popupSize. Example: screen 1080x1920 and
		// {"width":800,"height":600} gives an 800x600 window; width 0 or 1200 falls back to
		// 1080x1920. If the JSON lacks image/fullscreen or popupSize, the window keeps its current
		// size.
		if(fragment.equals("FullscreenWebViewAlert") || fragment.equals("AlertImage"))
		{
			com_gamota_container.setBackgroundColor(ContextCompat.getColor(this,R.color.transparent));
			// Alpha 128 out of 255 makes the container background about half opaque.
			com_gamota_container.getBackground().setAlpha(128);
			try
			{
				String jsonStringData = getIntent().getStringExtra("jsonStringData");
				if(!TextUtils.isEmpty(jsonStringData))
				{
					JSONObject	json = new JSONObject(jsonStringData);
					if((json.has("image") || json.has("fullscreen")) && json.has("popupSize"))
					{
						String popupSize = json.getString("popupSize");
						JSONObject objPS = new JSONObject(popupSize);
						int wAlert = objPS.getInt("width");
						int hAlert = objPS.getInt("height");
						if(wAlert > 0 && hAlert > 0 && wAlert <=  screenW && hAlert <= screenH)
						{
							params.width = wAlert;
							params.height = hAlert;
						}
						else
						{
							params.width = screenW;
							params.height = screenH;
						}
					}
				}
				else
				{
					params.width = screenW;
					params.height = screenH;
				}

			}
			catch (JSONException e)
			{
				// A parse failure is only logged; params keep whatever values were already set.
				e.printStackTrace();
			}
		}
		else if(fragment.equals("UserAbout"))
		{
			// Full height, width reduced by Util.convertDPToPixels(this, 100), and anchored
			// top-left by the gravity set below.
			setMarginRightLayout(13);
			params.height = screenH ;
			if (Util.isTablet(this)) {}
			params.width = screenW - Util.convertDPToPixels(this, 100);
		} else {
			params.height = screenH - Util.convertDPToPixels(this, 0) ;
			params.width = screenW - Util.convertDPToPixels(this, 0);

			// All other screens get a full-screen window with 30dp margins around the container on
			// every side.
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) com_gamota_container
					.getLayoutParams();
			relativeParams.setMargins(Util.convertDPToPixels(this, 30),
					Util.convertDPToPixels(this, 30), Util.convertDPToPixels(this, 30),
					Util.convertDPToPixels(this, 30));

			com_gamota_container.setLayoutParams(relativeParams);
		}

		if (fragment.equals("UserAbout")) {
			params.gravity = Gravity.TOP| Gravity.LEFT;
		} else {
			params.gravity = Gravity.CENTER;
		}
		// Attributes are applied once, after every branch has changed params, so size and gravity
		// take effect together.
		this.getWindow().setAttributes(params);
	}


	/**
	 * Replaces all four margins: left, top and bottom become zero and only the right margin uses
	 * the given dp value. In initLayout it runs before the default branch, so that branch's 30dp
	 * margins are not overwritten.
	 */
	private void setMarginRightLayout(int margin)
	{
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) com_gamota_container.getLayoutParams();
		params.setMargins(0, 0, Util.convertDPToPixels(context, margin), 0);
		com_gamota_container.setLayoutParams(params);
	}
	/**
	 * Reads the key from the intent again and dispatches to one opener per known key; an unknown
	 * key leaves the container empty. "NoFragment" adds no fragment and opens the share dialog
	 * instead.
	 */
	private void showFragment()
	{
		fragment =  getIntent().getStringExtra("fragment");
		switch (fragment)
		{
		case "NoFragment":
			openScreenShare();
			break;
		case "Entry":
			openScreenLoginOrRegister();
			break;
		case "UserInfo":
			openScreenUserInfo();
			break;
		case "UserAbout":
			openScreenAbout();
			break;
		case "UserPayment":
			openPaymentView();
			break;
		case "SupportPayment":
			supportFragment();
			break;
		case "Alert":
			openScreenAlertNative();
			break;
		case "WebViewAlert":
			openScreenAlertWebview();
			break;
		case "FullscreenWebViewAlert":
			openScreenAlertFullScreen();
			break;
		case "AlertImage":
			openScreenAlertImage();
			break;
		case "BrowserFragment":
			browserFragment();
			break;
		case "LoginPhoneFragment":
			loginPhoneFragment();
			break;
		case "LoginPhonePasswordFragment":
			loginPhonePasswordFragment();
			break;
		case "LoginPhoneOTPFragment":
			loginPhoneOTPFragment();
			break;
		case "LoginPhoneRegisterFragment":
			loginPhoneRegisterFragment();
			break;
		case "CountryCodeFragment":
			countryCodeFragment();
			break;
		default:
			break;
		}

	}
	private void setLanguage(String lang)
	{
		Util.setLanguage(context, lang);
	}
	
	//User
	private void openScreenAbout()
	{
		// Defaults to tab 0 when the extra is missing, replacing the initial -1.
		tabHostCurentItem = getIntent().getIntExtra("tabHostCurentItem", 0);
		String packageID = getIntent().getStringExtra("packageID");
		replaceFragment(UserFragment.NewInstance(tabHostCurentItem, packageID));
	}
	
	private void openPaymentView()
	{
		// Listens for "cl_pmv_ac" before the payment fragment is shown, so a close request from
		// the payment flow can finish this activity; onDestroy unregisters it.
		closePaymentViewReceiver = new ClosePaymentViewReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cl_pmv_ac");
		LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(closePaymentViewReceiver, filter); 
		String packageID = getIntent().getStringExtra("packageID");
		replaceFragment(UserGooglePaymentFragment.NewInstance(packageID));
	}
	private void openScreenShare() {

		com_gamota_container.setBackgroundColor(ContextCompat.getColor(this,R.color.transparent));
		String filePath = getIntent().getStringExtra("filePath");
		// Shares only when Util.totalRam reports more than 1000; otherwise an error toast is shown
		// and the activity stays open with a transparent container.
		if (Util.totalRam(this) > 1000) {

			doShareFacebook(filePath);
		} else {
			ErrorNotifier.showErrorToast(this, "Device bạn đang thiếu RAM!");
		}
	}
	
	private void openScreenLoginOrRegister()
	{
		int viewPagerCurentItem = getIntent().getIntExtra("viewPagerCurentItem", 0);
		replaceFragment(EntryFragment.NewInstance(viewPagerCurentItem));
	}
	
	private void openScreenUserInfo()
	{
		boolean isForceUpdate = getIntent().getBooleanExtra("isForceUpdate", false);
		replaceFragment(UserForceUpdateFragment.NewInstance(isForceUpdate));
	}

	
	//Alert
	private void openScreenAlertImage()
	{
		// Each alert opener stores the JSON in dataAlert, but only the "Alert" key's back handling
		// reads it.
		dataAlert = getIntent().getStringExtra("jsonStringData");
		String actionType = getIntent().getStringExtra("actionType");
		replaceFragment(AlertImageFragment.NewInstance(dataAlert, actionType));
	}
	private void openScreenAlertNative()
	{
		dataAlert = getIntent().getStringExtra("jsonStringData");
		String actionType = getIntent().getStringExtra("actionType");
		replaceFragment(AlertFragment.NewInstance(dataAlert, actionType));
	}
	private void openScreenAlertWebview()
	{
		dataAlert = getIntent().getStringExtra("jsonStringData");
		String actionType = getIntent().getStringExtra("actionType");
		replaceFragment(AlertWebviewFragment.NewInstance(dataAlert, actionType));
	}
	private void openScreenAlertFullScreen()
	{
		dataAlert = getIntent().getStringExtra("jsonStringData");
		String htmlData = getIntent().getStringExtra("htmlData");
		String actionType = getIntent().getStringExtra("actionType");
		replaceFragment(AlertFullScreenFragment.NewInstance(dataAlert, actionType, htmlData));
	}
	
	private void browserFragment()
	{
		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		// A missing canClose extra counts as false.
		boolean canClose = getIntent().getBooleanExtra("canClose", false);
		replaceFragment(BrowserFragment.NewInstance(url, title, canClose));
	}
	
	private void supportFragment()
	{
		replaceFragment(new SupportFragment());
	}
	
	private void loginPhoneFragment()
	{
		replaceFragment(new LoginPhoneFragment());
	}
	
	private void loginPhonePasswordFragment()
	{
		String phoneNumber = getIntent().getStringExtra("phoneNumber");
		replaceFragment(LoginPhonePasswordFragment.NewInstance(phoneNumber));
	}
	
	private void loginPhoneOTPFragment()
	{
		String phoneNumber = getIntent().getStringExtra("phoneNumber");
		replaceFragment(LoginPhoneOTPFragment.NewInstance(phoneNumber));
	}
	private void loginPhoneRegisterFragment()
	{
		String phoneNumber = getIntent().getStringExtra("phoneNumber");
		replaceFragment(LoginPhoneRegisterFragment.NewInstance(phoneNumber));
	}
	
	private void countryCodeFragment()
	{
		replaceFragment(new CountryCodeFragment());
	}
	/**
	 * The transaction is not added to the back stack, and onBackPressed never calls super, so back
	 * never pops a fragment; it only decides whether to finish.
	 */
	private void replaceFragment(Fragment fragment)
	{
		FragmentManager fmManager = getSupportFragmentManager();
		FragmentTransaction ft = fmManager.beginTransaction();
		ft.replace(R.id.com_gamota_container, fragment).commit();
	}
	
	private void getScreenSize()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenW = metrics.widthPixels;
		screenH = metrics.heightPixels;
	}

	/**
	 * Back closes the alert unless native.button has both ok and cancel equal to 0. getString
	 * returns nested objects as text, so "native" and "button" work whether they hold objects or
	 * JSON strings. Example: {"ok":0,"cancel":0} keeps the alert open; {"ok":1,"cancel":0} or a
	 * missing cancel key closes it. Missing "native", an empty button, or malformed JSON leave it
	 * open.
	 */
	private void forceAlert()
	{
		if(!TextUtils.isEmpty(dataAlert))
		{
			try
			{
				JSONObject json = new JSONObject(dataAlert);
				if(json != null && json.has("native"))
				{
					String nativeData = json.getString("native");
					if(nativeData != null)
					{
						JSONObject dataAlerts = new JSONObject(nativeData);
						String buttonData = dataAlerts.getString("button");
						if(!TextUtils.isEmpty(buttonData))
						{
							JSONObject buttonAlerts = new JSONObject(buttonData);
							if(buttonAlerts.has("ok") && buttonAlerts.has("cancel"))
							{
								int valueButtonOK = buttonAlerts.getInt("ok");
								int valueCancel =	buttonAlerts.getInt("cancel");
								if(valueButtonOK == 0 && valueCancel == 0)
								{
									//alert must be display
								}
								else
								{
									finish();
								}
							}
							else
							{
								finish();
							}
						}
					}
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * For check-update alerts, back closes only when the button object has a "cancel" key,
	 * whatever its value; otherwise the update prompt stays.
	 */
	private void forceCheckUpdate()
	{
		if(!TextUtils.isEmpty(dataAlert))
		{
			try
			{
				JSONObject json = new JSONObject(dataAlert);
				if(json != null && json.has("native"))
				{
					String nativeData = json.getString("native");
					if(nativeData != null)
					{
						JSONObject dataAlerts = new JSONObject(nativeData);
						String buttonData = dataAlerts.getString("button");
						if(!TextUtils.isEmpty(buttonData))
						{
							JSONObject buttonAlerts = new JSONObject(buttonData);
							if(buttonAlerts.has("cancel"))
							{
								finish();
							}
						}
					}
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// With no screen key, back does nothing.
		if(fragment != null)
		{
			if(fragment.equals("Entry"))
			{
				// Entry posts the close event and then also reaches the final else below, so it
				// finishes as well.
				EventBus.getDefault().post(true, "CloseEntryFragment");
			}
			if(fragment.equals("Alert"))
			{
				String actionType = getIntent().getStringExtra("actionType");
				if(actionType.equals("check-update"))
				{
					forceCheckUpdate();
				}
				
				else
				{
					forceAlert();
				}
			}

			else if(fragment.equals("UserAbout"))
			{
				// In "UserAbout", back closes only on tabs 0, 1 and 5; other tabs ignore it.
				if(tabHostCurentItem == 0 || tabHostCurentItem == 1 || tabHostCurentItem == 5)
				{
					finish();
				}
			}
			else
			{
				finish();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding to callbackManager lets the share dialog's FacebookCallback receive its
		// result.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// Only successful results that carry data are relayed; cancelled or empty payment results
		// send no broadcast.
		if(resultCode == RESULT_OK && data != null)
		{
			// Payment results are rebroadcast locally under GOOGLE_PAYMENT_RESULT_ACTION; the result
			// intent's own action is overwritten.
			if(requestCode == UserGooglePaymentFragment.REQUEST_GOOGLE_PAYMENT && data != null)
			{
				data.setAction(UserGooglePaymentFragment.GOOGLE_PAYMENT_RESULT_ACTION);
				LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(data);
			}
		}
	}

	/**
	 * Decodes the shared image from the "filePath" extra into a Bitmap for the share content.
	 */
	private Bitmap getBitmap(String filePath)
	{
		return BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
	}
	/**
	 * Builds single-photo content, registers callbacks, then shows the dialog. Success, cancel and
	 * error all finish the activity. Success and error also notify sdkCallback, but only when the
	 * "isLogin" preference is true and a callback is set.
	 */
	private void doShareFacebook(String filePath)
	{
		shareDialog = new ShareDialog(this);
		Bitmap bitmap = getBitmap(filePath);
		SharePhoto photo = new SharePhoto.Builder()
				.setBitmap(bitmap)
				.build();

		SharePhotoContent content = new SharePhotoContent.Builder()
				.addPhoto(photo)
				.build();

		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result)
			{
				if(encryptedPreferences.getBoolean("isLogin", false)){
					GMOUserLoginResult userLoginResult = Util.createLoginResult(context, encryptedPreferences);
					if(SelriFen.getInstance().sdkCallback != null)
					{
						Log.e("GMO_FACEBOOK_CALLBACK","done");
						SelriFen.getInstance().sdkCallback.onShareFacebookSuccess(userLoginResult);
					}
				}
				finish();
			}

			@Override
			public void onCancel() {
				finish();
			}

			@Override
			public void onError(FacebookException error) {
				Log.e("GMO_FACEBOOK_CALLBACK","error");
				if(encryptedPreferences.getBoolean("isLogin", false)){
					GMOUserLoginResult userLoginResult = Util.createLoginResult(context, encryptedPreferences);
					if(SelriFen.getInstance().sdkCallback != null)
					{
						SelriFen.getInstance().sdkCallback.onShareFacebookFail(userLoginResult);
					}
				}
				finish();
			}
		});

		// The dialog appears only when canShow for ShareLinkContent returns true; otherwise no
		// callback runs and nothing here finishes the activity.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			shareDialog.show(content);
		}

	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Balances the register call in onCreate so the bus stops delivering to this destroyed
		// activity.
		EventBus.getDefault().unregister(this);
		if(closePaymentViewReceiver != null)
		{
			try
			{
				// Any failure while unregistering is swallowed so destruction always completes.
				LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(closePaymentViewReceiver);
			}
			catch (Exception e)
			{
			}
		}
	}
	/**
	 * On "cl_pmv_ac", tells sdkCallback the payment view closed, then finishes unless the activity
	 * is already finishing, so repeated broadcasts call finish at most once from here.
	 */
	private class ClosePaymentViewReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent != null && intent.getAction() != null)
			{
				if(intent.getAction().equals("cl_pmv_ac"))
				{
					if(SelriFen.getInstance().sdkCallback != null)
					{
						SelriFen.getInstance().sdkCallback.onClosePaymentView();
					}
					if(BaseActivity.this != null)
					{
						if(!BaseActivity.this.isFinishing())
						{
							finish();
						}
					}
				}
			}
		}
	}
}
