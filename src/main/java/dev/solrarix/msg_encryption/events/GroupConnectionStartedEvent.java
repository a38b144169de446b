/*
 * Fabric event for the start of a group connection; each listener registered on EVENT receives the
 * new connection, one after another in registration order.
 */
package dev.solrarix.msg_encryption.events;

import dev.solrarix.msg_encryption.api.GroupConnection;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public interface GroupConnectionStartedEvent {

    Event<GroupConnectionStartedEvent> EVENT = EventFactory.createArrayBacked(GroupConnectionStartedEvent.class,
            (listeners) -> (connection) -> {
                for (GroupConnectionStartedEvent listener : listeners) {
                    // Listeners run in sequence on the firing thread, so each must return before
                    // the next begins.
                    listener.execute(connection);
                }
            });

    void execute(GroupConnection connection);

}
