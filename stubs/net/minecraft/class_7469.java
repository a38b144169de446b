// Stand-in for Minecraft's class_7469 (MessageSignatureData): only its type is used.
package net.minecraft;

public class class_7469 {
}
