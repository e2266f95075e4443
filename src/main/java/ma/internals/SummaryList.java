/*
 * Keeps message summaries in a Vector, in insertion order, behind add, clear, indexed get and
 * size. The table model reads rows by index from it, and it can be emptied and refilled in place.
 */
package ma.internals;

import java.util.Vector;

/**
 * Manager of the Summary list that fills the table.
 * 
 *
 */
public class SummaryList {
  // Instance variable
  private Vector<Summary> list = null;
  
  //Constructor
  public SummaryList() {
    list = new Vector<Summary>();
  }
  
  public void add(Summary summary) {
    list.add(summary);
  }
  
  public void clear() {
    list.clear();
  }
  
  public Summary get(int idx) throws ArrayIndexOutOfBoundsException {
    return(list.get(idx));
  }
  
  public int size() {
    return(list.size());
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer buff = new StringBuffer();
    int size = size();
    
    buff.append("The list contains " + size + " message summaries:\n");
    // Each line holds the zero-based index and that summary's own toString text.
    for (int i = 0; i < size; i++) {
      buff.append("  " + i + ": "  + list.get(i) + "\n");
    }
    
    return(buff.toString());
  }
}
