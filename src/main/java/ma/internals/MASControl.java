/*
 * Observer that pushes model changes into the main view. On each notification it refreshes the
 * view from the model's reset flag, search user, search terms, date range and status. After an
 * address or subject reload it resets any parked selection window, then tells the model the update
 * is complete.
 */
package ma.internals;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;

import org.gregorie.environ.ReportError;

/***************************************
 *                                    
 * Controller references Model and View    
 **************************************/
public class MASControl extends JComponent implements Observer
{
	private static final long serialVersionUID = -6103131668183237488L;
    private	MAApplication  theApp;
    private	MAView         view                          = null;
	private int             debug                         = 0;
	private ReportError     re                            = null;

    /** controller constructor
	 **************************/
	public MASControl(MAApplication parent, int debugLevel, ReportError er)
	{
		super();
		theApp	= parent;		
		// The view is taken from the application only once, here, so getWindow() must already
		// return the main view when this controller is built.
		view	= theApp.getWindow();
		debug	= debugLevel;
		re		= er;
	}
	
	/*****************************************************
     * update method
	 * Refreshes the view from the model and, after a
	 * reload, updates any open address or subject window.
	 ***************************************************/
    public void update(Observable  o, Object  arg)
	{
		MAModel model = (MAModel) o;
		
		// resetRequired(), wasReloaded() and wasSubjectReload() each clear their flag when read,
		// so each is read exactly once per notification.
		view.refresh(model.resetRequired(),
					 model.getSearchUser(),
					 model.getAddressTerm(),
					 model.getSubjectTerm(),
					 model.getBodyTerm(),
					 model.getDateRange(),
					 model.getStatus());
		
		if (model.wasReloaded())
		{
			AddressWindow addressWindow = model.getAddressWindow();
			if (addressWindow != null)
			{
				// The address window's title shows the model's current sort order.
				addressWindow.setTitle(model.getSortOrder());
				addressWindow.deselect();
			}
		}
		if (model.wasSubjectReload())
		{
			SubjectWindow subjectWindow = model.getSubjectWindow();
			if (subjectWindow != null)
			{
				subjectWindow.deselect();
			}
		}
		
		model.updateCompleted();
		if (debug>0) re.trace("MAControl.update() finished");
	}
}
