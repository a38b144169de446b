// Stand-in for Fabric API's FabricClientCommandSource: client commands answer into the chat hud.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public class FabricClientCommandSource {
    public void sendFeedback(class_2561 message) {
        class_310.method_1551().field_1705.method_1743().method_44811(message, null, null);
    }

    public void sendError(class_2561 message) {
        sendFeedback(message);
    }
}
