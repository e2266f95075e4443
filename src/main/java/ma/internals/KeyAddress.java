package ma.internals;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * <p>KeyAddress class</p>
 *
 * <p>Purpose:     used to get at the Internet message address details</p>
 *
 */
public class KeyAddress {

  /* constants, their standard values and conditions */
  public static final int MAX_ADDRESS = 80;   // accepted maximum address length
  public static final int MAX_NAME    = 128;  // accepted maximum personal name length
  /* address types */
  public static final int UNKNOWN = 0;
  /**
   * These values index typeName[], so they must stay 0 to 4 in this order.
   */
  public static final int FROM = 1;
  public static final int TO = 2;
  public static final int CC = 3;
  public static final int BCC = 4;
  /* the name to display of an address type value */
  private static final String[] typeName = { "UNKNOWN","From","To","CC","BCC" };
  /* variables */
  private String     address      = null;     // the email address
  private DomainName domain       = null;     // the padded domain name for indexing
  private String     personalName = null;     // the name that goes with the address
  private String     rfcType      = new String("not an Internet address"); // the address type
  private int        keyType      = UNKNOWN;  // the address key type - see typeName[]
  private String     error        = new String();
  private boolean    valid        = false;

  /**
   * KeyAddress constructor
   *
   * @param a - an InternetAddress from some Internet thing
   * @param t - the header type, see the address types above
   * @param adn - default name used when the address is the default one
   */
  public KeyAddress(Address a, int t, String adn) {
    // The cast assumes an InternetAddress; any other Address subclass throws a ClassCastException.
    InternetAddress ia = (InternetAddress)a;
    valid = false;
    domain = new DomainName(ia.getAddress(),adn);
    address = domain.getEmailAddress();
    personalName = DomainName.removeCruft(ia.getPersonal());
    // For the default address, the supplied default name replaces whatever personal name the
    // header carried.
    if (domain.isDefaultAddress()) {
      personalName = adn;
    }
    rfcType = ia.getType();
    keyType = t;
    // Only the first limit that is broken is handled: a long address is truncated and the personal
    // name is then left unchecked. For example, a 95-character address keeps its first 80
    // characters, and valid stays false even after truncation.
    if (address != null && (address.length() > MAX_ADDRESS)) {
      error = "Address is too long: truncated";
      address = address.substring(0,MAX_ADDRESS);
    } else if (personalName != null && (personalName.length() > MAX_NAME)) {
      error = "Personal name is too long: truncated";
      personalName = personalName.substring(0,MAX_NAME);
    } else {
      valid = true;
    }
  }

  /**
   * getAddress()
   *
   * @return address
   */
  public String getAddress() {
    return address;
  }

  /**
   * getDomain()
   *
   * @return Domain from email address
   */
  public String getDomain() {
    return domain.getDomain();
  }

  /**
   * getError() -- returns "" if no error else the instance field with the
   *               error detail
   *
   * @return
   */
  public String getError() {
    // This stays an empty string when both lengths were within their limits.
    return error;
  }

  /**
   * getKeyType()
   *
   * @return this.keyType
   */
  public int getKeyType() {
    return keyType;
  }

  /**
   * getKeyTypeName
   *
   * @return ascii name of this keyType
   */
  public String getKeyTypeName() {
    return typeName[keyType];
  }

  /**
   * getKeyName returns the String representing the number
   *
   * @param n number for a KeyAddress (see constants above)
   * @return the String naming the key with that number
   */
   public static String getKeyName(int n) {
    // n must be from UNKNOWN to BCC, or the array lookup throws.
    return typeName[n];
  }

  /**
   * getName() -- returns the name part of an internet address
   *
   * @return this.personalName
   */
  public String getName() {
    return personalName;
  }

  /**
   * getRfcType()
   *
   * @return this.rfcType
   */
  public String getRfcType() {
    return rfcType;
  }

  /**
   * isValid -- returns validity of this KeyAddress
   *
   * @return this.valid
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * toString()
   *
   * @return instance details as single line of text
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(typeName[keyType] + ": ");
    sb.append("<"+address+"> ");
    if (personalName != null) {
      sb.append("["+personalName+"] ");
    }
    sb.append("("+rfcType+") ");
    sb.append("'"+domain.getDomain()+"' ");
    sb.append(error);
    return sb.toString();
  }
}
