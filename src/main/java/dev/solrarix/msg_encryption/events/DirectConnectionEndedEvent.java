/*
 * Fabric event fired when a direct connection ends; the array-backed invoker hands that connection
 * to each registered listener in registration order.
 */
package dev.solrarix.msg_encryption.events;

import dev.solrarix.msg_encryption.api.DirectConnection;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public interface DirectConnectionEndedEvent {

    Event<DirectConnectionEndedEvent> EVENT = EventFactory.createArrayBacked(DirectConnectionEndedEvent.class,
            (listeners) -> (connection) -> {
                // An exception thrown by a listener leaves the loop, so later listeners do not see
                // the event.
                for (DirectConnectionEndedEvent listener : listeners) {
                    listener.execute(connection);
                }
            });

    void execute(DirectConnection connection);

}
