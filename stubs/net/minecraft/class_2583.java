// Stand-in for Minecraft's class_2583 (Style): immutable color, italic, underline, click and hover event.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);
    private final class_124 color;
    private final Boolean italic, underline;
    private final class_2558 click;
    private final class_2568 hover;

    private class_2583(class_124 color, Boolean italic, Boolean underline, class_2558 click, class_2568 hover) {
        this.color = color;
        this.italic = italic;
        this.underline = underline;
        this.click = click;
        this.hover = hover;
    }

    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, italic, underline, click, hover);
    }

    public class_2583 method_30938(Boolean underline) {
        return new class_2583(color, italic, underline, click, hover);
    }

    public class_2583 method_10958(class_2558 click) {
        return new class_2583(color, italic, underline, click, hover);
    }

    public class_2583 method_10949(class_2568 hover) {
        return new class_2583(color, italic, underline, click, hover);
    }

    // withFormatting: ITALIC is the only modifier the mod uses, the rest are colors
    public class_2583 method_27706(class_124 formatting) {
        return formatting == class_124.field_1056 ? new class_2583(color, true, underline, click, hover) : method_10977(formatting);
    }

    public class_2558 method_10970() {
        return click;
    }
}
