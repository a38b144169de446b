// Stand-in for Minecraft's class_7157 (CommandRegistryAccess): only its type is used.
package net.minecraft;

public interface class_7157 {
}
