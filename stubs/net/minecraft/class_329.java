// Stand-in for Minecraft's class_329 (InGameHud): holds the chat hud.
package net.minecraft;

public class class_329 {
    private final class_338 field_2021 = new class_338();

    public class_338 method_1743() {
        return field_2021;
    }
}
