package com.elberio.single;

import static com.elberio.single.SDKUtilTest.init;
import static com.elberio.single.SDKUtilTest.line;
import static com.elberio.single.SDKUtilTest.map;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

/** Each ky_ call after ky_initWithAppKey reaches its kystb function with what it was given. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SDKUtilCallsTest {
    private static final String MAP_LINE = "\t2\t$$$a$$$b\t$$$1$$$2";

    @Parameters(name = "{0}")
    public static List<Object[]> calls() {
        return Arrays.asList(
                row("KYuninit", "", s -> s.ky_quit()),
                row("KYuserSingIn", "\tuser-7", s -> s.ky_userSignIn("user-7")),
                row("KYuserSingOut", "\tuser-7", s -> s.ky_userSignOut("user-7")),
                row("KYtrackAd", MAP_LINE, s -> s.ky_trackAd(map("b", "2", "a", "1"))),
                row("KYtrackButton", MAP_LINE, s -> s.ky_trackButton(map("b", "2", "a", "1"))),
                row("KYtrackCustom", MAP_LINE, s -> s.ky_trackCustom(map("b", "2", "a", "1"))),
                row("KYtrackCustomBegin", MAP_LINE, s -> s.ky_trackCustomBegin(map("b", "2", "a", "1"))),
                row("KYtrackCustomEnd", MAP_LINE, s -> s.ky_trackCustomEnd(map("b", "2", "a", "1"))),
                row("KYtrackPageBegin", MAP_LINE, s -> s.ky_trackPageBegin(map("b", "2", "a", "1"))),
                row("KYtrackPageEnd", MAP_LINE, s -> s.ky_trackPageEnd(map("b", "2", "a", "1"))),
                row("KYtrackSearch", MAP_LINE, s -> s.ky_trackSearch(map("b", "2", "a", "1"))),
                row("KYtrackTopic", MAP_LINE, s -> s.ky_trackTopic(map("b", "2", "a", "1"))),
                row("KYplayStart", MAP_LINE, s -> s.ky_playStart(map("b", "2", "a", "1"))),
                row("KYplayEnd", MAP_LINE, s -> s.ky_playEnd(map("b", "2", "a", "1"))),
                row("KYplayPause", MAP_LINE, s -> s.ky_playPause(map("b", "2", "a", "1"))),
                row("KYplayResume", MAP_LINE, s -> s.ky_playResume(map("b", "2", "a", "1"))),
                row("KYplayBufStart", MAP_LINE, s -> s.ky_playBufStart(map("b", "2", "a", "1"))),
                row("KYplayBufEnd", MAP_LINE, s -> s.ky_playBufEnd(map("b", "2", "a", "1"))));
    }

    private static Object[] row(String name, String rest, ToIntFunction<SDKUtil> call) {
        return new Object[] {name, rest, call};
    }

    private final String name;
    private final String rest;
    private final ToIntFunction<SDKUtil> call;

    public SDKUtilCallsTest(String name, String rest, ToIntFunction<SDKUtil> call) {
        this.name = name;
        this.rest = rest;
        this.call = call;
    }

    @Test
    public void reachesKystb() throws Exception {
        assertEquals(0, call.applyAsInt(init()));
        assertEquals(name + rest, line(name));
    }
}
