// Stand-in for Minecraft's class_332 (DrawContext): drawn text goes to standard output as "[screen] <text>".
package net.minecraft;

public class class_332 {
    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        System.out.println("[screen] " + text.getString().replaceAll("§.", ""));
    }
}
