/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core.elements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A mode's saved configuration as the host reads it back (see SaveConfigurationData). */
public class ReloadModuleData {

    private final List<ReloadedInitializer> initializers = new ArrayList<>();

    /** Host side: reads a file that SaveConfigurationData wrote. */
    public ReloadModuleData(Path file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ReloadedInitializer current = null;
        for (String line : lines) {
            String[] field = line.split("\t", 3);
            if (field[0].equals("initializer")) {
                current = new ReloadedInitializer(field[1]);
                initializers.add(current);
            } else if (field[0].equals("additional")) {
                current.additionalSettings.put(field[1], field[2]);
            } else if (field[0].equals("option")) {
                current.options.put(field[1], field[2]);
            }
        }
    }

    public Iterator<ReloadedInitializer> getInitializersIterator() {
        return initializers.iterator();
    }

    public static class ReloadedInitializer {

        private final String name;
        private final Map<String, String> additionalSettings = new LinkedHashMap<>();
        private final Map<String, String> options = new LinkedHashMap<>();

        ReloadedInitializer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Iterator<String> getAdditionalSettings() {
            return additionalSettings.keySet().iterator();
        }

        public String getAdditionalSetting(String key) {
            return additionalSettings.get(key);
        }

        public Iterator<String> getSettings() {
            return options.keySet().iterator();
        }

        public String getOption(String name) {
            return options.get(name);
        }
    }
}
