package dev.solrarix.msg_encryption.api;

import java.util.UUID;

/**
 * A group key that arrived before its group was pending.
 */
public record PendingGroupKey(UUID groupId, Participant source, byte[] key) {

}
