package ma.internals;

import java.util.Vector;

/**
* A way of holding a list of subjects, and querying one.
*/
public class SubjectList {

    private Vector<Subject> list = null;
    
    public SubjectList() {
	    list = new Vector<Subject>();
    } /* SubjectList() */
    
    public void add(Subject s) {
	    list.add(s);
    } /* add() */

    public void clear() {
        list.clear();
    } /* clear() */

    /**
     * The index goes straight to the Vector, so a value outside 0 to size()-1 throws.
     */
    public Subject get(int i) 
    	throws ArrayIndexOutOfBoundsException {
	    return list.get(i);
    } /* get() */
    
    public int size() {
	return list.size();
    } /* size() */
    
    public String toString() {
	StringBuffer sb = new StringBuffer();
	int size = size();
	sb.append("The list contains "+size+" subjects:\n");
	for (int i = 0; i < size; i++) {
	    // Entries are numbered from 0, matching get().
	    sb.append("  "+i+": "+list.get(i)+"\n");
	}
	return sb.toString();
    } /* toString() */
} /* SubjectList() */
