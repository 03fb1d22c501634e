/*
 * Enumerates two hook points and carries no behaviour of its own.
 */
package app.backup.sync;

public enum HookPoint
{
	FSFS_BASIC_AUTH_MANAGER,

	AFTER_TRANSACTION;

}
