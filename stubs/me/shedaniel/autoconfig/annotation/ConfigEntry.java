// Stand-in for Cloth Config's @ConfigEntry with the Gui annotations the mod uses.
package me.shedaniel.autoconfig.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public @interface ConfigEntry {
    @interface Gui {
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface EnumHandler {
            EnumDisplayOption option() default EnumDisplayOption.DROPDOWN;

            enum EnumDisplayOption {
                DROPDOWN, BUTTON
            }
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface RequiresRestart {
        }

        // left out of the config screen
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Excluded {
        }
    }
}
