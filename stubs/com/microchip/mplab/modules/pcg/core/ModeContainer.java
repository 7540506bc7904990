/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.events.ViewerEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEventListener;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel of a mode's viewer: the host's initializer bar above the panel the mode lays out itself.
 */
public class ModeContainer extends JPanel {

    /** While true, fireViewerEvent sends nothing. */
    protected boolean stopFire;

    private final JPanel it = new JPanel();
    private final JComboBox<String> initializerList = new JComboBox<>();
    private final JButton removeButton = new JButton("Remove");
    private final JTextField nameField = new JTextField(12);
    private final JTextField commentField = new JTextField(16);
    private final List<ViewerEventListener> listeners = new ArrayList<>();
    private List<Initializer> initializers = new ArrayList<>();

    public ModeContainer() {
        super(new BorderLayout());
        JButton addButton = new JButton("Add");
        initializerList.setToolTipText("Initializers");
        nameField.setToolTipText("Initializer name");
        commentField.setToolTipText("Initializer comment");
        initializerList.addActionListener(e -> fireViewerEvent("action", "initializerChanged", initializerList.getSelectedIndex()));
        addButton.addActionListener(e -> fireViewerEvent("action", "addInitializer", null));
        removeButton.addActionListener(e -> fireViewerEvent("action", "removeInit", null));
        nameField.addActionListener(e -> {
            fireViewerEvent("action", "initializerNameChanged", nameField.getText());
            setSelectedInitializer(initializerList.getSelectedIndex());
        });
        commentField.addActionListener(e -> fireViewerEvent("action", "initializerComment", commentField.getText()));

        JPanel bar = new JPanel();
        bar.add(initializerList);
        bar.add(addButton);
        bar.add(removeButton);
        bar.add(nameField);
        bar.add(commentField);
        add(bar, BorderLayout.NORTH);
        add(it, BorderLayout.CENTER);
    }

    /** The panel the mode lays its own components into. */
    public JPanel getIt() {
        return it;
    }

    public void relayout() {
        revalidate();
        repaint();
    }

    public void setInitializers(List<Initializer> initializers) {
        this.initializers = initializers;
        setSelectedInitializer(0);
    }

    /** Shows the initializers' names, the selected one with its name and comment. */
    public void setSelectedInitializer(int index) {
        boolean fire = stopFire;
        stopFire = true;
        initializerList.removeAllItems();
        for (Initializer initializer : initializers) {
            initializerList.addItem(initializer.getName());
        }
        if (index >= 0 && index < initializers.size()) {
            initializerList.setSelectedIndex(index);
            nameField.setText(initializers.get(index).getName());
            commentField.setText(initializers.get(index).getComment());
        }
        removeButton.setEnabled(initializers.size() > 1);
        stopFire = fire;
    }

    public void fireViewerEvent(String type, String property, Object value) {
        if (stopFire) {
            return;
        }
        ViewerEvent event = new ViewerEvent(type, property, value);
        for (ViewerEventListener listener : new ArrayList<>(listeners)) {
            listener.viewerChanged(event);
        }
    }

    public void addViewerListener(ViewerEventListener listener) {
        listeners.add(listener);
    }

    public void removeViewerListener(ViewerEventListener listener) {
        listeners.remove(listener);
    }

    public void cleanUp() {
        listeners.clear();
    }
}
