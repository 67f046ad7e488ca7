package com.pelnoza.bletagtools.Graphics;

/**
 * What the shared progress dialog is waiting for; cancelling it disconnects the matching link.
 */
public enum PDType {
    NONE,
    READ_ZTAG,
    WRITE_ZTAG,
    UPDATE_ZTAG,
    READ_XIO
}
