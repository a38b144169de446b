/*
 * Pairs a sender UUID with the inner data entry passed to GroupConnection executors.
 */
package dev.solrarix.msg_encryption.api;

import java.util.UUID;

import net.minecraft.class_2487;

public record ConnectionMessage(UUID source, class_2487 data) {

}
