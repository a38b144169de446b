// Stand-in for Fabric API's ClientPlayConnectionEvents: joining and leaving a world.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Unlike Fabric API, which also has an INIT event, this stub offers only JOIN and DISCONNECT.
 */
public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class, listeners -> (handler, sender, client) -> {
        for(var listener : listeners) listener.onPlayReady(handler, sender, client);
    });
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class, listeners -> (handler, client) -> {
        for(var listener : listeners) listener.onPlayDisconnect(handler, client);
    });

    public interface Join {
        void onPlayReady(class_634 handler, PacketSender sender, class_310 client);
    }

    public interface Disconnect {
        void onPlayDisconnect(class_634 handler, class_310 client);
    }
}
