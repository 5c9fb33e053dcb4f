/*
 * Holds the Drive client for one activity and maps Drive I/O failures to ResultCode values.
 * initDrive must succeed before any task runs, because tasks call session.drive directly. The
 * static pending map is shared by every session and also serves as the lock and monitor for folder
 * creation.
 */
package app.drive;

import com.belrebex.framework.FeralGameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.util.Collections;

public final class DriveSession extends DriveTaskRunner
{
	/**
	 * Shared JSON factory passed to every Drive client built here.
	 */
	public static final GsonFactory JSON_FACTORY;
	/**
	 * Static, so one map and one lock serve all sessions. FolderCreateCache synchronizes on it and
	 * calls notifyAll.
	 */
	public static final PendingMap pending;
	
	/**
	 * Stays null until initDrive finds a usable account. A null result is not treated as final, so
	 * the next call tries again.
	 */
	public Drive drive;
	/**
	 * When true, the client is built with a DriveRequestHook as its HTTP request initializer.
	 */
	public final boolean useInitializer;
	
	static
    {
        JSON_FACTORY = GsonFactory.getDefaultInstance();
        pending = new PendingMap();
    }
    
    public DriveSession(FeralGameActivity activity, boolean useInitializer) {
        super(activity);
        this.drive = null;
        this.useInitializer = useInitializer;
    }
    
    // Builds the Drive client once from the signed-in account, if it has the drive.file scope
    public final boolean initDrive()
    {
        if (this.drive == null) {
        	NetHttpTransport httpTransport = new NetHttpTransport();
        	// The one setting for a local Drive server stand-in; unset means Drive's own root URL.
        	String rootUrl = System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL);
        	GoogleSignInAccount googleSignAccount = GoogleSignIn.getLastSignedInAccount(this.activity);
        	Drive finalDrive = null;
        
        	// All conditions must hold: sync is enabled, an account is present with an Android
        	// account, and the sign-in has not expired. Otherwise drive stays null.
        	if (this.activity.isDriveSyncEnabled() && googleSignAccount != null && googleSignAccount.getAccount() != null && !googleSignAccount.isExpired()) {
        		// Only the drive.file scope is checked and requested.
        		if (GoogleSignIn.hasPermissions(googleSignAccount, new Scope[]{new Scope("https://www.googleapis.com/auth/drive.file")})) {
        			GoogleAccountCredential googleAccountCredential = GoogleAccountCredential.usingOAuth2(this.activity, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        			googleAccountCredential.setSelectedAccount(googleSignAccount.getAccount());
        
        			if (!this.useInitializer)
        				finalDrive = new Drive.Builder(httpTransport, JSON_FACTORY, googleAccountCredential).setRootUrl(rootUrl).setApplicationName(this.activity.getPackageName()).build();
        			else
        				finalDrive = new Drive.Builder(httpTransport, JSON_FACTORY, googleAccountCredential).setHttpRequestInitializer(new DriveRequestHook(googleAccountCredential, 6)).setRootUrl(rootUrl).setApplicationName(this.activity.getPackageName()).build();
        		}
        	}
        
        	// Once non-null, the client is reused on every later call.
        	this.drive = finalDrive;
        }
        
        // If sync is disabled later, this returns false even though the client is kept.
        return this.activity.isDriveSyncEnabled() && this.drive != null;
    }
    
    public static ResultCode toResultCode(final IOException ex) {
        // Only HTTP errors are classified by status. Example: 429 becomes RateLimited, while 400
        // falls through to GenericError without a stack trace.
        if ( ex instanceof HttpResponseException )
        {
            final HttpResponseException responseException = (HttpResponseException)ex;
            final int statusCode = responseException.getStatusCode();
            switch ( statusCode )
            {
                case 401:
                {
                    return ResultCode.AuthPermissions;
                }
                case 403:
                case 429:
                {
                    return ResultCode.RateLimited;
                }
                case 502:
                case 503:
                case 504:
                case 500:
                {
                    return ResultCode.ServerError;
                }
                case 404:
                {
                    return ResultCode.Missing;
                }
                default:
                {
                    break;
                }
            }
        }
        else
        {
            // Non-HTTP failures, including the null-reply IOException thrown by the folder tasks,
            // are printed and reported as GenericError.
            ex.printStackTrace();
        }
        return ResultCode.GenericError;
    }
}
