/*
 * Record bundling traffic figures under the value at: four int byte totals, plus ConnectionStats
 * maps keyed by each direct and group connection.
 */
package dev.solrarix.msg_encryption.stats;

import dev.solrarix.msg_encryption.api.DirectConnection;
import dev.solrarix.msg_encryption.api.GroupConnection;

import java.util.HashMap;

public record MessageHandlerStats(long at, int totalEncryptedSentBytes, int totalEncryptedRecvBytes, int totalDecryptedSentBytes, int totalDecryptedRecvBytes, HashMap<DirectConnection, ConnectionStats> connectionStats, HashMap<GroupConnection, ConnectionStats> groupStats) {
}
