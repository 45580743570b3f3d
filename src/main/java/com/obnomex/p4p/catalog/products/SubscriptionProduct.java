package com.obnomex.p4p.catalog.products;

import com.obnomex.p4p.catalog.AboProduct;

/** A periodic abo product. */
public class SubscriptionProduct extends Product {

    public SubscriptionProduct(AboProduct product) {
        super(product);
    }
}
