package dev.solrarix.msg_encryption.api;

/**
 * The packet format announced to the message service in CLIENT_INFO.
 */
public enum TransportFormat {
	JSON, BINARY_V1
}
