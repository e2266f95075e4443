/*
 * Stand-in for se.datadosen.component.ControlPanel, a library no registry serves:
 * a JPanel laid out by RiverLayout, with an etched border, titled when a title is given.
 */
package se.datadosen.component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ControlPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public ControlPanel() {
        super(new RiverLayout());
        setBorder(BorderFactory.createEtchedBorder());
    }

    public ControlPanel(String title) {
        super(new RiverLayout());
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
