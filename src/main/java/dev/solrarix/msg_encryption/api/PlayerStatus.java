package dev.solrarix.msg_encryption.api;

/**
 * A player's status at the message service, as answered to a status request.
 */
public enum PlayerStatus {
	UNAVAILABLE, OFF_GATEWAY, ON_GATEWAY_AWAY, ON_GATEWAY
}
