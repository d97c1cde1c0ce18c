/*
 * Single-method callback that hands a URL string to its implementer.
 */
package com.ixsania.view;

public interface UrlCallback {
    void onUrlChanged(String url);
}
