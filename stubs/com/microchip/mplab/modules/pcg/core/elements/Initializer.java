/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of register values that generated code writes at once, with the mode's additional
 * settings beside them.
 */
public class Initializer {

    private String name;
    private String comment = "";
    private final List<RegisterInterface> registers = new ArrayList<>();
    private final Map<String, String> additionalSettings = new LinkedHashMap<>();

    public Initializer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void add(RegisterInterface register) {
        registers.add(register);
    }

    /** Host side: the registers the generated code writes. */
    public List<RegisterInterface> getRegisters() {
        return registers;
    }

    private void setOptionOf(String key, boolean byName, String value) {
        for (RegisterInterface register : registers) {
            Setting setting = register.findSetting(key, byName);
            if (setting != null) {
                register.setOption(setting, value);
            }
        }
    }

    public void setOptionByAlias(String alias, String value) {
        setOptionOf(alias, false, value);
    }

    /** Sets the option of the setting with that name. */
    public void setOption(String settingName, String value) {
        setOptionOf(settingName, true, value);
    }

    public String getOptionByAlias(String alias) {
        for (RegisterInterface register : registers) {
            Setting setting = register.findSetting(alias, false);
            if (setting != null) {
                return register.getOption(setting);
            }
        }
        return null;
    }

    public void setAdditionalSetting(String key, String value) {
        additionalSettings.put(key, value);
    }

    public String getAdditionalSettingOption(String key) {
        return additionalSettings.get(key);
    }

    public void removeAdditionalSettingOption(String key) {
        additionalSettings.remove(key);
    }

    Map<String, String> getAdditionalSettings() {
        return additionalSettings;
    }

    /** The base name, or the base followed by the first number that no initializer has yet. */
    public static String getInitializerUniqueName(String base, List<Initializer> initializers) {
        String name = base;
        for (int i = 1; isNameUsed(name, initializers); i++) {
            name = base + i;
        }
        return name;
    }

    private static boolean isNameUsed(String name, List<Initializer> initializers) {
        for (Initializer initializer : initializers) {
            if (initializer.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
