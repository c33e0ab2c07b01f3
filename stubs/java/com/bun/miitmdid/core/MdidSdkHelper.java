/*
 * InitSdk reads deviceOaid at call time, so changing it afterwards leaves an already scheduled
 * answer unchanged, and it always returns 0.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Stand-in for the MSA device identifier SDK (a device service, not rebuilt). The device it
 * stands for is described by two settings: deviceOaid, the OAID the device gives (null: the
 * device does not support OAID), and answerDelayMillis, how long the device takes to answer.
 * InitSdk answers later on the main looper, supported with a supplier or unsupported without one.
 */
public class MdidSdkHelper {
    public static String deviceOaid = null;
    public static long answerDelayMillis = 0;

    public static int InitSdk(Context context, boolean isLogOn, final IIdentifierListener listener) {
        final String oaid = deviceOaid;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (oaid == null) {
                    listener.OnSupport(false, null);
                } else {
                    listener.OnSupport(true, new IdSupplier() {
                        @Override
                        public String getOAID() {
                            return oaid;
                        }
                    });
                }
            }
        }, answerDelayMillis);
        return 0;
    }
}
