// Stand-in for Minecraft's class_437 (Screen): a titled screen that draws its title.
package net.minecraft;

public class class_437 {
    protected final class_2561 field_22785;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27535(null, field_22785, 0, 0, -1);
    }
}
