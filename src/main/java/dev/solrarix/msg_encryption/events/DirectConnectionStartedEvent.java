/*
 * Fabric event fired when a direct connection starts; listeners registered on EVENT are each
 * invoked with the new connection, in the order they registered.
 */
package dev.solrarix.msg_encryption.events;

import dev.solrarix.msg_encryption.api.DirectConnection;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public interface DirectConnectionStartedEvent {

    Event<DirectConnectionStartedEvent> EVENT = EventFactory.createArrayBacked(DirectConnectionStartedEvent.class,
            (listeners) -> (connection) -> {
                for (DirectConnectionStartedEvent listener : listeners) {
                    // Listeners run one after another on the caller's thread, so a slow listener
                    // delays the rest.
                    listener.execute(connection);
                }
            });

    void execute(DirectConnection connection);

}
