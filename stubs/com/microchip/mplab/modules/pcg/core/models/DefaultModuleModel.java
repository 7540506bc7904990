/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core.models;

import com.microchip.mplab.modules.pcg.core.elements.Initializer;

import java.util.ArrayList;
import java.util.List;

/** A mode's initializers, one of them selected, and the module's instance number. */
public class DefaultModuleModel implements ModuleConfigurationModel {

    private String instanceNumber;
    private final List<Initializer> initializers = new ArrayList<>();
    private int selected = -1;

    /** The stand-in shows no model names. */
    public DefaultModuleModel(String name, String instanceNumber) {
        this(instanceNumber);
    }

    public DefaultModuleModel(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    @Override
    public String getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    /** The live list: the viewer shows the same one. */
    @Override
    public List<Initializer> getInitializers() {
        return initializers;
    }

    public void addInitializer(Initializer initializer) {
        initializers.add(initializer);
    }

    public void setSelectedInitializer(int index) {
        selected = index;
    }

    public int getSelectedInitializerIndex() {
        return selected;
    }

    public Initializer getSelectedInitializer() {
        return selected >= 0 && selected < initializers.size() ? initializers.get(selected) : null;
    }

    /** Removes the selected initializer; the one before it, or the first, becomes selected. */
    public void removeSelectedInitializer() {
        initializers.remove(selected);
        selected = Math.max(selected - 1, 0);
    }

    public void setSelectedInitializerName(String name) {
        getSelectedInitializer().setName(name);
    }

    public void setSelectedInitializerComment(String comment) {
        getSelectedInitializer().setComment(comment);
    }

    public void updateSelectedInitializerByAlias(String alias, String value) {
        getSelectedInitializer().setOptionByAlias(alias, value);
    }

    public boolean anyInitializerExceptSelectedUsesAdditionalSetting(String key, String value) {
        for (int i = 0; i < initializers.size(); i++) {
            if (i != selected && value.equals(initializers.get(i).getAdditionalSettingOption(key))) {
                return true;
            }
        }
        return false;
    }

    public void cleanUp() {
        initializers.clear();
        selected = -1;
    }
}
