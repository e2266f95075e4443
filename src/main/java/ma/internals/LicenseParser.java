/*
 * Applies regular expressions one at a time to a fixed text and hands back their captured groups.
 * parse() compiles a pattern, finds its first match in the stored text and keeps the Matcher and
 * group count; group() then reads from that kept match. So group() must follow parse(), and it
 * always refers to the latest pattern. A debug level above 1 also hex-dumps each returned group.
 */
package ma.internals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gregorie.environ.HexString;
import org.gregorie.environ.ReportError;

public class LicenseParser
{
	private String      text;
	private String      title     = null;
	private Pattern     pat       = null;
	private Matcher     mtch      = null;
	private int         grpCount  = 0;
	private int         debug     = 0;
	private ReportError re        = null;
	
	// Constructor - store text to be parsed
	public LicenseParser(String text, int debug, ReportError re)
	{
		this.text = text;
		this.debug = debug;
		this.re    = re;
	}
	
	// parse the stored text, counting the groups
	public int parse(String title, String patternString)
	{
		this.title = title;
		if (debug>1) re.trace("parsing(" + title + ",'" + patternString + "') started");
		pat = Pattern.compile(patternString);
		mtch = pat.matcher(text);
		
		// find() looks for the first match anywhere in the text, not a whole-text match.
		// groupCount() counts the pattern's capturing groups and excludes group 0.
		if (mtch.find())
		{
			grpCount = mtch.groupCount();
		}
		else
		{
			re.error("Matcher.find() operation failed on " + title);
		}
		
		if (debug>0) re.trace(grpCount + " = parsing(text,'" + patternString + "')");
		return grpCount;
	}
	
	/*            general group handler method
	 *            loads group from stored text.
	 */
	public String group(int grpNo, String grpDesc)
	{
		// Group 0 is the whole match, so valid numbers run from 0 up to the count from the last
		// parse().
		if (grpNo<0 || grpNo>grpCount)
		{
			re.error("group " + grpNo + " out of range for " + grpDesc + " in " + title);
		}
		
		String grpText;
		grpText = mtch.group(grpNo);
		
		if (debug>1) dumpGroup(grpDesc,grpText);
		if (debug>0) re.trace(grpText + " = group(" + grpNo + "," + grpDesc + ")");
		return grpText;
	}
	
	/*            dump raw group to the trace log in hex.
	 * */
	private void dumpGroup(String grpDesc, String grpText)
	{
		HexString hs = new HexString(grpText);
		re.trace(grpDesc + ":");
		StringBuilder sb = new StringBuilder();
		// The rule is one character longer than the description so it spans the colon traced
		// above; for example, "Hash" gives five '=' signs.
		for (int i=0; i<grpDesc.length()+1; i++)
		{
			sb.append("=");
		}
		re.trace(sb.toString());
		re.trace(hs.getHex());
		re.trace(sb.toString());
	}
}
