package ma.internals;

/**
 * Summary class - contains the message summary fields required to identify a
 * message and display it.
 *
 *
 */
public class Summary {
  // Instance variable
  private int mdbk;
  private String type;
  private String address;
  private String sent;
  private String subject;
  private int subjdbk;
  private boolean multipart;

  /**
   * Constructor, simply initializes the instance attributes.
   *
   * @param mdbk
   * @param type
   * @param address
   * @param sent
   * @param subject
   * @param subjdbk
   * @param multipart
   */
  public Summary(int mdbk, String type, String address, String sent, 
      String subject, int subjdbk, boolean multipart) {
    this.mdbk = mdbk;
    this.type = type;
    this.address = address;
    this.sent = sent;
    this.subject = subject;
    this.subjdbk = subjdbk;
    this.multipart = multipart;
  }
  
  /**
   * Constructor for use when the address is not required for display.
   * 
   * @param mdbk
   * @param type
   * @param sent
   * @param subject
   * @param subjdbk
   * @param multipart
   */
  public Summary(int mdbk, String type, String sent, 
      String subject, int subjdbk, boolean multipart) {
    // The address is stored as the literal "UNUSED", so getAddressDetail() returns "type: UNUSED"
    // for such rows.
    this(mdbk, type, "UNUSED", sent, subject, subjdbk, multipart);
  }
  
  // getter for mdbk
  public int getMdbk() {
    return(this.mdbk);
  }
  
  // for direction display
  public String getAddressDetail() {
    // Example: type "To" and address "x" give "To: x".
    return(type + ": " + address);
  }
  
  // for direction display when truncated
  public String getAddressType() {
    return(type);
  }
  
  // getter for sent or received date/time
  public String getDate() {
    return(this.sent);
  }
  
  // getter for the multi-part attachment indicator
  public String getMultiPartFlag() {
    // The table shows the flag as the text "Yes" or "No", not as a boolean.
    return(multipart ? "Yes" : "No");
  }
  
  // getter for the subject line
  public String getSubject() {
    return(this.subject);
  }
  
  // getter for the subject dbk
  public int getSubjectDbk() {
    return(this.subjdbk);
  }
 
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Example output: "7, To:x, d, Hi,3,Multipart". There is no space after the type colon or
    // before subjdbk, and the suffix appears only when multipart.
    return(mdbk + ", " + 
           type + ":" + address + ", " + 
           sent + ", " + 
           subject + "," +
           subjdbk + (multipart ? ",Multipart" : ""));
  }

}
