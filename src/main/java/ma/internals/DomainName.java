package ma.internals;

public class DomainName {

	/*
	*
	* Class to extract an email address domain name 
  *
  * It copes with either a naked email address or a
  * named email address in angle brackets.
  * An address followed by a comment in parentheses
  * won't do.
  *
	*/

  private String email = null;
  private String domain = null;
  private boolean replaced = false;

  // create DomainName from address and defaultaddress
  public DomainName(String address, String defaultaddress) {
  
    int domainstart = 0;
    // The address must not be null.
    email = removeCruft(address);
    email = email.toLowerCase();
    // The address is replaced only when a default is given.
    replaced = isUndisclosedAddress(email, defaultaddress);

    if (replaced) {
      email = defaultaddress;
    } 

    domainstart = email.indexOf('@');
    if (domainstart < 0) {domainstart = 0;} else {domainstart++;}
    domain = email.substring(domainstart);
  }

  // create DomainName from address
  public DomainName(String address) {
    this(address, null);
  }
	
	public String getDomain() {
	  return domain;
	}	

  public String getEmailAddress() {
    return email;
  }

  public boolean isDefaultAddress() {
    return replaced;
  }

  private boolean isUndisclosedAddress(String address, String defaultaddress) {
    boolean found = false;
    if (defaultaddress != null) {
     // Dots, hyphens, colons and semicolons become blanks, so "undisclosed-recipients:;" trims to
     // "undisclosed recipients".
     address = address.replaceAll("[\\.\\-:;]", " ").trim();
     found = (address.compareTo("undisclosed recipients") == 0);
    }
    return found;
  }

  public static final String removeCruft(String input) {
  // remove special characters put in by mail clients and the final > of a specially named email
   String output = null;
   if (input != null) {
     output = (input.replaceAll("[\\p{javaWhitespace}\"]", " ")
                    .replaceAll("^.*<", " ")
                    .replaceAll(">.*$", " ")
                    .trim());
   }
   return output;
  }

  public String toString() {
    return email + " <" + domain + "> " + (replaced ? "(REPLACED)" : "");
  }
}
