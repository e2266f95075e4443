/*
 * Builds the MAUpdate help page as one HTML string by appending fixed text fragments, in document
 * order, to a StringBuffer started with the opening html tag. It holds no state: a single static
 * method creates the buffer, appends the head, headed sections, paragraphs and nested lists, and
 * returns the finished text. Nothing is computed from input, so every call yields the same
 * content.
 */
package ma.internals;

/** 
 * Class to generate the contents of thhe HTML file to be used
 * as a help file for MAUpdate.
 */
public class MAUHelpContent  {
  
  /**
   * A new buffer is created on each call and no fields are touched, so the method needs no setup
   * or prior call and each call returns a new string with identical content.
   */
  public static String getText(){/* 
     * Explanatory blurb for MAUpdate
     */ 
    
  	StringBuffer buildText = new StringBuffer(
      "<html>");
    
    // The head and title come straight after the opening html tag so the page has the usual
    // head-then-body order.
    buildText.append(
      "<head><title>MAUpdate Help Text</title></head>");
    
    buildText.append(
      "<body>");
    
    buildText.append(
      "<h1>MAUpdate</h1>");
    
    // Fragments are joined with no separator, so a fragment that continues a sentence must end
    // with a space: for example "the " followed by "addresses associated..." gives "the addresses
    // associated...", while dropping that space would render "theaddresses".
    buildText.append(
      "<p>Use this application to inspect and modify the ");
    // The doubled trailing space is harmless, because HTML rendering collapses a run of spaces
    // into one.
    buildText.append(
      "addresses associated with e-mail messages in the  ");
    buildText.append(
      "Mail Archive and to carry out periodic hosuekeeping ");
    buildText.append(
      "on the archive.</p>");
    
    buildText.append(
      "<h2>Address maintenance</h2>");
    
    buildText.append(
        "<p>On starting, <i>MAUpdate</i> ");
    buildText.append(
      "displays a scrollable list of all addresses in the ");
    buildText.append(
      "archive. You can inspect the address list, see a  ");
    buildText.append(
      "summary of the messages associated with any address, ");
    buildText.append(
      "and/or make changes to the address(es).");
    
    buildText.append(
        "<p>When you select an address from the list a dialog ");
    buildText.append(
      "box will appear showing details of the address and ");
    // The message limit of 12 is written as literal text in this fragment and the next, so a
    // different limit means editing both strings.
    buildText.append(
      "summary details of up to 12 associated mail messages. ");
    buildText.append(
        "If there are 12 or fewer messages <b>All messages</b> ");
    buildText.append(
        "will be greyed out. If there are more to show, ");
    buildText.append(
        "<b>All messages</b> will be enabled and both <b>Apply</b> ");
      buildText.append(
        "and <b>Delete</b> will be greyed out. You must show all ");
      buildText.append(
        "messages before you can make changes or delete the address.");
      buildText.append("</p> ");

      // Each sentence is split over several appends, so an edit to one sentence may span several
      // of these calls.
      buildText.append(
          "<p>Review the information shown, apply any changes you ");
    buildText.append(
        "want and click <b>Apply</b> to apply them or ");
    buildText.append(
        "<b>Cancel</b> to discard the changes. If you make changes ");
    buildText.append(
      "and click <b>Apply</b> they will be immediately applied to ");
    buildText.append(
      "the archive and cannot be undone. ");
    buildText.append(
      "Clicking <b>Delete</b> will delete the address and all ");
    buildText.append(
      "messages for which this is the only sender or recipient. ");
    buildText.append(
      "If there are messages where this address is only one ");
    buildText.append(
      "of several recipients <b>Delete</b> will be grayed out ");
    buildText.append(
      "and cannot be clicked.</p> ");
    
    buildText.append(
        "<p>Things you can do to an address are:</p> ");
    
    // This unordered list of address actions stays open across the items below and is closed by
    // the single "</ul>" appended further down, so items added to it must go between the two.
    buildText.append(
      "<ul> ");
    
      buildText.append(
          "<li>Change the personal name for the address. If the ");
      buildText.append(
        "first message for this address had an Internet address ");
      buildText.append(
        "but no personal name, the <i>Personal Name</i> will ");
      buildText.append(
        "be a copy of the Internet address. Changing this to ");
      buildText.append(
        "something more recognisable will make mail easier ");
      buildText.append(
        "to retrieve from the archive but it only affects the ");
      buildText.append(
        "archive's index. <b><i>This does not change the ");
      buildText.append(
        "archived message.</i></b></li> ");
      
      buildText.append(
        "<li>Mark an address to prevent mail being <i>archived</i> ");
      buildText.append(
        "if this is the only sender or recipient. Any existing ");
      buildText.append(
        "messages that meet these criteria will be deleted. ");
      buildText.append(
        "This allows you to discard archived spam and to ");
      buildText.append(
        "avoid archiving further mail from this source.</li> ");
      
      // The inline i tags must be closed inside the same list item, because the li ends in this
      // group of fragments.
      buildText.append(
        "<li>Mark an address as <i>self</i>. This prevents ");
      buildText.append(
        "<i>SpamAssassin's MAwhitelist plugin</i> from whitelisting ");
      buildText.append(
        "mail with a forged sender address which makes the message ");
      buildText.append(
        "appear to have come from yourself.</li> ");
      
      buildText.append(
          "<li>Clicking on a message in the summary list displays it ");
      buildText.append(
          "in a pop-up window. You can exit this window by closing ");
      buildText.append(
          "it or clicking <b>Cancel</b> or you can delete the message ");
      buildText.append(
          "by clicking <b>Delete</b>.</li>");
    
    buildText.append(
      "<li>Delete the address. This is only permitted if the ");
    buildText.append(
      "previous rule would have removed all mail associated with ");
    buildText.append(
      "the address.<br> ");
    buildText.append(
      "<b>NOTE</b> that a deleted address can reappear if more ");
    buildText.append(
        "mail is received from or sent to it. If it is likely that ");
    buildText.append(
        "more unwanted mail will appear you should leave the ");
    buildText.append(
        "address in the archive but mark it to prevent more mail ");
    buildText.append(
        "being archived by unchecking its <i>Archivable</i> flag. ");
      buildText.append(
        "</li> ");
  
    buildText.append(
      "</ul>");
    
    // Each h2 starts a new section directly in the body; the sections are not wrapped in any other
    // element.
    buildText.append(
        "<h2>Exiting from the program</h2> ");
    
    buildText.append(
          "<p>When you exit from <i>MAUpdate</i> your changes will ");    
    buildText.append(
        "be permanently recorded in the Mail Archive.</p>");
    
    buildText.append(
        "<p>You can leave the program by closing its main window ");
    buildText.append(
        "or from the menu (<b>File|Exit</b>).</p>");
    
    buildText.append(
        "<h2>Menus</h2>");

    // This outer list holds one item per menu; the File and Tools items each open an inner list
    // that is closed by " </ul></li>", which ends the inner list and the outer item together.
    buildText.append(
        "<ul>");    

    buildText.append(
      "<li><b>File</b>");

    // Leading spaces in these fragments only indent the raw markup and have no effect on the
    // rendered page.
    buildText.append(
        " <ul>");

    buildText.append(
          "  <li><b>Reload</b> forces the address list to be rebuilt ");
    buildText.append(
            "  from the archive without altering the list order.</li>");

    buildText.append(
          "  <li><b>Exit</b> leaves the program.</li>");

    buildText.append(
        " </ul></li>");
    
    // The View item has no inner list, so it is closed with a plain "</li>" inside its last
    // fragment rather than with " </ul></li>".
    buildText.append(
        "<li><b>View</b> allows you to change the list order ");
    buildText.append(
      "The default is to sort on the e-mail address but ");
    buildText.append(
      "you can also show it sorted on personal names or by domain ");
    buildText.append(
      "name. You can change the display order as many times as ");
    buildText.append(
      "you like.</li> ");

    buildText.append(
        "<li><b>Tools</b> carries out housekeeping on the archive.");

    buildText.append(
        " <ul>");

    buildText.append(
        "  <li><b>Rebuild domain list</b> regenerates the domain ");
    buildText.append(
            "  name list from the list of e-mail addresses.</li>");

    buildText.append(
        "  <li><b>Tidy address list</b> removes unused addresses ");
    buildText.append(
            "  from the archive. Unused addresses are those that do ");
    buildText.append(
            "  not appear in any messages, are not marked as <i>do not ");
    buildText.append(
            "  archive</i> and are not marked as <i>self</i>. Unused ");
    buildText.append(
            "  addresses can be a side effect of deleting messages.</li> ");

    buildText.append(
        "  <li><b>Tidy subject list</b> removes unused subjects ");
    buildText.append(
            "  from the archive. Unused subjects are those that do ");
    buildText.append(
            "  not appear in any messages.</li> ");

    buildText.append(
        " </ul></li>");
    
    // The Help item's li is left open here and closed, together with the outer menu list, by the
    // "</li></ul>" appended after the next fragment.
    buildText.append(
      "<li><b>Help</b> displays information. <b>Describe</b> ");
    buildText.append(
      "shows this help text while <b>About</b> shows ");
    buildText.append(
      "version and copyright information about <i>MAUpdate</i>. ");
    
    buildText.append(
      "</li></ul>");
    
    buildText.append(
      "<h2>Adjusting the address list window</h2>");
    
    buildText.append(
      "<p>You can change the address list window size by ");
    buildText.append(
      "dragging its edges and adjust column widths by dragging ");
    buildText.append(
      "the dividers between column headings.</p>");
    
    // The emphasised button names share one paragraph, which is opened here and closed by the
    // separate "</p>" fragment below.
    buildText.append(
      "<p><i>Full screen</i>, ");
    buildText.append(
        "<i>Minimise</i> and <i>Close</i> title bar buttons ");
    buildText.append(
        "all work as normal, with <i>Close</i> doing the same as ");
    buildText.append(
        "<b>File|Exit</b> in all windows used by <i>MAUpdate</i>.");
    buildText.append(
        "</p>");
    
    // This closes the body and html elements opened at the start of the method, so it must stay
    // the last append.
    buildText.append(
        "</body></html>");
    
    // toString turns the buffer's contents into a String, which is what callers receive.
    return buildText.toString();
	}
}
