/*
 * Builds the help page as one HTML string for a help viewer, with a title, a heading and
 * paragraphs on starting, searching, viewing matches and exiting. getText() is static and keeps no
 * state, building a fresh buffer and string on each call.
 */
package ma.internals;

/*****************************************************************
 * Content for the help viewer
 * when running the application.
 *****************************************************************/
public class MASHelpContent
{
	public static String getText()
	{
		StringBuffer sb = new StringBuffer("<html>");
		sb.append("<head><title>MASearch Help Text</title></head>");
		sb.append("<body>");
		
		sb.append("<h1>Using <i>MASearch</i></h1>");
		
		sb.append("<p>Use this application to search for and retrieve ");
		// Fragments end with a trailing space after their closing tag so that consecutive appends
		// stay separated in the generated source.
		sb.append("messages from the Mail Archive</p> ");
		
		sb.append("<p>On starting it will connect to the database and ");
		sb.append("display the earliest and latest dates of stored messages ");
		sb.append("as the default range of dates to be searched. ");
		sb.append("Enter the other search terms and click <b>Search</b>. ");
		sb.append("This will show a count of matching messages.</p> ");
		
		sb.append("<p><b>Note:</b> searching for matches in the message ");
		sb.append("body may be slow.</p> ");
		
		sb.append("<p>Clicking <b>Show matches</b> will pop up a window ");
		sb.append("that shows a scrollable summary of the matching messages. ");
		sb.append("These are sorted by address, date and subject. ");
		sb.append("Selecting a message will show a dialogue that allows you ");
		sb.append("to view the message body or send the message to ");
		sb.append("yourself.</p> ");
		
		sb.append("<p>You can leave the program by closing its main window ");
		sb.append("or from the menu (<b>File|Exit</b>).</p>");
		// The closing body and html tags are appended last so the returned text is a complete HTML
		// document.
		sb.append("</body></html>");
		return sb.toString();
	}
}
