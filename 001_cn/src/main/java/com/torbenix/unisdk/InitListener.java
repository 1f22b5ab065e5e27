/*
 * Callback that SDKProxyBase.onVendorInitSuccess fires when a vendor reports it is ready.
 */
package com.torbenix.unisdk;

public interface InitListener {
    /** The vendor is ready for its calls. */
    void onSuccess();
}
