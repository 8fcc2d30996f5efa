package com.selrifen.v5;

import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;

/**
 * What the game hands to SelriFen.configure; the SDK reports logins, payments, sharing, rating and
 * logouts through it.
 */
public interface GMOSDKCallback {
    void onUserLoginSuccess(GMOUserLoginResult result);

    void onRatingSuccess();

    void onPaymentSuccess(GMOPaymentResult paymentResult, String productId);

    void onGetPhonenumber(String phonenumber);

    void onUpdatePhonenumber(String phonenumber);

    String getPaymentState(String orderId);

    void onClosePaymentView();

    void onCloseLoginView();

    void onShareFacebookFail(GMOUserLoginResult result);

    void onShareFacebookSuccess(GMOUserLoginResult result);

    void onUserLogout(String userId);
}
