package ma.internals;

import java.util.Vector;

/*============================================================================*/
/**
 * This class holds a list of StoredAddress entries, backed by a Vector so
 * that it can grow as addresses are added.
 */
public class AddressList
/*============================================================================*/
{
    /*------------------------------------------------*
     * Fields                                         *
     *------------------------------------------------*/
    private Vector<StoredAddress> list = null;

    /*------------------------------------------------*
     * Constructors                                   *
     *------------------------------------------------*/
/**
 * Constructor -- creates an empty AddressList object
 */
    public AddressList()
/*         ===========*/
     {
        // Vector methods are synchronized, so single calls are atomic, but a sequence of calls
        // such as delete() is not.
        list = new Vector<StoredAddress>();
     }

/*****************************************************
 * add() -- adds a StoredAddress to the list         *
 *****************************************************/
    public void add(StoredAddress xa)
/*              ===*/
     {
        // There is no check for null or duplicates; the same address may be added twice.
        list.add(xa);
     }

/*****************************************************
 * clear() -- removes all StoredAddresses from list *
 *****************************************************/
    public void clear()
/*              ===*/
     {
        list.clear();
     }

/*****************************************************
 * delete() -- marks an entry as deleted             *
 *****************************************************/
    public void delete(int index)
/*              ======*/
      throws ArrayIndexOutOfBoundsException
     {
        // An index outside 0..size()-1 makes Vector.get() throw ArrayIndexOutOfBoundsException.
        StoredAddress xa = list.get(index);

        // Only the flag changes: the entry stays in the list and size() is unchanged. The set()
        // below writes back the same object.
        xa.setDeleted(true);
        list.set(index, xa);
     }

/*****************************************************
 * get() -- returns the requested item               *
 *****************************************************/
    public StoredAddress get(int index)
/*                       ===*/
      throws ArrayIndexOutOfBoundsException
     {
       return list.get(index);
     }

/*****************************************************
 * set() -- sets a StoredAddress by its index in the list
 *****************************************************/
    public void set(int index, StoredAddress xa)
/*              ===*/
      throws ArrayIndexOutOfBoundsException
     {
        // This only replaces an existing entry and cannot append; an index equal to size() throws.
        list.set(index, xa);
     }

/*****************************************************
 * size() -- returns no. of StoredAddresses in list  *
 *****************************************************/
    public int size()
/*             ====*/
     {
        return list.size();
     }

    @Override
    public String toString()
     {
       StringBuffer sb = new StringBuffer();

       int ll = size();
       sb.append("The list contains " + ll + " addresses:\n");

       for (int i = 0; i < ll; ++i)
          {
            // Each entry is printed with its own toString(); a null entry prints as 'null'.
            sb.append("  " + i + ": " + list.get(i) + "\n");
          }
       return sb.toString();
     }
}
