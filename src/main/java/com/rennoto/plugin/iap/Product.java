/*
 * Immutable holder for a product's id, price text and currency code, passed from a store client to
 * the native callbacks; the Amazon client always leaves the currency empty.
 */
package com.rennoto.plugin.iap;

public class Product {
        private String _id;
        private String _price;
        private String _currencyCode;

        public Product(String id, String price, String currencyCode)
        {
                _id = id;
                _price = price;
                _currencyCode = currencyCode;
        }

        public String getId()
        {
                return _id;
        }

        public String getPrice()
        {
                return _price;
        }

        public String getCurrencyCode()
        {
                return _currencyCode;
        }
}
