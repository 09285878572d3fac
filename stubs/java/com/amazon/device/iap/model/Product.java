/* Stand-in for the Amazon in-app purchasing SDK (stubs/, see README): called members only; no store, no user. */
package com.amazon.device.iap.model;

public final class Product {
    private final String _sku;
    private final ProductType _productType;
    private final String _title;
    private final String _description;
    private final String _price;
    private final String _smallIconUrl;

    /**
     * Accepts nulls, unlike the SDK's builder-made Product, which rejects missing fields.
     */
    public Product(String sku, ProductType productType, String title, String description, String price, String smallIconUrl) {
        _sku = sku;
        _productType = productType;
        _title = title;
        _description = description;
        _price = price;
        _smallIconUrl = smallIconUrl;
    }

    public String getSku() { return _sku; }
    public ProductType getProductType() { return _productType; }
    public String getTitle() { return _title; }
    public String getDescription() { return _description; }
    public String getPrice() { return _price; }
    public String getSmallIconUrl() { return _smallIconUrl; }
}
