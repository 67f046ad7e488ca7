package com.pelnoza.bletagtools.Class;

/**
 * The kinds of device that the scan lists.
 */
public enum BLE_TYPE {
    Z_TAG,
    Z_TAG_SL,
    Z_TAG_PROX,
    Z_TAG_R,
    XIO
}
