package ma.internals;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.gregorie.environ.ReportError;

/**
 * Intercepts the window's action and closes the window properly 
 * 
 */
public class MessageWindowListener extends WindowAdapter {
	/** The application structure */
	private MAApplication theApp = null;
	/** Debugging level */
	private int debug = 0;
	/** Reporting setup */
	private ReportError re = null;
	
	/**
	 * @param theApp The application structure
	 * @param debug Debugging level
	 * @param re Reporting setup
	 */
	public MessageWindowListener(MAApplication theApp, int debug, ReportError re)
	{
		this.theApp = theApp;
		this.debug = debug;
		this.re = re;
		if (debug > 3) re.trace("SummaryWindowListener created");
	}
	
	/**
	 * @param e Window activity
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		if (debug > 0) re.trace("SummaryWindow window closing");
		// Closing from the title bar refreshes and deselects the parent, which Exit and Cancel do
		// not do.
		MAView parentWindow = theApp.getMessageWindowParent();
		
		parentWindow.displayDetails();
        parentWindow.deselect();
		theApp.unsetMessageWindow();
	}
}
