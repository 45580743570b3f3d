package com.obnomex.p4p.catalog.products;

import com.obnomex.p4p.catalog.AboProduct;

/**
 * A purchasable catalog product, split by kind: {@link SubscriptionProduct} for periodic abos
 * (types 4 to 9), {@link PackageProduct} for special (package) products, this class for the rest
 * (single issues, probe abos).
 */
public class Product {

    protected final AboProduct product;

    protected Product(AboProduct product) {
        this.product = product;
    }

    public static Product from(AboProduct p) {
        int type = p.getType();
        if (type >= 4 && type <= 9) return new SubscriptionProduct(p);
        if (AboProduct.isSpecialId(p.getProductId())) return new PackageProduct(p);
        return new Product(p);
    }

    public String getId() {
        return product.getProductId();
    }

    public AboProduct getProduct() {
        return product;
    }
}
