// Stand-in for Amazon IAP (README: stand-ins).
package com.amazon.device.iap.model;

/**
 * Unlike the Appstore's Product, this one has no title, description or icon URL.
 */
public final class Product {
    private final String sku;
    private final String price;
    private final ProductType productType;

    public Product(String sku, String price, ProductType productType) {
        this.sku = sku;
        this.price = price;
        this.productType = productType;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public ProductType getProductType() {
        return productType;
    }

    @Override
    public String toString() {
        return sku + " " + price + " " + productType;
    }
}
