/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.elements.SaveConfigurationData;
import com.microchip.mplab.modules.pcg.core.events.ModuleEventListener;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;
import com.microchip.mplab.modules.pcg.core.models.ModuleConfigurationModel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Base of a module's mode. The host creates the mode on its module, calls the abstract members and
 * reads the alerts the mode keeps open.
 */
public abstract class ModuleMode {

    protected Module moduleBase;
    private final String modeName;
    private final Map<Integer, String> alerts = new TreeMap<>();
    private final Set<String> usedModules = new HashSet<>();

    public ModuleMode(Module moduleBase, String modeName) {
        this.moduleBase = moduleBase;
        this.modeName = modeName;
    }

    public ModuleData getModuleData() {
        return moduleBase.getModuleData();
    }

    public String getModuleName() {
        return moduleBase.getModuleName();
    }

    public String getModeName() {
        return modeName;
    }

    public void reportAlert(int id, String message) {
        alerts.put(id, message);
    }

    public void removeAlert(int id) {
        alerts.remove(id);
    }

    /** Host side: the alerts this mode has open, by id. */
    public Map<Integer, String> getAlerts() {
        return alerts;
    }

    /** The listener gets the named module's events until the module is released. */
    public void requestModule(String name, String mode, ModuleEventListener listener) {
        PCGManager.getManager().getModule(name).addListener(listener);
        usedModules.add(name);
    }

    public void releaseModule(String name, ModuleEventListener listener) {
        PCGManager.getManager().getModule(name).removeListener(listener);
        usedModules.remove(name);
    }

    public boolean usesModule(String name) {
        return usedModules.contains(name);
    }

    public Object getConfiguredProperty(String module, String property) {
        return PCGManager.getManager().getModule(module).getProperty(property);
    }

    public void addToGenerateList() {
        PCGManager.getManager().getGenerateList().add(this);
    }

    public void removeFromGenerateList() {
        PCGManager.getManager().getGenerateList().remove(this);
    }

    /** The stand-in shows one mode only, which is always in front. */
    public void needsFocus() {
    }

    /** The stand-in keeps no interrupts. */
    public void removeAllInterrupts() {
    }

    public abstract String pinAllocated(Pin pin);

    public abstract void pinDeallocated(Pin pin);

    public abstract ModeContainer getViewer();

    public abstract void enableMode();

    public abstract void additionalActions();

    public abstract void cleanUp();

    public abstract SaveConfigurationData getSaveConfiguration();

    public abstract String reloadConfiguration(ReloadModuleData data);

    public abstract String getConfigurationDescription();

    public abstract ModuleConfigurationModel getDataModel();

    public abstract String getGeneratedAPIName();

    public abstract String getCTemplate();

    public abstract String getHTemplate();

    public abstract void codeGenerationSuccessful();

    public abstract void codeGenerationFailed();

    public abstract void pcgSettingChanged(PCGEvent evt);
}
