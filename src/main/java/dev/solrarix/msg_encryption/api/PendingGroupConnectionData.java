package dev.solrarix.msg_encryption.api;

import java.util.UUID;

/**
 * Group data that arrived while its group was still pending.
 */
public record PendingGroupConnectionData(UUID groupId, UUID source, byte[] data) {

}
