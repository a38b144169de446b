// Stand-in for Minecraft's class_6489 (GameVersion): the game version's name.
package net.minecraft;

public interface class_6489 {
    String comp_4025();
}
