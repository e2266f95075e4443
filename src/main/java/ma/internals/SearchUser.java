package ma.internals;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.gregorie.environ.ReportError;

/**
* This class has one component:
* <UL>
* <LI> A {@link javax.swing.JTextField JTextField} showing the destination address.
* </UL>
* <P>This object creates a panel, and fills it with the destination
* user's details.
*/
public class SearchUser extends JPanel {

	private static final long serialVersionUID = -7474308743518708590L;

	private JTextField destination = null;

	private int debug = 0;
    private ReportError re = null;
	    
    public SearchUser(int debug, ReportError re) {
		super();
		// Read-only. setUser() is the only way its text changes.
		destination   = new JTextField(30);
		destination.setEditable(false);
		Box line = Box.createHorizontalBox();
		line.add(destination);
		add(line);
    }
    
    public void setUser(String to) {
		destination.setText(to);
    }
} /* SearchUser() */
