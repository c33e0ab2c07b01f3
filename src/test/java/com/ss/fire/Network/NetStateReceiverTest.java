/*
 * Registers this test object with NetStateReceiver as a subscriber. Its public methods take a
 * NetType and are each bound to the type they want. The tests then fake connectivity broadcasts
 * and record which methods ran. A handler bound to AUTO sees every change and one bound to WIFI or
 * MOBILE only its own type. A lost network, with no active info, reaches every handler as NONE.
 */
package com.ss.fire.Network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.*;

import com.ss.fire.AppStartTest;

import netstate.SubscriberMethod;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class NetStateReceiverTest {
    Application app = RuntimeEnvironment.getApplication();
    NetStateReceiver receiver = new NetStateReceiver();
    List<String> calls = new ArrayList<>();

    public void wifi(NetType t) { calls.add("wifi " + t); }
    public void mobile(NetType t) { calls.add("mobile " + t); }
    public void auto(NetType t) { calls.add("auto " + t); }
    public void fails(NetType t) { throw new IllegalStateException(); }

    SubscriberMethod handler(String name, NetType type) throws Exception {
        // getMethod only finds public methods, so the handlers above must stay public.
        return new SubscriberMethod(getClass().getMethod(name, NetType.class), NetType.class, type);
    }

    @Before
    public void start() throws Exception {
        // The list is mutable so that a test can insert another handler at its front.
        receiver.subscribers.put(this, new ArrayList<>(List.of(
                handler("wifi", NetType.WIFI), handler("mobile", NetType.MOBILE), handler("auto", NetType.AUTO))));
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void change(NetworkInfo active) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, which is idled before calls is
        // checked.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiChangeReachesWifiAndAutoHandlers() {
        change(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(List.of("wifi WIFI", "auto WIFI"), calls);
    }

    @Test
    public void noneReachesEveryHandlerPastAThrowingOneAndNullIntentIsIgnored() throws Exception {
        // Placed first, the throwing handler shows that an exception in one handler does not stop
        // the handlers after it.
        receiver.subscribers.get(this).add(0, handler("fails", NetType.AUTO));
        change(null);
        assertEquals(List.of("wifi NONE", "mobile NONE", "auto NONE"), calls);
        // A null intent reaches no handler and is only logged as nothing receive.
        receiver.onReceive(app, null);
        assertEquals(3, calls.size());
        assertTrue(AppStartTest.logs("NetStateReceiver").contains("nothing receive"));
    }
}
