package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA device identifier SDK: the identifiers a supporting device gives.
 */
public interface IdSupplier {
    String getOAID();
}
