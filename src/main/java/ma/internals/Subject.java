package ma.internals;

/**
* This class holds all the information which describes a message's subject.
* At present this is limited to a primary key value and subject text.
*/
public class Subject {    
    private int     sdbk;
    private String  text;

    public Subject(int sdbk, String text) {
    this.sdbk = sdbk;
    this.text = text;
    }

    public int getSdbk() {
    	return sdbk;
    }

    public String getText() {
    	return text;
    }

    public String toString() {
    	// Formats as key,text, for example 12,Hello.
    	return sdbk+(","+text);
    }
} /* Subject() */
