package ma.internals;

import java.net.UnknownHostException;

import org.gregorie.environ.ReportError;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Class for checking that the domain portion of a mail address appears to exist. 
 * 
 * The check is based on using DNS to look up the MX records of domains. Lookups
 * can be disabled altogether.
 */
public class MailAddressChecker
{
    /**
     * These fields hold the outcome of the last checkedOK call only, and each call overwrites them
     * before the getters are read.
     */
    private boolean disabled = false;
    private boolean validDomain = false;
    private boolean dnsReject = false;
    private boolean hardReject = false;
    private String mailServer = null;
    private String[] dnsList = null;
    private KnownAddressList addressList = null;
    
    private String error = new String("OK");
    private int debug = 0;
    private ReportError re = null;
    
    /**
     * Constructor method for the MailAddressChecker.
     * 
     * @param dnsList  List of DNS servers to send lookups to
     * @param l        KnownAddressList to be able to auto-accept or auto-reject
     * @param disabled Set to disable all adress checking
     * @param debug    Debugging level
     * @param re       Exception reporter
     */
    public MailAddressChecker(String[] dnsList,KnownAddressList l,boolean disabled,int debug,ReportError re)
    {
        this.dnsList = dnsList;
        this.addressList = l;
        this.disabled = disabled;
        this.debug = debug;
        this.re = re;
    }

    /**
     * Returns true if the passed address appears to be OK.
     * 
     * @param a KeyAddress to check
     * @return true if it looks OK
     */
    public boolean checkedOK(KeyAddress a)
    {
        Lookup dnsLookup       = null;            // DNS lookup pointer
        int i = (-1);                             // Position of the '@'
        
        // An address that could not be parsed is refused without any lookup, with neither reject
        // flag set.
        validDomain = a.isValid();
        hardReject = false;
        dnsReject = false;
        
        if(validDomain)                           // Address could be parsed OK?
        {
            String address = a.getAddress();
            // With no '@', i is -1, so the whole address becomes mailServer.
            i = address.indexOf('@');
            mailServer = address.substring(i+1);
            
            if(!disabled)                         // Address checks enabled
            {
                // The known-address list is consulted before the format check, so a listed address
                // is accepted or refused even without an '@'.
                if(addressList.find(address))     // Known address: accept or reject as listed
                {
                    validDomain = addressList.isAccepted();
                    error = validDomain ? "OK: accepted" : "always rejected"; 
                    hardReject = !validDomain;
                }
                else if(i < 0)                    // No "@"?  
                {
                    error = "invalid format (no '@')";
                    validDomain = false;
                    dnsReject = true;
                }
                else if(dnsList.length == 1 && dnsList[0].length() == 0) // No name server listed: no lookup done
                {
                    error = "OK: unchecked - assumed to be OK";
                    validDomain = true;
                }
                else                              // Ask a DNS server?
                {
                    try
                    {
                        // ExtendedResolver throws UnknownHostException when a server name cannot
                        // be resolved, and Lookup throws TextParseException for a malformed
                        // domain.
                        ExtendedResolver r = new ExtendedResolver(dnsList);        // Set up the resolver(s)
                        dnsLookup = new Lookup(mailServer,Type.MX);                // Ask for MX records
                        dnsLookup.setResolver(r);                                 // And ask the resolver!
                        dnsLookup.run();
                        
                        switch(dnsLookup.getResult())
                        {
                        case Lookup.HOST_NOT_FOUND:                              // Host doesn't exist
                            handleMissingHost(dnsLookup);
                            break;
                        case Lookup.SUCCESSFUL:                                  // Records found for this host
                            handleMX(dnsLookup);
                            break;
                        case Lookup.TYPE_NOT_FOUND:                              // Domain has no mail server listed
                            handleMissingMX(dnsLookup);
                            break;
                        // A temporary DNS failure accepts the address rather than refusing it.
                        case Lookup.TRY_AGAIN:                                   // DNS or name lookup failure (such as dodgy name)
                            handleDNSFailure(dnsLookup);
                            break;
                        // Other results are only reported through re, and validDomain is still
                        // true from a.isValid() at this point.
                        default:                                                 // Any other result
                            handleError(dnsLookup.getResult(),dnsLookup);
                            break;
                        }
                    }
                    catch(UnknownHostException uhe)
                    {
                        error = uhe.getMessage();
                        validDomain = false;
                        dnsReject = true;
                    }
                    catch(TextParseException tpe)
                    {
                        error = tpe.getMessage();
                        validDomain = false;
                        dnsReject = true;
                    }
                }
            }
            else
                error = "OK: lookups disabled";
        }
        else
        {
            error = "address could not be parsed";
            mailServer = "** unknown **";
        }

        if(debug > 1)
            re.trace(validDomain+" = checkedOK("+a+") - "+error+
                     (hardReject ? " [hardReject]" : "" )+
                     (dnsReject ? " [dnsReject]" : "" ));
        return validDomain;    
    }
    
    /**
     * Returns true if the address was rejected by the DNS check.
     *
     * @return true if rejected
     */
    public boolean dnsReject()
    {
        return dnsReject;
    }
    
    /**
     * Returns the error/return message.
     * 
     * @return error message.
     */
    public String getError()
    {
       return error;
    }
    
    /**
     * Returns the assumed mail server.
     * 
     * @return the name of the assumed mail server
     */
    public String getMailServer()
    {
       return mailServer;
    }
    
    /**
     * Returns true if the address is listed as always rejected.
     *
     * @return true if rejected
     */
    public boolean hardReject()
    {
        return hardReject;
    }

    /**
     * Handles an unexpected DNS lookup result.
     * 
     * @param code    Result returned from the DNS lookup
     * @param dnsLookup Lookup object
     */
    private void handleError(int code,Lookup dnsLookup)
    {
        String err = null;
        
        switch(code)
        {
        case Lookup.UNRECOVERABLE:
            err = "UNRECOVERABLE";
            break;
        default:
            err = "Error code "+code;
            break;
        }
        re.error("DNS error: "+err+", "+dnsLookup.getErrorString());        
    }

    /**
     * Handles a DNS lookup failure.
     * 
     * The address is accepted in this case.
     * 
     * @param dnsLookup Lookup object
     */
    private void handleDNSFailure(Lookup dnsLookup)
    {
        validDomain = true;
        error = "OK: DNS returned "+dnsLookup.getErrorString();        
    }

    /**
     * Handles a missing host lookup failure.
     * 
     * @param dnsLookup Lookup object
     */
    private void handleMissingHost(Lookup dnsLookup)
    {
        // A missing host sets dnsReject but not hardReject, which keeps it distinct from addresses
        // listed as always refused.
        validDomain = false;
        dnsReject = true;
        error = dnsLookup.getErrorString();
    }
    
    /**
     * Handles a host which has no mail server entry
     * 
     * @param dnsLookup Lookup object
     */
    private void handleMissingMX(Lookup dnsLookup)
    {
        // The domain is still accepted, since mail can go to the domain's own address record when
        // it has no MX records.
        validDomain = true;
        error = "OK: has no MX records"; 
     }
    
    /**
     * Handles a lookup response with records
     * 
     * @param dnsLookup Lookup object
     */
    private void handleMX(Lookup dnsLookup)
    {
        Record[] records = null;            // Return records from DNS lookup
        MXRecord mx = null;                 // Mail handler for layered host
        int preference = (-1);              // MX preference (lowest preference takes precedence)
        // This starts above any 16-bit MX priority (at most 65535), so the first record always
        // replaces it.
        int bestPreference = 99999;         //  ...nice high dummy value should always be bested by first record
        
        records = dnsLookup.getAnswers();   // Get the response records...
        if(records.length > 0)                // If there are any, then 
        {
            validDomain = true;
            error = "OK: "+records.length+" MX record(s) found";
            for(int i = 0;i < records.length;i++)
            {
                // The lookup asked only for Type.MX, so the answers are MX records.
                mx = (MXRecord)records[i];    // Now the host and the priority of the names
                preference = mx.getPriority();
                // The strict comparison keeps the first of equal priorities: for priorities 20,
                // 10, 10 the second record's target is kept.
                if(preference < bestPreference)
                {
                    bestPreference = preference;
                    mailServer = mx.getTarget().toString();
                }
                if(debug > 2)
                    re.trace("Mail host "+mx.getTarget());
            }
        }
    }
}
