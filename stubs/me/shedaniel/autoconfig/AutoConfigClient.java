// Stand-in for Cloth Config's AutoConfigClient: a plain config screen listing each option with its value.
package me.shedaniel.autoconfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Supplier;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class AutoConfigClient {
    public static Supplier<class_437> getConfigScreen(Class<? extends ConfigData> configClass, class_437 parent) {
        String prefix = "text.autoconfig." + configClass.getAnnotation(Config.class).name();
        // The screen only prints each public, non-static, non-excluded field's value as text and
        // offers no editing, whereas Cloth Config builds an editable options screen.
        return () -> new class_437(class_2561.method_43471(prefix + ".title")) {
            @Override
            public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
                super.method_25394(context, mouseX, mouseY, delta);
                Object config = AutoConfig.getConfigHolder(configClass).getConfig();
                int y = 20;
                for(Field f : configClass.getFields()) {
                    if(Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(ConfigEntry.Gui.Excluded.class)) continue;
                    try {
                        context.method_27535(null, class_2561.method_43471(prefix + ".option." + f.getName()).method_10852(class_2561.method_43470(": " + f.get(config))), 10, y += 12, -1);
                    }catch(IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
    }
}
