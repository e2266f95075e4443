package ma.internals;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.border.BevelBorder;

import org.gregorie.environ.ReportError;

/***************************************************************
 * MAButton - a button expected to be usable in only some
 * system states.
 * It will normally be controlled by a listener -
 * MAButton needs only be concerned with its
 * button-like behaviour.
 ***************************************************************/

public class MAButton extends JButton
{
	private static final long serialVersionUID = -7192158299144441047L;
	private BevelBorder bevel = new BevelBorder(BevelBorder.RAISED);
	/**
	 * Mirrors the button's enabled state and is updated only through setEnabled.
	 */
	private boolean enabled;
	private String label;
	private ReportError re      = null;
	private int         debug   = 0;
	
    /** Constructor using button label
	 *******************************************/
	public MAButton(String buttonLabel, MAListener listener)
	{
	    super(buttonLabel);
	    addActionListener(listener);
	    setBorder(bevel);
	    label = buttonLabel;
	    // Nothing is traced here, because re stays null until debug() is called.
	    setEnabled(true);
	}
    
    /** Constructor using button dimensions
	 *******************************************/
	public MAButton(String buttonLabel, Dimension dim, MAListener listener)
	{
		this(buttonLabel, listener);
		setPreferredSize(dim);
	}
	
    /** Switch on debugging
	 ****************************************
	 * @param i debug level
	 * @param re2 error logger reference
	 */
	public void debug(int i, ReportError re2)
	{
		debug = i;
		re    = re2;
	}
    
    /** Set enablement state
	 ********************************************/
	public void setEnabled(boolean state)
	{
		super.setEnabled(state);
	    enabled = state;
	    // The non-short-circuit & evaluates both sides. That is harmless here, since neither side
	    // has side effects.
	    if (( re != null) & (debug > 0))
	    {
	    	re.trace(label + " button is now " + (enabled?"enabled":"disabled"));
	    }
	}
    
}
