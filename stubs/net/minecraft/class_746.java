// Stand-in for Minecraft's class_746 (ClientPlayerEntity): the player, its network handler and the sounds it plays.
package net.minecraft;

import net.minecraft.client.main.Main;

public class class_746 {
    public final class_634 field_3944;

    public class_746(class_634 networkHandler) {
        field_3944 = networkHandler;
    }

    public void method_5783(class_3414 sound, float volume, float pitch) {
        Main.print("[sound] " + sound.comp_3319());
    }
}
