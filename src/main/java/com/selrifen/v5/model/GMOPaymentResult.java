/*
 * Mutable holder of a purchase's package name, product id, purchase time and purchase state. It
 * does no checking, and fields left unset stay null for the strings and 0 for the ints.
 */
package com.selrifen.v5.model;

/**
 * A confirmed purchase handed to the game.
 */
public class GMOPaymentResult {
    private String packageName;
    private String productId;
    private int purchaseTime;
    private int purchaseState;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(int purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }
}
