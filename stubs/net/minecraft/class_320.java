// Stand-in for Minecraft's class_320 (Session): the player's name.
package net.minecraft;

public class class_320 {
    private final String field_1982;

    public class_320(String username) {
        field_1982 = username;
    }

    public String method_1676() {
        return field_1982;
    }
}
