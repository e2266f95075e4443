package ma.internals;

import org.gregorie.environ.ReportError;

/**
 * Worker class for finding and replacing configurable markers in lines of text.
 * 
 * The class works on raw byte arrays.
 */
public class MarkerFinder 
{
    private String markers[] = null;
    private int      debug = 0;
    private ReportError  re = null;
    
    private int currentMarker = (-1);
    private int start  = (-1);
    private int end    = (-1);
    
    /**
     * Class constructor method.
     * 
     * @param marker Markers to be searched for in the message line
     * @param debug Debugging level
     * @param re Exception reporter
     */
    public MarkerFinder(String[] marker,int debug,ReportError re)
    {
        this.markers = marker;        // The config markers
        // The level is stored two below the one passed in, so traces appear only at an overall
        // level of 3 or more.
        this.debug = debug-2;
        this.re = re;
    }

    /**
     * Searches for the text marker in the message line and returns true if it is found
     * 
     * The bytearray line may be longer than the string being searched. The length
     * argument determines the length of the string to be searched.
     * 
     * @param line byte array containing the message line
     * @param len number of characters of interest in the line
     * @return If true then the a marker was found in the line
     */
    public boolean findMarker(byte line[],int len)
    {
        byte match[];                      // Current test string
        boolean found = false;
        int i = 0;                         // Start position in the source line 
        int p = 0;                         // Marker index
        
        currentMarker = (-1);                // Flag no marker found
        start         = (-1);
        end           = (-1);
        
        // Markers are tried in array order, and the first one found anywhere in the line wins, not
        // the one earliest in the line.
        for(p = 0;p < markers.length;p++)  // Loop over each marker
        {
            // Each marker is converted with the platform default charset on every call.
            match = markers[p].getBytes(); // The marker in byte format
            for(i = 0;i+match.length <= len;i++) // For each start position where the marker fits
            {
                int j;                            // Sub-match control
                for(j = 0;j < match.length;j++)
                {
                    if(line[i+j] != match[j])     // Mismatch       
                        break;
                }
                if(j == match.length)             // Found the marker?
                {
                    start         = i;
                    // end is inclusive: "%m" found at 4 gives start 4 and end 5.
                    end           = i+match.length-1;
                    currentMarker = p;
                    found = true;
                    break;
                }
            }
            if(found)                             // Got one, don't bother looking any further
                break;
        }

        if(debug > 0)
        {
            re.trace(found+" = findMarker(line,"+len+")");
            if(found)
                re.trace("       - "+markers[currentMarker]+" from "+start+" to "+end);
        }
        
        return found;
    }
    
    /**
     * Returns the index of the marker.
     * 
     * @return int 0 to N
     */
    public int getMarkerIndex()
    {
        return currentMarker;
    }

    /**
     * Replaces text markers in the message line with the supplied replacement
     * 
     * This is done by shuffling the data either from the end or start,
     * depending on the length change. Bytearrays are always fixed in length in Java.
     * 
     * This method can expand the message length.
     * 
     * @param line byte array containing the message line
     * @param len number of characters of interest in the line
     * @param replacement replacement text in place of the marker last found
     * @return int the new length of the byte array.
     */
    public int replaceMarker(byte line[],int len,String replacement)
    {
        // Uses start, end and currentMarker from the last successful findMarker, so that call must
        // come first.
        byte[] newText = null;
        
        if(debug > 0)
        {
            String s = new String(line,0,len-1);
            re.trace("replaceMarker(["+s+"]"+","+len+","+replacement+")");
        }
        
        newText = replacement.getBytes();
        // The marker length is end-start+1, so delta is the replacement length minus the marker
        // length: replacing "%m" (2) with "123" gives +1.
        int delta = newText.length-(end-start)-1;
        if(debug > 0)
            re.trace("     Line length changes by "+delta+" bytes");

        if(len+delta > line.length)
        {
            String s = new String(line,0,len-1);
            re.trace("In line: "+s);
            re.error("Buffer overflow replacing '"+markers[currentMarker]+"' with '"+replacement+"'");
        }
        // A longer result moves bytes from the back and a shorter one from the front, so each byte
        // is read before it is overwritten.
        if(delta > 0)                       // Longer
        {
            int p = len-1;                  // last byte of the text
            while(p >= end)
            {
                line[p+delta] = line[p];
                p -= 1;
            }
        }
        else if(delta < 0)                  // Shorter
        {
            int p = end;
            while(p < len)
            {
                line[p+delta] = line[p];
                p += 1;
            }
        }
        for(int i = 0;i < newText.length;i++)
            line[start+i] = newText[i];
        // Callers must use the returned length from here on, because the old len no longer marks
        // the end of the text.
        len += delta;
        
        if(debug > 0)
        {
            re.trace(len+" = replaceMarker()");
        }
        return len;
    }

}
