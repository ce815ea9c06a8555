// Stand-in for Google Analytics' ecommerce Product (the Play services host app is not available here).
package com.google.android.gms.analytics.ecommerce;

public class Product {
    private String category, id, name;
    private double price;
    private int quantity;

    public Product setCategory(String value) { category = value; return this; }
    public Product setId(String value) { id = value; return this; }
    public Product setName(String value) { name = value; return this; }
    public Product setPrice(double value) { price = value; return this; }
    public Product setQuantity(int value) { quantity = value; return this; }

    @Override
    public String toString() {
        return "Product{id=" + id + ", name=" + name + ", category=" + category + ", price=" + price + ", quantity=" + quantity + "}";
    }
}
