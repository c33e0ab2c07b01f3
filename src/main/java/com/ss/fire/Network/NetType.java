/*
 * Connection kinds NetworkUtils reports, plus the AUTO subscription kind.
 */
package com.ss.fire.Network;

/**
 * A connection type. AUTO is what a handler subscribes with to hear every change.
 */
public enum NetType {
    AUTO,
    WIFI,
    MOBILE,
    NONE
}
