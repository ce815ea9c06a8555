// Stand-in for Google Analytics' ecommerce ProductAction (the Play services host app is not available here).
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final String action;
    private double revenue;
    private String affiliation, transactionId;

    public ProductAction(String action) {
        this.action = action;
    }

    public ProductAction setTransactionRevenue(double value) { revenue = value; return this; }
    public ProductAction setTransactionAffiliation(String value) { affiliation = value; return this; }
    public ProductAction setTransactionId(String value) { transactionId = value; return this; }

    @Override
    public String toString() {
        return "ProductAction{action=" + action + ", id=" + transactionId + ", affiliation=" + affiliation + ", revenue=" + revenue + "}";
    }
}
