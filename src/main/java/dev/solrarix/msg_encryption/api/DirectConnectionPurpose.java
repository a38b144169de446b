/*
 * Lists the two purposes a direct connection can have: DIRECT and GROUP_DATA.
 */
package dev.solrarix.msg_encryption.api;

public enum DirectConnectionPurpose {
    DIRECT, GROUP_DATA
}
