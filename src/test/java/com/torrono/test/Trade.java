package com.torrono.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torrono.ott.lib.pay.domy.DomyboxPay;
import com.torrono.ott.lib.pay.domy.DomyboxPayInteractor;
import com.torrono.ott.lib.pay.huanpay.HuanPay;
import com.torrono.ott.lib.pay.huanpay.HuanPayInteractor;
import com.torrono.ott.lib.pay.huanpay.HuanPayOrderUtilNew;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.torrono.ott.lib.pay.nldmx_mobile.AliApiManager;
import com.torrono.ott.lib.pay.nldmx_mobile.PhoneMobilePay;
import com.torrono.ott.lib.pay.nldmx_mobile.PhoneMobilePayInteractor;

import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.trade.TradeServer;

/** The trade stand-in for payment tests, and what the payment library called back. */
public final class Trade {
    private static TradeServer server;
    /** Each callback as "command code orderId content". */
    public static final List<String> RESULTS = new ArrayList<>();
    public static final IPayCallback CALLBACK = new IPayCallback() {
        @Override
        public void onHttpResponse(int command, int code, String orderId, String content) {
            RESULTS.add(command + " " + code + " " + orderId + " " + content);
        }
    };
    private static int users;

    private Trade() {
    }

    /** Starts the stand-in once, points HTTP at it, forgets results and the library's singletons. */
    public static void setUp() throws Exception {
        if (server == null) {
            server = TradeServer.start(0);
        }
        proxy(server.port());
        RESULTS.clear();
        for (Class<?> c : new Class<?>[]{DomyboxPayInteractor.class, HuanPayInteractor.class, PhoneMobilePayInteractor.class,
                DomyboxPay.class, HuanPay.class, HuanPayOrderUtilNew.class, PhoneMobilePay.class, AliApiManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    public static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A user the trade server has not seen. */
    public static String newUser() {
        return "user" + ++users;
    }

    /** Runs the main looper until the condition holds (or about 10 s pass). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The n-th callback (1-based), once it came. */
    public static String result(int n) throws InterruptedException {
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RESULTS.size() >= n;
            }
        });
        return RESULTS.size() >= n ? RESULTS.get(n - 1) : "none of " + n + ": " + RESULTS;
    }

    /** The next activity the given one started, once it did. */
    public static Intent started(ShadowActivity activity) throws InterruptedException {
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return activity.peekNextStartedActivity() != null;
            }
        });
        return activity.getNextStartedActivity();
    }
}
