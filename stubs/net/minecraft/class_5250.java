// Stand-in for Minecraft's class_5250 (MutableText): literal or translated content, style and siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class class_5250 implements class_2561 {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private final String literal, key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.method_27706(formatting));
    }

    // The translation's arguments (TranslatableTextContent.getArgs); none for a literal.
    public Object[] method_11023() {
        return args == null ? new Object[0] : args;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if(key == null) {
            out.append(literal);
        }else {
            // "%s" takes the next argument, "%2$s" the second, "%%" is a percent sign
            Matcher m = ARG.matcher(class_2477.method_10517().method_4679(key, key));
            int next = 0;
            while(m.find()) {
                String value = "%";
                if(m.group(2).equals("s")) {
                    int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    // A missing argument becomes an empty string here, whereas Minecraft treats
                    // such a translation as malformed and shows its format string unfilled.
                    Object arg = i < args.length ? args[i] : "";
                    value = arg instanceof class_2561 t ? t.getString() : String.valueOf(arg);
                }
                m.appendReplacement(out, Matcher.quoteReplacement(value));
            }
            m.appendTail(out);
        }
        for(class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }
}
