/*
 * Carries one licensing answer from the binder thread to the checker's handler thread.
 * verifyLicense only stores the code, signed data and signature, then posts this runnable. run
 * cancels the timeout and, if the check is still in progress, verifies and judges the answer
 * before ending the check through checkAccess. The signature and content checks tie an answer to
 * its validator's nonce, package and version.
 */
package com.belrebex.framework;

import com.android.vending.licensing.ILicenseResultListener;
import com.google.android.vending.licensing.ResponseData;

import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Receives the licensing service's answer to one check and has it judged on the checker's handler
 * thread; the check times out (DelayedTaskRunner mode 2) after ten seconds without an answer.
 */
public final class LicenseResponseRunnable implements ILicenseResultListener, Runnable
{
    public final FeralLicenseChecker licenseChecker;
    public final LicenseResponseHandler responseHandler;
    public final DelayedTaskRunner timeout;
    public int responseCode;
    public String signedData;
    public String signature;

    public LicenseResponseRunnable(FeralLicenseChecker checker, LicenseResponseHandler validator)
    {
        this.licenseChecker = checker;
        this.responseHandler = validator;
        this.timeout = new DelayedTaskRunner(this, 2);
        // Posted when the listener is built, before the service is called, so the ten seconds also
        // cover the call itself.
        checker.handler.postDelayed(timeout, 10000L);
    }

    @Override
    public void verifyLicense(int code, String data, String sig)
    {
        // The fields are written before the post, so run on the handler thread reads this answer's
        // values.
        this.responseCode = code;
        this.signedData = data;
        this.signature = sig;
        licenseChecker.handler.post(this);
    }

    @Override
    public IBinder asBinder()
    {
        return null;
    }

    @Override
    public void run()
    {
        licenseChecker.handler.removeCallbacks(timeout);
        // An answer for a check that is no longer in progress is dropped, so this path judges and
        // ends a check at most once.
        if (licenseChecker.checksInProgress.contains(responseHandler))
        {
            verify();
            FeralLicenseChecker.checkAccess(licenseChecker, responseHandler);
        }
    }

    // Server codes: 0 licensed, 1 not licensed, 2 licensed (old key), 3 not market managed,
    // 4 server failure, 5 over quota, 0x101 contacting server, 0x102 invalid package, 0x103 uid.
    public void verify()
    {
        LicenseResponseHandler validator = responseHandler;
        ResponseData data = null;
        // Only codes 0, 1 and 2 are signed and verified; every other code skips verification and
        // leaves data null.
        if (responseCode == 0 || responseCode == 1 || responseCode == 2)
        {
            try
            {
                // The key is Base64 of an X.509 public key encoding; a malformed key throws and is
                // caught below as an invalid answer.
                byte[] key = Base64.getDecoder().decode(licenseChecker.publicKey);
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(publicKey);
                sig.update(signedData.getBytes(StandardCharsets.UTF_8));
                // The signature covers exactly the UTF-8 bytes of signedData, so it is checked
                // before anything is parsed from them.
                if (!sig.verify(Base64.getDecoder().decode(signature)))
                {
                    validator.denyAccess();
                    return;
                }
                data = ResponseData.parse(signedData);
            }
            catch (Exception e)
            {
                // An unreadable key, signature or answer makes the answer invalid
                validator.denyAccess();
                return;
            }
            // A validly signed answer must still match this check: the same code as reported, this
            // validator's nonce, package and version, and a non-empty user id; any mismatch is
            // refused.
            if (data.responseCode != responseCode || data.nonce != validator.nonce
                    || !validator.packageName.equals(data.packageName)
                    || !validator.versionCode.equals(data.versionCode) || data.userId.isEmpty())
            {
                validator.denyAccess();
                return;
            }
        }
        switch (responseCode)
        {
            case 0:
            case 2:
                // For licensed answers the policy response comes from the device limiter for that
                // user id, not from a fixed code.
                validator.handleResponse(validator.limiter.isDeviceAllowed(data.userId), data);
                break;
            case 1:
                validator.handleResponse(8119, data);
                break;
            case 4:
            case 5:
            case 0x101:
                // Temporary server states become a retry answer with null data, because these
                // codes carry no signed content.
                validator.handleResponse(2584, data);
                break;
            case 3:
                validator.callback.applicationError(3);
                break;
            case 0x102:
                validator.callback.applicationError(1);
                break;
            case 0x103:
                validator.callback.applicationError(2);
                break;
            default:
                // Any code not listed above is refused.
                validator.denyAccess();
                break;
        }
    }
}
