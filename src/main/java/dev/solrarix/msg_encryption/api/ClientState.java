/*
 * The two states a client reports through sendClientState: PLAYING after joining and IN_MENU after
 * disconnecting.
 */
package dev.solrarix.msg_encryption.api;

public enum ClientState {
	PLAYING, IN_MENU
}
