/*
 * Immutable package entry, set once through the constructor. Price and amount stay the strings
 * they were given, so any parsing or formatting of them belongs to the caller.
 */
package com.selrifen.v5.model;

/**
 * An in-app package of the payment config.
 */
public class PackagesModel {
    private final String packageId;
    private final String name;
    private final String price;
    private final String amount;
    private final String image;

    public PackagesModel(String packageId, String name, String price, String amount, String image) {
        this.packageId = packageId;
        this.name = name;
        this.price = price;
        this.amount = amount;
        this.image = image;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getAmount() {
        return amount;
    }

    public String getImage() {
        return image;
    }
}
