// Stand-in for Minecraft's class_327 (TextRenderer): nothing is measured here; callers pass null.
package net.minecraft;

public class class_327 {
}
