// Stand-in for Minecraft's class_3417 (SoundEvents): the sound the mod plays.
package net.minecraft;

public class class_3417 {
    public static final class_3414 field_15224 = new class_3414("minecraft:entity.arrow.hit_player");
}
