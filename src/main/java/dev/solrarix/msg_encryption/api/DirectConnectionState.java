/*
 * States of a direct connection, from ESTABLISHING through the key steps to ESTABLISHED, with DEAD
 * last.
 */
package dev.solrarix.msg_encryption.api;

public enum DirectConnectionState {
	ESTABLISHING,

	KEY_EXCHANGE,
	KEY_GENERATION,
	KEY_VALIDATION,
	KEY_VALIDATING,
	PRE_ESTABLISHED,

	ESTABLISHED,

	DEAD;
}
