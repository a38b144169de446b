// Stand-in for Minecraft's class_3414 (SoundEvent): a sound, known by its id.
package net.minecraft;

public record class_3414(String comp_3319) {
}
