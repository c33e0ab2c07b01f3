package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA device identifier SDK: hears whether the device gives an OAID.
 */
public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
