package ma.internals;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;

import org.gregorie.environ.ReportError;

/**
 * Control panel class for the user interface of the <i>MAUpdate</i>
 * application.
 * 
 * Provides information to view class when model has been updated.
 * Update the viw title chosen sort order
 * and deselect address list if the list was reloaded
 */
public class MAUControl extends JComponent implements Observer  {

  /*************************************************************************
   * MAUControl displays only one window
   */
  private static final long serialVersionUID = -5804099844157656458L;
  private MAApplication theApp;
  private MAView view;
  
  private int debug    = 0;
  private ReportError re    = null;
  
  /*************************************************************************
   * Constructor.
   */
  public MAUControl(MAApplication theApp, int debug, ReportError re) {
    this.theApp = theApp;
    // The window is looked up only once, so theApp must already hold it when this control is
    // created.
    this.view  = theApp.getWindow();
    this.debug  = debug;
    this.re     = re;
    if(debug>1) re.trace("MAUControl constructor finished");
  }
  
  /*************************************************************************
   * Method update()
   * 
   * Method called by notifyObservers().
   */
  @Override
  public void update(Observable o, Object arg){
    
    /* Set window title according to set sorting order
     * and if it has been reloaded, remove any current selection
     */
    MAModel model = (MAModel)o;
    
    // The cast above assumes this observer watches only an MAModel. Any other Observable causes a
    // ClassCastException.
    if (debug>0) re.trace("MAUControl.update() started");
    
    view.setTitle(model.getSortOrder());
    if (model.wasReloaded()) view.deselect();
    
    // This is called on every notification, after the view has been updated.
    model.updateCompleted();
    
    if (debug>0) re.trace("MAUControl.update() finished");
  }
	
}
