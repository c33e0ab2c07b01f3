/*
 * Receives connectivity-change broadcasts and forwards the current network type to subscriber
 * methods by reflection. onReceive asks NetworkUtils for the type, dispatchNetState walks the
 * subscribers map (target object to its SubscriberMethod list), and invokeSubscriber calls each
 * matching method with the type.
 */
package com.ss.fire.Network;

import netstate.NetworkUtils;
import netstate.SubscriberMethod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetStateReceiver extends BroadcastReceiver {

    /**
     * Nothing in this class adds entries; it only reads the map, and a key mapped to a null list
     * would make dispatchNetState throw.
     */
    public Map<Object, List<SubscriberMethod>> subscribers = new HashMap<>();

    public final void invokeSubscriber(SubscriberMethod subscriberMethod, Object target, NetType netType) {
        try {
            // Access and invocation errors are printed and swallowed, so a throwing subscriber
            // does not stop delivery to the others.
            subscriberMethod.getMethod().invoke(target, netType);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public final void dispatchNetState(final NetType type) {

        Set<Object> set = subscribers.keySet();
        for (Object subscriber : set) {
            List<SubscriberMethod> list = subscribers.get(subscriber);

            for (SubscriberMethod subscriberMethod : list) {

                final Class<?> paramType = subscriberMethod.getParamType();

                // A method runs when its parameter accepts the type and it either asked for this
                // exact type or AUTO, or the network is NONE, so NONE reaches every compatible
                // method.
                if (paramType.isAssignableFrom(type.getClass())) {
                    if (subscriberMethod.getNetType() == type ||
                            type == NetType.NONE ||
                            subscriberMethod.getNetType() == NetType.AUTO) {
                        invokeSubscriber(subscriberMethod, subscriber, type);
                    }
                }
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            Log.e("NetStateReceiver", "nothing receive");
            return;
        }

        String action = intent.getAction();
        // Only the connectivity action is handled; any other action is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
            Log.e("NetStateReceiver", "网络发生了改变");
            dispatchNetState(NetworkUtils.getNetType(context));
        }
    }
}
