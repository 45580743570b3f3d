package com.obnomex.p4p.catalog.products;

import com.obnomex.p4p.catalog.AboProduct;

/** A package product (special product id prefix). */
public class PackageProduct extends Product {

    public PackageProduct(AboProduct product) {
        super(product);
    }
}
