/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.LinkedHashMap;
import java.util.Map;

/** One initializer's copy of a register: the option chosen for each of its settings. */
public class RegisterInterface {

    private final Register register;
    private final Map<Setting, String> chosen = new LinkedHashMap<>();

    RegisterInterface(Register register) {
        this.register = register;
    }

    public String getName() {
        return register.getName();
    }

    public String getAlias() {
        return register.getAlias();
    }

    Setting findSetting(String key, boolean byName) {
        return register.findSetting(key, byName);
    }

    void setOption(Setting setting, String option) {
        chosen.put(setting, option);
    }

    String getOption(Setting setting) {
        return chosen.get(setting);
    }

    Map<Setting, String> getChosenOptions() {
        return chosen;
    }

    /** The OR of the settings' values: an option's name gives its value, a number stands as it is. */
    public int getValue() {
        int value = 0;
        for (Map.Entry<Setting, String> entry : chosen.entrySet()) {
            Option option = entry.getKey().getOption(entry.getValue());
            value |= option != null ? option.getValue() : Integer.parseInt(entry.getValue());
        }
        return value;
    }
}
