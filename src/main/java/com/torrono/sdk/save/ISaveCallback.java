/*
 * Receives a save's outcome: the saved path, or an error message.
 */
package com.torrono.sdk.save;

public interface ISaveCallback {
    void OnSuccess(String filePath);

    void OnFail(String errorMsg);
}
