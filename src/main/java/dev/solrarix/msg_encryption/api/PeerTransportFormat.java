package dev.solrarix.msg_encryption.api;

/**
 * The payload format between two peers of a direct connection.
 */
public enum PeerTransportFormat {
	JSON, SNBT
}
