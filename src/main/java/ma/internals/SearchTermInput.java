package ma.internals;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.gregorie.environ.ReportError;

/**
 * This class has two components:
 * <UL>
 * <LI> A {@link javax.swing.JComboBox JComboBox} showing the available options.
 * <LI> A {@link javax.swing.JTextField JTextField} showing the option value.
 * </UL>
 * <P>This object creates and populates the {@link javax.swing.JComboBox JComboBox}, according to the
 * <I>searchType</I> it is given, and implements the {@link java.awt.event.ActionListener ActionListener()}
 * interface so that it does something for the selected option in the {@link javax.swing.JComboBox JComboBox}.
 *
 * <P>If 'Select address' is selected, an {@link AddressWindow AddressWindow()} is opened from which
 * the user can select an address, which is then shown in the {@link javax.swing.JTextField JTextField}.
 * In this case, the JTextField remains "not editable".
 *
 * <P>If 'Select subject' is selected, a {@link SubjectWindow SubjectWindow()} is opened in the same way
 * so that the user can select a subject.
 *
 * <P>The 'Match' options make the {@link javax.swing.JTextField JTextField} "editable" so that the user
 * can enter the text to be matched.
 *
 * <P>{@link #getValues() getValues()} returns the current selection as a {@link SearchTerm SearchTerm()} object.
 */
public class SearchTermInput extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1778169465001478393L;
    
    /**
     * The items arrays and the codes arrays run in parallel: the combo box index picks the code at
     * the same position, so each pair must keep the same length and order. UNUSED means unused,
     * SELECT means select from a window, and anything above SELECT is a typed match.
     */
    private final String[] addressItems = {
        "Unused",
        "Select address",
        "Match e-mail",
        "Match name"
    };
    private final int[] addressCodes = {
        SearchTerm.UNUSED,
        SearchTerm.SELECT,
        SearchTerm.MATCH_EMAIL,
        SearchTerm.MATCH_NAME
    }; 
    private final String[] bodyItems = {
        "Unused",
        "Match body"
    };
    private final int[] bodyCodes = {
        SearchTerm.UNUSED,
        SearchTerm.MATCH_BODY
    };
    private final String[] subjectItems = {
        "Unused",
        "Select subject",
        "Match subject"
    };
    private final int[] subjectCodes = {
                            SearchTerm.UNUSED,
                            SearchTerm.SELECT,
                            SearchTerm.MATCH_SUBJECT
                            };

    private MAApplication theApp = null;
    private MAModel       model = null;
    private int           searchType = 0;
    private String[]      list = null;
    private int[]         code = null;
    private JComboBox     selector = null;
    /**
     * Stays -1 until a selection window calls setSelectedValue() or setValues() supplies a key
     * from a stored term.
     */
    private int           sdbk = -1;
    private JTextField    field = null;
    private int           selectedType = 0;
    private AddressWindow aw = null;
    private SubjectWindow sw = null;
    private           boolean addressWindowExists = false, subjectWindowExists = false;
    
    private int debug = 0;
    private         ReportError re = null;

    /**
    * Constructor. Takes object reference because this has to set
    * various parameters when items are selected, and has to return itself as
    * a SearchTerm() object.
    */
    public SearchTermInput(MAApplication theApp, int searchType, int debug, ReportError re) {
	super();
	this.theApp   = theApp;
	this.searchType = searchType;
	this.debug    = debug;
	this.re       = re;
	model = theApp.getModel();
	
	// The list must be chosen before the combo box is built, because the box is filled from it and
	// actionPerformed() maps its indexes through code.
	setupList(searchType);
	Box line = Box.createHorizontalBox();
	Dimension d = new Dimension(120, 20);
	selector    = new JComboBox(list);
	selector.setPreferredSize(d);
	selector.addActionListener(this);
	line.add(selector);
	field       = new JTextField(30);
	field.setEditable(false);
	line.add(field);
	add(line);
    }
    
    /**
    * There are several AWT classes which generate ActionEvents, and so the
    * possibility that this is called when modifiers == 0 has to be taken into account.
    */
    public void actionPerformed(ActionEvent e) {
	int modifiers = e.getModifiers();
	// Only events that carry modifiers are acted on; any other action event from the combo box is
	// ignored.
	if (modifiers != 0) {
	    int choice = selector.getSelectedIndex();
	    // A code, not an index: in the subject list, index 2 maps to MATCH_SUBJECT.
	    selectedType   = code[choice]; /* save for getValues() */
	    if (debug > 2) {
		
		re.trace("actionPerformed(modifiers="+modifiers+") for "+
		    SearchTerm.decodeTermType(searchType)+" type "+SearchTerm.decodeSelection(selectedType));
	    }
	    switch (searchType) {		
		case SearchTerm.ADDRESS :
		    switch (selectedType) {
			case SearchTerm.SELECT :
			    // A new window is built each time the option is picked. Its contents are loaded in
			    // email order before it is shown.
			    aw = new AddressWindow(theApp,
						   this, debug, re);
			    aw.addContent();
			    /* Load up all known addresses */
			    model.setOrder(SortOrder.EMAIL);
			    model.connect();
			    model.reload(MAModel.SELECTIVE);
			    aw.setTitle(model.getSortOrder());
			    aw.setVisible(true);
			    addressWindowExists = true;
			    break;
			case SearchTerm.UNUSED :
			    field.setText(""); /* Clear destination string */
			    break;
		    }
		    break;
		case SearchTerm.SUBJECT :
		    switch (selectedType) {
			case SearchTerm.SELECT :
			    sw = new SubjectWindow(theApp,
						   this, debug, re);
			    sw.addContent();
			    /* First, connect to the database */
			    model.connect();
			    /* Second, load the distinct subjects */
			    model.loadSubjects();
			    sw.setTitle();
			    sw.setVisible(true);
			    subjectWindowExists = true;
			    break;
			case SearchTerm.UNUSED :
			    field.setText(""); /* Clear destination string */
			    break;
		    }
		    break;
		case SearchTerm.BODY :
		    switch (selectedType) {
			case SearchTerm.UNUSED :
	    		    field.setText(""); /* Clear destination string */
			    break;
		    }
		    break;
		default :
		    re.error("Search term code "+searchType+" is out of range");
	    }
	    /* Only the 'Match' options take typed text */
	    field.setEditable(selectedType > SearchTerm.SELECT);
	    repaint();

	    if (debug > 1) {
		
                re.trace("Action "+SearchTerm.decodeSelection(selectedType)+
		                        " triggered for "+SearchTerm.decodeTermType(searchType));
	    }
	} /* else ignore it */
    } /* actionPerformed() */
    
    /**
    * Creates a SearchTerm() object and populates it with values from this
    * object.
    */
    public SearchTerm getValues() {
	// A new term is built on each call from the current code, key and field text.
	SearchTerm st = new SearchTerm();
	st.setValues(selectedType, sdbk, field.getText());
	return st;
    }

    public void setSelectedValue(int sdbk, String tag) {
	// A pick from a selection window always sets SELECT, whichever list this input uses.
	selectedType = SearchTerm.SELECT;
	this.sdbk = sdbk;
	field.setText(tag);
	if (debug > 1) {
	    
	    re.trace("setSelectedValue("+sdbk+","+tag+") "+SearchTerm.decodeSelection(selectedType));
	}
    } /* setSelectedValue() */

    public void setValues(SearchTerm st) {
	if (debug > 1) {
	    
	    re.trace("setValues("+st+")");
	}
	// Turns the stored code back into a combo box index by searching code, since codes are not
	// positions. For example, subject code MATCH_SUBJECT is found at index 2.
	int type = st.getSelectionType(), index = 0, limit = code.length;
	while (index < limit) {
	    if (code[index] == type) break;
	    index++;
	}
	selector.setSelectedIndex(index);
	sdbk = st.getSdbk();
	field.setText(st.getText());
	// Follows the rule in actionPerformed(): UNUSED and SELECT are read-only and the MATCH_ codes
	// take typed text.
	switch (type) {
	    case SearchTerm.UNUSED :
	    case SearchTerm.SELECT :
		field.setEditable(false);
		break;
	    case SearchTerm.MATCH_EMAIL :
	    case SearchTerm.MATCH_NAME :
	    case SearchTerm.MATCH_SUBJECT :
	    case SearchTerm.MATCH_BODY :
		field.setEditable(true);
		break;
	    default :
		re.error("setValues("+st+") type "+type+" unknown");
	}
	if (debug > 1) {
	    
	    re.trace(SearchTerm.decodeTermType(searchType)+" set to "+SearchTerm.decodeSelection(type)+
		":"+selector.getSelectedItem()+" ["+sdbk+","+field.getText()+"] "
		+ (field.isEditable() ? "editable" : "not editable"));
	}
    } /* setValues() */
    
    /**
     * list and code are always set as a pair.
     */
    private void setupList(int listId) {
	switch (listId) {
	    case SearchTerm.ADDRESS :
		list = addressItems;
		code = addressCodes;
		break;
	    case SearchTerm.SUBJECT :
		list = subjectItems;
		code = subjectCodes;
		break;
	    case SearchTerm.BODY :
		list = bodyItems;
		code = bodyCodes;
		break;
	    default :
		re.error(
		    "SearchTermInput() listID "+listId+" is out of range");
	}
    }
    
} /* SearchTermInput */
