package com.torrono.test;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torrono.sdk.wx.third.WXApiManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The WeChat app is absent here: this makes WXApiManager's SDK handle answer installed and keep each request. */
public final class WeChat {
    private WeChat() {
    }

    /** The requests handed to WeChat from now on. */
    public static List<BaseReq> present() throws Exception {
        final List<BaseReq> sent = new ArrayList<>();
        Field f = WXApiManager.class.getDeclaredField("mWXApi");
        f.setAccessible(true);
        final IWXAPI real = (IWXAPI) f.get(WXApiManager.getInstance());
        f.set(WXApiManager.getInstance(), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("isWXAppInstalled")) return true;
                        if (!m.getName().equals("sendReq")) return m.invoke(real, a);
                        sent.add((BaseReq) a[0]);
                        return ((BaseReq) a[0]).checkArgs();
                    }
                }));
        return sent;
    }
}
