/*
 * Outcome stored in a folder's state; DriveSession.toResultCode maps Drive failures to these
 * values.
 */
package app.drive;

public enum ResultCode
{
	Success,
	GenericError,
	ServerError,
	AuthPermissions,
	RateLimited,
	Missing;
}
