/*
 * Pairs a player's name with its UUID.
 */
package dev.solrarix.msg_encryption.api;

import java.util.UUID;

public record Participant(String username, UUID uuid) {

}
