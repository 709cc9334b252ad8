/*
 * Host activity contract for attaching and detaching the overlay view.
 */
package com.torrono.sdk.web;

import android.view.ViewGroup;

public interface INLDMXWebView {
    void RemoveView(ViewGroup view);
    void AddView(ViewGroup view, ViewGroup.LayoutParams params);
}
