/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Arrays;
import java.util.List;

/** A register of the device with its settings. */
public class Register {

    private final String name;
    private final String alias;
    private final List<Setting> settings;

    public Register(String name, String alias, Setting... settings) {
        this.name = name;
        this.alias = alias;
        this.settings = Arrays.asList(settings);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean containsSettingByAlias(String alias) {
        return getSettingByAlias(alias) != null;
    }

    public Setting getSettingByAlias(String alias) {
        return findSetting(alias, false);
    }

    /** The setting with that alias (byName false) or name, or null. */
    Setting findSetting(String key, boolean byName) {
        for (Setting setting : settings) {
            if (key.equals(byName ? setting.getName() : setting.getAlias())) {
                return setting;
            }
        }
        return null;
    }

    /** A fresh copy that holds one initializer's chosen values. */
    public RegisterInterface getRegisterInterface() {
        return new RegisterInterface(this);
    }
}
