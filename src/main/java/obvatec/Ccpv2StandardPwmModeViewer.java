/*
 * Swing settings panel for a standard PWM mode: the user picks a timer and types a duty cycle, and
 * the panel shows CCPR value, PWM period, frequency and resolution as read-only labels. User edits
 * leave the panel as viewer events: "dutychanged" from the duty field's input verifier and "CTSEL"
 * from the timer combo's item listener. Values flow back in through
 * displayCurrentInitializerSettings and the public setters. That method raises the inherited
 * stopFire flag while it updates widgets whose listeners would otherwise emit those same events.
 */
package obvatec;

import com.microchip.mplab.modules.pcg.core.ModeContainer;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class Ccpv2StandardPwmModeViewer extends ModeContainer {

    /**
     * Inclusive duty-cycle bounds in percent; the input verifier clamps typed values into this
     * range.
     */
    public static final int MIN_DUTY_VALUE = 1, MAX_DUTY_VALUE = 100;
    public static final int MIN_PR_VALUE = 0, MAX_PR_VALUE = 0xFF;
    /**
     * Contains no timer name, so setUseTimer leaves this text unchanged.
     */
    private final String TIMER_MESSAGE_SELECTION = "Please refer to the selected timer to adjust the PWM frequency";
    /**
     * Contains "Timer2", which setUseTimer rewrites, e.g. to "Timer6 tab" when Timer6 is shown.
     */
    private final String TIMER_MESSAGE_NO_SELECTION = "Please refer to the Timer2 tab to adjust the PWM frequency";
    private JLabel ccprValue;
    private JTextField dutyCycleField;
    private JLabel percentLabel;
    private JLabel timerLabel;
    private JLabel dutyCycleLabel;
    private JLabel pwmFrequency;
    private JLabel pwmPeriod;
    private JLabel pwmResolution;
    private JPanel settings;
    /**
     * Holds timer names as plain strings; the selected one is what getSelectedTimer returns and
     * what the CTSEL event carries.
     */
    private JComboBox timerBox;
    private JLabel timerMessage;

    /**
     * With hasTimerSel every name in usesTimers is offered; otherwise only the first is added and
     * the combo is locked, so usesTimers must then hold at least one entry or get(0) throws.
     */
    public Ccpv2StandardPwmModeViewer(List<Initializer> initializers, String instance, boolean hasTimerSel, ArrayList<String> usesTimers) {
        // Creates every component field; the code below dereferences them, so running it later
        // would throw NullPointerException.
        initComponents();
        super.relayout();
        super.setInitializers(initializers);
        super.relayout();

        Color color = (Color) UIManager.getDefaults().get("PCG.backgroundColor");
        setBackground(color);
        settings.setBackground(color);

        // The verifier both checks and corrects: it clamps the parsed value to 1..100, writes the
        // clamped text back and fires "dutychanged". Swing calls it when focus leaves the field,
        // and the Enter handler calls it too. Example: "150" becomes "100" and fires 100; "-3"
        // becomes "1" and fires 1.
        dutyCycleField.setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent jc) {
                JTextField tf = (JTextField) jc;
                int value;
                try {
                    value = Integer.parseInt(tf.getText());
                    if (value < MIN_DUTY_VALUE) {
                        value = MIN_DUTY_VALUE;
                        setDutyCycle(Integer.toString(MIN_DUTY_VALUE));
                    } else if (value > MAX_DUTY_VALUE) {
                        value = MAX_DUTY_VALUE;
                        setDutyCycle(Integer.toString(MAX_DUTY_VALUE));
                    }

                } catch (NumberFormatException e) {
                    value = MIN_DUTY_VALUE;
                    setDutyCycle(Integer.toString(MIN_DUTY_VALUE));
                    // Non-numeric text such as "abc" is reset to "1" but fires no event, so the
                    // model keeps its previous duty; returning false also keeps focus in the
                    // field.
                    return false;
                }
                // Fires on every successful check, even when the value is unchanged, so Enter
                // followed by a focus change sends the same value twice.
                fireViewerEvent("setting", "dutychanged", value);
                return true;
            }

        });
        if (hasTimerSel) {
            for (int i = 0; i < usesTimers.size(); i++) {
                timerBox.addItem(usesTimers.get(i));
            }
            timerMessage.setText(TIMER_MESSAGE_SELECTION);
        } else {
            timerBox.addItem(usesTimers.get(0));
            // A single fixed timer is shown but cannot be changed.
            timerBox.setEnabled(false);
            timerLabel.setEnabled(false);
            timerMessage.setText(TIMER_MESSAGE_NO_SELECTION);
        }
    }

    /**
     * Pushes stored initializer values into the widgets. The timer argument is matched by
     * lowercase substring in the order timer2, timer4, timer6, timer8, timer10; a string matching
     * none leaves the combo and messages as they are. ccpr, period and resolution are shown
     * verbatim.
     */
    public void displayCurrentInitializerSettings(int selectedInitializer, String timer, String duty, String freq, String ccpr, String ccprhigh, String ccprlow, String period, String resolution) {
        // setSelectedItem below can trigger the combo's item listener and so a CTSEL event; the
        // flag is held for the whole update and cleared at the end.
        stopFire = true;
        super.setSelectedInitializer(selectedInitializer);
        // Read before the selection changes so setUseTimer can swap the previous name for the new
        // one in the message text.
        String oldTimer = timerBox.getSelectedItem().toString();
        if (timer.contains("timer2")) {
            timerBox.setSelectedItem("Timer2");
            setUseTimer(oldTimer, "Timer2");
        } else if (timer.contains("timer4")) {
            timerBox.setSelectedItem("Timer4");
            setUseTimer(oldTimer, "Timer4");
        } else if (timer.contains("timer6")) {
            timerBox.setSelectedItem("Timer6");
            setUseTimer(oldTimer, "Timer6");
        } else if (timer.contains("timer8")) {
            timerBox.setSelectedItem("Timer8");
            setUseTimer(oldTimer, "Timer8");
        } else if (timer.contains("timer10")) {
            timerBox.setSelectedItem("Timer10");
            setUseTimer(oldTimer, "Timer10");
        }
        setDutyCycle(duty);
        // Shown verbatim, unlike setPWMFreq, which scales and rounds a numeric value.
        pwmFrequency.setText("PWM Frequency: " + freq);
        setCCPRValue(ccpr);
        setPwmPeriod(period);
        setResolution(resolution);
        stopFire = false;
    }

    public String getSelectedTimer() {
        return timerBox.getSelectedItem().toString();
    }

    /**
     * replaceAll treats oldTimer as a regular expression; plain names like "Timer4" contain no
     * special characters. When old and new are equal the text is unchanged.
     */
    public void setUseTimer(String oldTimer, String newTimer) {
        timerMessage.setText(timerMessage.getText().replaceAll(oldTimer, newTimer));
        timerLabel.setText(timerLabel.getText().replaceAll(oldTimer, newTimer));
    }

    public void setDutyCycle(String duty) {
        dutyCycleField.setText(duty);
    }

    public String getDutyCycle() {
        return dutyCycleField.getText();
    }

    public void setCCPRValue(String ccpr) {
        ccprValue.setText("CCPR Value: " + ccpr);
    }

    /**
     * Scales Hz to the largest unit whose threshold is strictly exceeded, rounds, shows the result
     * and returns the same string. Exactly 1,000,000 is not above 1.0E6, so it is shown as "1000.0
     * kHz", not "1.0 MHz".
     */
    public String setPWMFreq(double freq) {
        stopFire = true;
        String hz;
        if (freq > 1.0E6) {
            freq = freq / 1.0E6;
            hz = " MHz";
        } else if (freq > 1000.00) {
            freq = freq / 1000.00;
            hz = " kHz";
        } else {
            hz = " Hz";
        }
        stopFire = false;
        // Example: 12345.6789 Hz becomes 12.3456789 kHz, rounds to 12.3457 and displays "12.3457
        // kHz"; Double.toString always keeps one decimal, so 2 MHz shows "2.0 MHz".
        freq = roundFourDecimals(freq);
        hz = Double.toString(freq) + hz;
        pwmFrequency.setText("PWM Frequency: " + hz);
        return hz;
    }

    public void setResolution(String res) {
        pwmResolution.setText("PWM Resolution: " + res + " bits");
    }

    /**
     * DecimalFormat rounds half-even to at most four decimals. The separator is forced to '.'
     * because Double.valueOf only parses a dot, and a comma-decimal default locale would otherwise
     * make it throw NumberFormatException.
     */
    private double roundFourDecimals(double d) {
        DecimalFormat df = new DecimalFormat("#.####");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        return Double.valueOf(df.format(d));
    }

    /**
     * Selects Timer2 whether enabling or disabling; if that changes the selection, the item
     * listener fires CTSEL. If Timer2 is not among the items, the selection stays put.
     */
    public void enableTimerSelection(boolean enable) {
        timerLabel.setEnabled(enable);
        timerBox.setSelectedItem("Timer2");
        timerBox.setEnabled(enable);
    }

    @Override
    public void cleanUp() {
        // Lets the base class release its state before this panel's child components are removed.
        super.cleanUp();
        this.removeAll();
    }

    private void initComponents() {

        settings = new JPanel();
        timerLabel = new JLabel();
        timerBox = new JComboBox<>();
        dutyCycleLabel = new JLabel();
        dutyCycleField = new JTextField();
        percentLabel = new JLabel();
        timerMessage = new JLabel();
        pwmPeriod = new JLabel();
        pwmResolution = new JLabel();
        ccprValue = new JLabel();
        pwmFrequency = new JLabel();

        // One-pixel black line on the left, bottom and right only, with no top edge.
        settings.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(0, 0, 0)));
        settings.setMaximumSize(new Dimension(370, 376));

        timerLabel.setHorizontalAlignment(SwingConstants.LEFT);
        timerLabel.setText("Select a timer:");

        timerBox.setFont(new Font("Tahoma", Font.PLAIN, 11)); // NOI18N
        timerBox.setMaximumRowCount(5);
        timerBox.setToolTipText("Please select a timer");
        timerBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                timerBoxItemStateChanged(evt);
            }
        });

        dutyCycleLabel.setText("Duty Cycle:");

        dutyCycleField.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder duty shown until displayCurrentInitializerSettings or setDutyCycle supplies
        // a stored value.
        dutyCycleField.setText("50");
        dutyCycleField.setToolTipText("Input the duty cycle");
        // Enter runs the same verifier that focus loss does, so a typed value is applied without
        // leaving the field.
        dutyCycleField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                dutyCycleFieldActionPerformed(evt);
            }
        });

        percentLabel.setText("%");

        timerMessage.setHorizontalAlignment(SwingConstants.LEFT);
        timerMessage.setHorizontalTextPosition(SwingConstants.LEFT);

        pwmPeriod.setHorizontalAlignment(SwingConstants.LEFT);
        pwmPeriod.setText("PWM Period:");
        pwmPeriod.setHorizontalTextPosition(SwingConstants.LEFT);

        pwmResolution.setHorizontalAlignment(SwingConstants.LEFT);
        pwmResolution.setText("PWM Resolution:");
        pwmResolution.setHorizontalTextPosition(SwingConstants.LEFT);

        ccprValue.setHorizontalAlignment(SwingConstants.LEFT);
        ccprValue.setText("CCPR Value:");
        ccprValue.setHorizontalTextPosition(SwingConstants.LEFT);

        pwmFrequency.setHorizontalAlignment(SwingConstants.LEFT);
        pwmFrequency.setText("PWM Frequency:");
        pwmFrequency.setToolTipText("PWM Frequency determined by assigned Timer");
        pwmFrequency.setHorizontalTextPosition(SwingConstants.LEFT);

        // Two columns under a full-width timer message: timer selection, duty cycle and CCPR value
        // on the left; period, frequency and resolution on the right, paired row by row in the
        // vertical group.
        GroupLayout settingsLayout = new GroupLayout(settings);
        settings.setLayout(settingsLayout);
        settingsLayout.setHorizontalGroup(settingsLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(settingsLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(settingsLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(timerMessage, GroupLayout.PREFERRED_SIZE, 405, GroupLayout.PREFERRED_SIZE)
                                .addGroup(settingsLayout.createSequentialGroup()
                                        .addGroup(settingsLayout.createParallelGroup(Alignment.LEADING)
                                                .addGroup(settingsLayout.createSequentialGroup()
                                                        .addComponent(timerLabel)
                                                        .addPreferredGap(ComponentPlacement.RELATED)
                                                        .addComponent(timerBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addGroup(settingsLayout.createSequentialGroup()
                                                        .addComponent(dutyCycleLabel)
                                                        .addGap(6, 6, 6)
                                                        .addComponent(dutyCycleField, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(ComponentPlacement.RELATED)
                                                        .addComponent(percentLabel))
                                                .addComponent(ccprValue, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE))
                                        .addGap(18, 18, 18)
                                        .addGroup(settingsLayout.createParallelGroup(Alignment.LEADING)
                                                .addComponent(pwmResolution, GroupLayout.PREFERRED_SIZE, 178, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(pwmFrequency, GroupLayout.PREFERRED_SIZE, 211, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(pwmPeriod, GroupLayout.PREFERRED_SIZE, 164, GroupLayout.PREFERRED_SIZE))))
                        .addContainerGap(60, Short.MAX_VALUE))
        );
        settingsLayout.setVerticalGroup(settingsLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(settingsLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(timerMessage, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                        .addGap(10, 10, 10)
                        .addGroup(settingsLayout.createParallelGroup(Alignment.CENTER)
                                .addComponent(pwmPeriod)
                                .addComponent(timerBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(timerLabel))
                        .addGap(10, 10, 10)
                        .addGroup(settingsLayout.createParallelGroup(Alignment.CENTER)
                                .addComponent(dutyCycleLabel)
                                .addComponent(dutyCycleField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(percentLabel, GroupLayout.PREFERRED_SIZE, 11, GroupLayout.PREFERRED_SIZE)
                                .addComponent(pwmFrequency))
                        .addGap(10, 10, 10)
                        .addGroup(settingsLayout.createParallelGroup(Alignment.CENTER)
                                .addComponent(pwmResolution, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(ccprValue, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(10, 10, 10))
        );

        // The settings panel is placed into the container returned by getIt(), stretched
        // horizontally and kept at its preferred height with a 10-pixel gap below.
        GroupLayout layout = new GroupLayout(getIt());
        getIt().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
                .addComponent(settings, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, 0)
                        .addComponent(settings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(10, 10, 10))
        );
    }

    private void dutyCycleFieldActionPerformed(ActionEvent evt) {
        // The verifier's boolean result is ignored here, so invalid text is still reset to "1" but
        // focus is not held.
        dutyCycleField.getInputVerifier().verify(dutyCycleField);
    }

    private void timerBoxItemStateChanged(ItemEvent evt) {
        // A combo change emits a DESELECTED event for the old item and a SELECTED event for the
        // new one; filtering on SELECTED sends one CTSEL per change, carrying the selected item
        // object.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            fireViewerEvent("setting", "CTSEL", timerBox.getSelectedItem());
        }
    }

    public void setPwmPeriod(String period) {
        pwmPeriod.setText("PWM Period: " + period);
    }
}
