// Stand-in for Minecraft's class_408 (ChatScreen): sends a typed chat line; mixin redirects are applied by the client stand-in.
package net.minecraft;

import net.minecraft.client.main.Main;

public class class_408 {
    public class_408(String originalChatText) {
    }

    public void method_44056(String chatText, boolean addToHistory) {
        class_634 handler = class_310.method_1551().method_1562();
        if(!chatText.startsWith("/")) {
            handler.method_45729(chatText);
        }else if(Main.chatRedirect != null) {
            Main.chatRedirect.accept(handler, chatText.substring(1));
        }else {
            handler.method_45730(chatText.substring(1));
        }
    }
}
