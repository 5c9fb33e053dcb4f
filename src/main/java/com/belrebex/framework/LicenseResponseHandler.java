/*
 * Passes a licence server response to the policy and reports the policy's verdict to the callback.
 * handleResponse lets the policy process the code and data first, then calls allow or dontAllow
 * with the same response code. denyAccess reports a fixed code instead.
 */
package com.belrebex.framework;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.NullDeviceLimiter;
import com.google.android.vending.licensing.ResponseData;

public final class LicenseResponseHandler {
  public final LicenseCheckerCallback callback;
  public final NullDeviceLimiter limiter;
  public final ServerPolicy checker;
  public final int nonce;
  public final String packageName;
  public final String versionCode;

  public LicenseResponseHandler(ServerPolicy sch, NullDeviceLimiter nextNull, LicenseCheckerCallback otherCallback, int defer, String ppackageName, String pversionCode) {
    this.checker = sch;
    this.limiter = nextNull;
    this.callback = otherCallback;
    this.nonce = defer;
    this.packageName = ppackageName;
    this.versionCode = pversionCode;
  }

  public final void denyAccess() {
    this.callback.dontAllow(8119);
  }

  public final void handleResponse(int responseCode, ResponseData rawData) {
    // Processing comes first, so allowAccess is asked only after this response has been applied to
    // the policy.
    this.checker.processServerResponse(responseCode, rawData);

    if (this.checker.allowAccess()) {
      callback.allow(responseCode);
    } else {
      callback.dontAllow(responseCode);
    }
  }
}
