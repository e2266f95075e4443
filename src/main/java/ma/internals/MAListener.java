/*
 * Base action listener that holds the application, its view, an id and a debug level for
 * subclasses, which must override actionPerformed(). The default only reports an error. The model
 * is fetched from the application once, at construction, so the application must already return
 * its model by then.
 */
package ma.internals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.gregorie.environ.ReportError;

    /*******************************************************
     *  Superclass for all listeners.
     *******************************************************/
	public class MAListener implements ActionListener
	{
        protected	MAApplication theApp = null;
        protected	MAModel model        = null;
        protected	MAView  view         = null;
        protected	int     type         = 0;
        protected	int     debug        = 0;
        protected	ReportError re       = null;
        
	    public MAListener(MAApplication parent, MAView pane, 
	                      int id, int level, ReportError re)
	    {
	        super();
	        theApp	= parent;
	        view	    = pane;
	        type	    = id;
	        debug	    = level;
	        this.re   = re;
	        model     = theApp.getModel();
	    }
		
	    public void actionPerformed(ActionEvent event)
		{
			re.error("MAListener.actionPerformed() must be overridden by a subclass.");
		}
	}
