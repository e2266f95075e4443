/*
 * Holds one stored address in memory: its serial key, email, display name, archive and self flags,
 * and a deleted mark that starts false and is only changed through setDeleted(). The key and email
 * are fixed once built, while the name and the three flags can be changed afterwards.
 */
package ma.internals;

public class StoredAddress {
    private int     sdbk;
    private String  email;
    private String  name;
    private boolean archive;
    private boolean self;
    private boolean    deleted;

    public StoredAddress(int sdbk, String email, String name, boolean archive, boolean self) {
    this.sdbk = sdbk;
    this.email = email;
    this.name = name;
    this.archive = archive;
    this.self = self;
    deleted = false;
    }

    /**
     * Gives key 0, empty email and name, archivable and not self.
     */
    public StoredAddress() {
    this(0,"","",true,false);
    }

    public int getSdbk() {
    	return sdbk;
    }

    public String getEmail() {
    	return email;
    }

    public String getName() {
    	return name;
    }

    public boolean isArchivable() {
    	return archive;
    }

    public boolean isDeleted() {
    	return deleted;
    }

    public boolean isSelf() {
    	return self;
    }

    public void setName(String n) {
    	name = n;
    }

    public void setArchivable(boolean a) {
    	archive = a;
    }

    public void setDeleted(boolean d) {
    	deleted = d;
    }

    public void setSelf(boolean s) {
    	self = s;
    }

    /**
     * For example, key 7, email x, name Al, archivable, not self and deleted gives "7, x, Al
     * [archivable,not self,DELETED]".
     */
    public String toString() {
    	return sdbk+", "+email+", "+name+" ["+
    	            (archive ? "archivable" : "not archivable")+","+
    	            (self ? "self" : "not self")+
    			    (deleted ? ",DELETED" : "")+"]";
    }
} /* StoredAddress() */
