/*
 * Creation stages stored against a (name, parent id) key in DriveSession.pending.
 */
package app.drive;

public enum CreationState
{
	WillBeCreatedOrLocated,
	IsBeingCreatedOrLocated,
	CouldNotBeCreatedOrLocated,
	IsInDrive;
}
