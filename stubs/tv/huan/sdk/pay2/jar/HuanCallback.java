/*
 * Stand-in for the Huan pay SDK's callback (see HuanPayManager).
 */
package tv.huan.sdk.pay2.jar;

public interface HuanCallback {
    void callback(int state, String log);
}
