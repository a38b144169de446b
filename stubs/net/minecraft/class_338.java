// Stand-in for Minecraft's class_338 (ChatHud): each message becomes a "[chat]" line with its indicator and links.
package net.minecraft;

import net.minecraft.client.main.Main;

public class class_338 {
    /**
     * Prints each message instead of storing and drawing it as the game's ChatHud does.
     */
    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
        StringBuilder line = new StringBuilder("[chat] ").append(message.getString());
        if(indicator != null && indicator.comp_901() != null) line.append(" [indicator: ").append(indicator.comp_901().getString()).append(']');
        appendLinks(message, line);
        Main.print(line.toString());
    }

    private static void appendLinks(class_2561 text, StringBuilder line) {
        if(text.method_10866().method_10970() instanceof class_2558.class_10608 url) line.append(" [link: ").append(url.comp_3505()).append(']');
        if(text instanceof class_5250 t) for(Object arg : t.method_11023()) if(arg instanceof class_2561 a) appendLinks(a, line);
        for(class_2561 sibling : text.method_10855()) appendLinks(sibling, line);
    }
}
