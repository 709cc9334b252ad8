/*
 * Parameterized over the SDK calls: each row gives the native name that starts the log line, the
 * rest of that line, the public SDKUtil method and its argument. Each run initialises through
 * SDKUtilTest.init, invokes the method by reflection expecting the int 0, then reads the kystb log
 * with SDKUtilTest.line and compares the whole line.
 */
package com.elberio.single;

import static com.elberio.single.SDKUtilTest.init;
import static com.elberio.single.SDKUtilTest.line;
import static com.elberio.single.SDKUtilTest.map;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Each ky_ call after ky_initWithAppKey reaches its kystb function with what it was given. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SDKUtilCallsTest {
    /**
     * Expected tail for MAP: a tab, the key count 2, then the sorted keys and their values, each
     * prefixed by $$$, with the two groups split by a tab.
     */
    private static final String MAP_LINE = "\t2\t$$$a$$$b\t$$$1$$$2";
    /**
     * The keys come out as a then b in MAP_LINE whatever order they are put in, since the SDK
     * sorts them.
     */
    private static final HashMap<String, String> MAP = map("b", "2", "a", "1");

    @Parameters(name = "{0}")
    public static List<Object[]> calls() {
        // A null arg means the method is invoked with no arguments, and an empty rest means the
        // line is the bare name.
        return Arrays.asList(
                row("KYuninit", "", "ky_quit", null),
                row("KYuserSingIn", "\tuser-7", "ky_userSignIn", "user-7"),
                row("KYuserSingOut", "\tuser-7", "ky_userSignOut", "user-7"),
                row("KYtrackAd", MAP_LINE, "ky_trackAd", MAP),
                row("KYtrackButton", MAP_LINE, "ky_trackButton", MAP),
                row("KYtrackCustom", MAP_LINE, "ky_trackCustom", MAP),
                row("KYtrackCustomBegin", MAP_LINE, "ky_trackCustomBegin", MAP),
                row("KYtrackCustomEnd", MAP_LINE, "ky_trackCustomEnd", MAP),
                row("KYtrackPageBegin", MAP_LINE, "ky_trackPageBegin", MAP),
                row("KYtrackPageEnd", MAP_LINE, "ky_trackPageEnd", MAP),
                row("KYtrackSearch", MAP_LINE, "ky_trackSearch", MAP),
                row("KYtrackTopic", MAP_LINE, "ky_trackTopic", MAP),
                row("KYplayStart", MAP_LINE, "ky_playStart", MAP),
                row("KYplayEnd", MAP_LINE, "ky_playEnd", MAP),
                row("KYplayPause", MAP_LINE, "ky_playPause", MAP),
                row("KYplayResume", MAP_LINE, "ky_playResume", MAP),
                row("KYplayBufStart", MAP_LINE, "ky_playBufStart", MAP),
                row("KYplayBufEnd", MAP_LINE, "ky_playBufEnd", MAP));
    }

    private static Object[] row(String name, String rest, String call, Object arg) {
        return new Object[] {name, rest, call, arg};
    }

    private final String name;
    private final String rest;
    private final String call;
    private final Object arg;

    public SDKUtilCallsTest(String name, String rest, String call, Object arg) {
        this.name = name;
        this.rest = rest;
        this.call = call;
        this.arg = arg;
    }

    @Test
    public void reachesKystb() throws Exception {
        SDKUtil sdk = init();
        for (Method m : SDKUtil.class.getMethods()) {
            if (m.getName().equals(call)) {
                // The boxed return must equal Integer 0, so a method returning another type, such
                // as a long 0, would fail.
                assertEquals(0, arg == null ? m.invoke(sdk) : m.invoke(sdk, arg));
            }
        }
        assertEquals(name + rest, line(name));
    }
}
