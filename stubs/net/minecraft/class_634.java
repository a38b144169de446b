// Stand-in for Minecraft's class_634 (ClientPlayNetworkHandler): the tab list; commands go to Fabric's client commands first, else to the (absent) game server.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.main.Main;

public class class_634 {
    private final Collection<class_640> field_3693;

    public class_634(Collection<class_640> playerList) {
        field_3693 = playerList;
    }

    public Collection<class_640> method_2880() {
        return field_3693;
    }

    public void method_45730(String command) {
        if(Main.commands.getRoot().getChild(command.split(" ", 2)[0]) == null) {
            Main.print("[server] /" + command);
            return;
        }
        var source = new FabricClientCommandSource();
        try {
            Main.commands.execute(command, source);
        }catch(CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
        }
    }

    /**
     * Prints the message, where Minecraft would sign it and send a chat packet to the server.
     */
    public void method_45729(String message) {
        Main.print("[server] " + message);
    }
}
