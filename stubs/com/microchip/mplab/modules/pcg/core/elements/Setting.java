/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** A bit field of a register, with its named options. */
public class Setting {

    private final String name;
    private final String alias;
    private final List<Option> options;

    public Setting(String name, String alias, Option... options) {
        this.name = name;
        this.alias = alias;
        this.options = Arrays.asList(options);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Iterator<Option> getOptionsIterator() {
        return options.iterator();
    }

    public boolean containsOption(String name) {
        return getOption(name) != null;
    }

    public Option getOption(String name) {
        for (Option option : options) {
            if (option.getName().equals(name)) {
                return option;
            }
        }
        return null;
    }
}
