// Stand-in for Amazon IAP (README: stand-ins).
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED
}
