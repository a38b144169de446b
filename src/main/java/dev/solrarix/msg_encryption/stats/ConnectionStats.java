/*
 * Record pairing received and sent size maps, each keyed by a string.
 */
package dev.solrarix.msg_encryption.stats;

import java.util.HashMap;

public record ConnectionStats(HashMap<String, Integer> recvSizes, HashMap<String, Integer> sentSizes) {}
