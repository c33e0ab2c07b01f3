/*
 * Keeps a reflective Method together with its parameter type and NetType filter so they travel as
 * one. The fields are public, so the getters are only one way to read them.
 */
package netstate;

import com.ss.fire.Network.NetType;

import java.lang.reflect.Method;

/**
 * One network-change handler of a subscriber: the method to call, the type of its one parameter,
 * and the NetType it listens for.
 */
public class SubscriberMethod {
    public Method method;
    public Class<?> paramType;
    public NetType netType;

    public SubscriberMethod(Method method, Class<?> paramType, NetType netType) {
        this.method = method;
        this.paramType = paramType;
        this.netType = netType;
    }

    public Method getMethod() {
        return method;
    }

    public Class<?> getParamType() {
        return paramType;
    }

    public NetType getNetType() {
        return netType;
    }
}
