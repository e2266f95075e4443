package ma.internals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.gregorie.environ.CSV;
import org.gregorie.environ.CSVException;
import org.gregorie.environ.ReportError;

/**
 * This class provides database accesses for the backup and restore
 * functions. This means that everything / anything archived in the
 * database can be read back from these backups by recreating the database
 * contents.
 * Public Functions are:
 *   public BackupAccess(int debug, ReportError re)
 *   public int backupAddresses(BackupFile backupAddresses,
 *                String appName,
 *                String version)
 *   public void clearDeletionFlag()
 *   public boolean deletionsFlagSet()
 *   public int fullMessageBackup(BackupFile backupMessages,BackupFile backupList)
 *   public int incrementalMessageBackup(BackupFile theFile,
 *                 IncrementControl control,
 *                 int perIncrement)
 *   public int getRepairCount()
 *   public int getFixCount()
 *   public int restoreAddresses(BackupFile backupAddresses,boolean check)
 *
 * The debug levels used for BackupAccess are:
 *   1 - just top-level / high-level functions.
 *   2 - significant I/O and individual item insert/update
 *   3 - per-item detail
 *   4 - show the the text of the message being written out.
 */

public class BackupAccess extends DatabaseAccess {
  private String existsSQL = null;
  private String insertSQL = null;
  private String updateSQL = null;
  private String fetchSQL = null;
  private PreparedStatement existanceTest = null;
  private PreparedStatement updateStatement = null;
  private PreparedStatement insertStatement = null;
  private PreparedStatement fetchStatement = null;
  /**
   * msgsFixed and fixesMade are never reset in this class, so they add up across all backups run
   * by one instance.
   */
  private int msgsFixed = 0;
  private int fixesMade = 0;
  /**
   * lastSdbk is the last message number read by writeMessages(). An incremental backup records it
   * as its restart point.
   */
  private int lastSdbk = 0;

  /**
   * Do the housekeeping and initialisation for the database access.
   */
  public BackupAccess(int debug, ReportError re) {
    super(debug, re);
  }

  /**
   * Write out the current list of addresses in a comma-separated-variable form.
   */

  public int backupAddresses(BackupFile backupFile, String appName, String version)
                        throws CSVException {
    int count = 0;
    CSV csv = new CSV();

    if (debug > 1)
      re.trace("backupAddresses(" + backupFile + "," + appName + "," + version + ")");

    /*
     * Open the output file.
     */
    csv.setDebug(debug - 2);
    csv.open(backupFile.getFile(), 2);

    /*
     * Write the header comments.
     */
    csv.setQuote(3);
    outputAddressHeaderComments(csv, appName, version);

    /*
     * Get all the address entries, from the database and write them out.
     */
    csv.setQuote(4);
    // Rows are written in e-mail order. removeCruft() is applied only to the three text fields,
    // and archive and self are written as the database returns them.
    sql = "select email,name,domain,archive,self from address order by email; ";
    try (Statement s = db.createStatement()) {
      if (s.execute(sql)) {
        ResultSet rs = s.getResultSet();

        while (rs.next()) {
          String email = rs.getString("email");
          String name = rs.getString("name");
          String domain = rs.getString("domain");
          email = DomainName.removeCruft(email);
          name = DomainName.removeCruft(name);
          domain = DomainName.removeCruft(domain);

          csv.putField(email);
          csv.putField(name);
          csv.putField(domain);
          csv.putField(rs.getString("archive"));
          csv.putField(rs.getString("self"));
          csv.putLine();
          count++;
        }

        rs.close();

      } else re.error(sql + " didn't return a ResultSet");
    } catch (SQLException e) {
      // A non-fatal SQL error is passed over, and the count returned covers only the rows written
      // before it.
      if (fatalSQLError(e)) {
        re.error(getError());
      }
    }
    /*
     * Close the output file.
     */
    csv.close();
    if (debug > 0)
      re.trace(
        count
          + " = backupAddresses("
          + backupFile
          + ","
          + appName
          + ","
          + version
          + ")");

    return count;
  }

  /**
   * Clear the deletion control flag in the database. This is used after any
   * and all backups, as it is used as a sanity check against the number of
   * deletions that have occurred between successive backups.
   */
  public void clearDeletionFlag() {
    ControlFlag df = new ControlFlag(ControlFlag.DELETION_EVENT, db, debug, re);
    try {
      df.clear();
      // The cleared flag is committed at once, so it persists even if nothing else in the session
      // is committed.
      db.commit();
    } catch (SQLException e) {
      sql = df.getSQL();
      if (fatalSQLError(e)) {
        re.error(getError());
      }
    }
  }

  /**
   * Return the state of the deletion control flag in the database.
   */
  public boolean deletionsFlagSet() {
    // The default is true, so a flag that cannot be read counts as set.
    boolean isSet = true;
    ControlFlag df = new ControlFlag(ControlFlag.DELETION_EVENT, db, debug, re);
    try {
      isSet = df.isSet();
    } catch (SQLException e) {
      sql = df.getSQL();
      if (fatalSQLError(e)) {
        re.error(getError());
      }
    }
    return isSet;
  }

  /**
   * Read each message that is currently in the database, and write it out
   * to the designated file for safekeeping.
   */

  public int fullMessageBackup(BackupFile backupFile,
                     BackupFile backupList) {
    int messages = 0;
    int count = 0;

    if (debug > 1)
      re.trace("fullMessageBackup(" + backupFile + "," + backupList + ")");

    // The statements must be prepared before writeMessages() uses fetchStatement.
    prepareSQL();

    /*
     * Delete any previous backup file.
     */
    backupFile.delete();

    /*
     * Get a list of the messages numbers from the database, and
     * write them to the backup list file.
     */
    messages = buildMessageList(backupList);

    /*
     * Read the archive files list, and write out each one.
     */

    try (BufferedReader br = new BufferedReader(new FileReader(backupList.getFile()))) {
      // Passing the total message count as the increment size, with nothing skipped, lets one call
      // write every listed message into the single file.
      count = writeMessages(br, backupFile.toString(), 0, messages);
    } catch (IOException e) {
      re.error("Error:" + e.getMessage() + " reading " + backupList);
    }

    // A shortfall is reported, but the database count is still returned rather than the number
    // written.
    if (messages != count)
      re.error(
        "Error: "
          + messages
          + " messages found in the database, but only "
          + count
          + " were backed up");

    if (debug > 0)
      re.trace(
        count + " = fullMessageBackup(" + backupFile + "," + backupList + ")");

    return messages;
  }

  /**
   * Read the given number of messages (in a way similar to the full backups)
   * and keep monitoring the number written. After each increment goes past the
   * preset message count, start a new output file, and restart the count.
   */

  public int incrementalMessageBackup(
    BackupFile backupList,
    IncrementControl control,
    int perIncrement) {
    int messages = 0;
    int count = 0;
    int restarted = 0;
    int recs = 0;

    if (debug > 1) {
      re.trace(
        "incrementalMessageBackup("
          + backupList
          + ","
          + control
          + ","
          + perIncrement
          + ")");
    }

    prepareSQL();

    /*
     * Get a list of the messages numbers from the database, and
     * write them to the backup list file.
     */
    messages = buildMessageList(backupList);

    /*
     * Read the archive files list, restart at the message that was
     * last saved, and write out each one.
     */

    try (BufferedReader br = new BufferedReader(new FileReader(backupList.getFile()))) {
      // This skips list lines up to and including the last number already saved, counting each
      // one. With list 3, 7, 9, 12 and a restart value of 7, it reads 3 and 7, count becomes 2,
      // and writing resumes at 9. A restart value of 0 skips nothing. If 7 was deleted since, 9
      // is put back for writing, and the skip ends at the end of the list.
      restarted = control.getLastSDBK();

      while (recs < restarted) {
        br.mark(100);
        String line = br.readLine();
        if (line == null) break;
        recs = Integer.parseInt(line);
        if (recs > restarted) {
          br.reset();
          break;
        }
        count++;
      }

      // A full increment takes no more messages, so new ones start the next increment. Without
      // this, count % perIncrement would read the full increment as empty and overfill it.
      if (count < messages && control.getMessageCount() >= perIncrement) control.addIncrement();

      control.report(IncrementControl.STARTING);

      while (count < messages) {
        // The control is marked inconsistent before writing and consistent only after update. An
        // interrupted increment is therefore left marked inconsistent.
        control.setConsistent(false);
        // Passing count lets writeMessages() top up a partly filled increment. With 100 per
        // increment and 250 already saved, it writes 50 more into the current file. Later
        // increments start at 300 % 100 = 0 and take 100 each.
        recs = writeMessages(br, control.getIncrementName(), count, perIncrement);
        // Nothing written means the list ran out early, after a fetch that failed: stop before
        // the control is updated, and report the shortfall below.
        if (recs == 0) break;
        control.update(control.getMessageCount() + recs, lastSdbk);
        control.setConsistent(true);
        control.write();
        control.report(IncrementControl.SAVED);
        count += recs;

        // A new increment is opened only while messages remain, so no empty final increment is
        // made.
        if (count < messages) {
          control.addIncrement();
          control.setConsistent(false);
          control.write();
          control.report(IncrementControl.STARTING);
        }

      }

    } catch (IOException e) {
      re.error("Error:" + e.getMessage() + " reading " + backupList);
    }

    if (messages != count)
      re.error(
        "Error: "
          + messages
          + " messages found in the database, but only "
          + count
          + " were backed up");

    if (debug > 0) {
      re.trace(
        count
          + " = incrementalMessageBackup("
          + backupList
          + ","
          + control
          + ","
          + perIncrement
          + ")");
    }
    return messages;
  }

  /**
   * Return the number of modified messages.
   * This must be called after a backup so that all the messages are read.
   */
  public int getRepairCount() {
    // This is a running total for this instance, not for the last backup only.
    return msgsFixed;
  }

  /**
   * Return the number of modifications actually performed.
   * This must be called after a backup so that all the messages are read.
   */
  public int getFixCount() {
    return fixesMade;
  }

  /**
   * Read the addresses.csv file and perform the required updates or inserts
   * at an address level.
   */
  public int restoreAddresses(BackupFile backupFile, boolean preview) {
    int count = 0;
    CSV csv = new CSV();
    String line = null;

    if (debug > 1)
      re.trace("restoreAddresses(" + backupFile + "," + preview + ")");

    csv.setDebug(debug - 2);
    try {
      csv.open(backupFile.getFile(), 1);
      prepareSQL();

      while ((line = csv.getLine()) != null) {
        // Lines starting with '#' are the header comments written by
        // outputAddressHeaderComments(). They are neither restored nor counted.
        if (line.charAt(0) != '#') {
          String email = csv.getField(0);
          String name = csv.getField(1);
          String domain = csv.getField(2);
          String archive = csv.getField(3);
          String self = csv.getField(4);

          // Preview writes nothing to the database. Addresses already present are passed over
          // silently, and only new ones are traced.
          if (preview)
            if (addressExists(email)) {
            } else {
              boolean archiveFlag = convertToBoolean(archive);
              boolean selfFlag = convertToBoolean(self);
              String archiveText = archiveFlag ? "archivable" : "not archived";
              String selfText = selfFlag ? "self" : "not self";
              re.trace(
                (count + 1)
                  + ": "
                  + email
                  + " \""
                  + name
                  + "\" "
                  + archiveText
                  + " "
                  + selfText);
            } else {
            if (addressExists(email))
              updateAddress(email, name, domain, archive, self);
            else
              insertAddress(email, name, domain, archive, self);
            // Each address is committed on its own, so a later failure does not undo earlier
            // restored lines.
            commitRestore();
          }
          // count includes every data line, existing or new. The preview numbering count + 1 is
          // therefore the data-line position.
          count++;
        }
      }
      csv.close();
    } catch (CSVException e) {
      re.error(
        "Error: "
          + e.getMessage()
          + "       at line "
          + count
          + ", ["
          + line
          + "]");
    }

    if (debug > 0)
      re.trace(count + " = restoreAddresses(" + backupFile + ")");
    return count;
  }

  /**
   * Checks for an existing address.
   */
  private boolean addressExists(String email) {
    boolean exists = false;

    if (debug > 2) re.trace("addressExists(" + email + ") started");

    try {
      existanceTest.setString(1, email);
      ResultSet rs = existanceTest.executeQuery();
      if (rs != null) {
        rs.next();
        // count(*) always returns exactly one row. The result stays false if the query fails.
        exists = (rs.getInt(1) > 0);
        rs.close();
      } else {
        re.error(existsSQL + " didn't return a ResultSet for " + email);

      }
    } catch (SQLException e) {
      if (fatalSQLError(existsSQL, e)) {
        re.error(getError());
      }
    }

    if (debug > 1) re.trace(exists + " = addressExists(" + email + ")");

    return exists;
  }

  /**
   * Query the database for the message numbers.
   * The numbers are used to select the message bodies for backup.
   */

  private int buildMessageList(BackupFile backupList) {
    int count = 0;

    // The numbers are written in ascending order, one per line. The incremental restart scan
    // depends on this order.
    sql = "select sdbk from message order by sdbk; ";
    // Any earlier list file is overwritten.
    try (FileWriter fw = new FileWriter(backupList.getFile())) {
      Statement s = db.createStatement();

      if (s.execute(sql)) {
        ResultSet rs = s.getResultSet();

        while (rs.next()) {
          String sdbkLine = rs.getString("sdbk") + "\n";
          fw.write(sdbkLine, 0, sdbkLine.length());
          count++;
        }

        rs.close();
        s.close();
      } else
        re.error(sql + " didn't return a ResultSet");
    } catch (SQLException e) {
      if (fatalSQLError(e)) {
        re.error(getError());
      }
    } catch (IOException e) {
      re.error(
        "Error:" + e.getMessage() + " writing " + backupList);
    }

    if (debug > 1)
      re.trace(count + " = buildMessageList(" + backupList + ")");

    return count;
  }

  /**
   * When done and finished, make it final.
   */
  private void commitRestore() {
    if (debug > 1)
      re.trace("commitRestore()");
    try {
      db.commit();
    } catch (SQLException e) {
      if (fatalSQLError("db.commit()", e)) {
        re.error(getError());
      }
    }

  }

  /**
   * Convert a string to a boolean.
   */
  private boolean convertToBoolean(String value) {
    boolean result = false;

    // An empty string gives false. A first character of 't', 'T' or NUL gives true, so "true" and
    // "T" give true while "false" and "f" give false.
    if (value.length() > 0) {
      char first = value.charAt(0);
      result = (first == 't' || first == 'T' || first == 0x00);
    }

    if (debug > 2) re.trace(result + " = convertToBoolean(" + value + ")");
    return result;

  }

  /**
   * Insert a new address.
   */

  private void insertAddress(String email,
                             String name,
                             String domain,
                             String archive,
                             String self) {
    String details = email + "," + name + "," + domain + "," + archive + "," + self;

    if (debug > 2) re.trace("insertAddress(" + details + ") started");
    boolean archiveFlag = convertToBoolean(archive);
    boolean selfFlag = convertToBoolean(self);

    // Only addresses whose archive flag is false are inserted, so column 5 is always false here.
    // Archivable ones are traced as skipped.
    if (!archiveFlag) {
      int sdbk;

      try {
        sdbk = getNextInSeq();
        insertStatement.setInt(1, sdbk);
        insertStatement.setString(2, email);
        insertStatement.setString(3, name);
        insertStatement.setString(4, domain);
        insertStatement.setBoolean(5, archiveFlag);
        insertStatement.setBoolean(6, selfFlag);
        int changes = insertStatement.executeUpdate();
        if (changes == 1) {
          // Successful inserts and skips are traced whatever the debug level.
          re.trace("Inserted: "+details);
        }
        else
          re.error(insertSQL + " didn't do the insert for " + details);

      } catch (SQLException e) {
        if (fatalSQLError(insertSQL, e)) {
          re.error(getError());
        }

      }

    } else {
      re.trace("Skipped:  " + details);
    }

    if (debug > 1) re.trace("insertAddress(" + details + ")");
    return;
  }

  /**
   * Write some comment lines at the top of the address list.
   * These include the application name, its version and the date.
   */
  private void outputAddressHeaderComments(CSV csv,
                                           String appName,
                                           String version)
                                    throws CSVException {
    if (debug > 1)
      re.trace(
        "outputAddressHeaderComments(CSV," + appName + "," + version + ")");

    Date date = new Date();
    String formatted = new SimpleDateFormat(
    "dd MMM yyyy, HH:mm:ss").format(date);

    csv.putField("# Created by "+appName+" v"+version+" at "+formatted);
    csv.putLine();
    // "# Fields: email" is the first field of the second line. That line therefore begins with '#'
    // and is skipped on restore.
    csv.putField("# Fields: email");
    csv.putField("name");
    csv.putField("domain");
    csv.putField("archive");
    csv.putField("self");
    csv.putLine();
  }

  /**
   * Define and prepare the SQL statements that will be used for the backup
   * and restore operations.
   */
  private void prepareSQL() {
    // which holds the statement being prepared, so an error report names the one that failed.
    String which = null;

    if (debug > 1) re.trace("prepareSQL()");

    existsSQL = "select count(*) from address where email = ?;";
    insertSQL =
      "insert into address (sdbk,email,name,domain,archive,self)"
        + " values(?,?,?,?,?,?);";
    updateSQL =
      "update address set name=?, domain=?, archive=?, self=? "
        + "where email=?;";
    fetchSQL = "select content from message where sdbk=?";

    try {
      // Statements from an earlier backup or restore by this object are closed first.
      for (PreparedStatement old : new PreparedStatement[] {existanceTest, insertStatement,
                                                            updateStatement, fetchStatement}) {
        if (old != null) old.close();
      }
      which = existsSQL;
      existanceTest = db.prepareStatement(existsSQL);
      which = insertSQL;
      insertStatement = db.prepareStatement(insertSQL);
      which = updateSQL;
      updateStatement = db.prepareStatement(updateSQL);
      which = fetchSQL;
      fetchStatement = db.prepareStatement(fetchSQL);
    } catch (SQLException e) {
      if (fatalSQLError(which, e)) {
        re.error(getError());
      }

    }
  }

  /**
   * Update an existing address.
   */

  private void updateAddress(String email,
                             String name,
                             String domain,
                             String archive,
                             String self) {
    String details = email + "," + name + "," + archive + "," + self;

    if (debug > 2) re.trace("updateAddress(" + details + ") started");
    boolean archiveFlag = convertToBoolean(archive);
    boolean selfFlag = convertToBoolean(self);

    try {
      updateStatement.setString(1, name);
      updateStatement.setString(2, domain);
      updateStatement.setBoolean(3, archiveFlag);
      updateStatement.setBoolean(4, selfFlag);
      // The e-mail address is the key and is bound last, after the four columns it updates.
      updateStatement.setString(5, email);

      int changes = updateStatement.executeUpdate();
      if (changes != 1)
        re.error(updateSQL + " didn't do the insert for " + details);

    } catch (SQLException e) {
      if (fatalSQLError(updateSQL, e)) {
        re.error(getError());
      }

    }

    if (debug > 1) re.trace("updateAddress(" + details + ")");
    return;
  }

  /**
   * Write messages to a backup file, repairing any that need it.
   * Writing stops at the end of the current increment or of the list.
   */

  private int writeMessages(BufferedReader br,
                   String outFile,
                   int skipped,
                   int incrementSize)
                   throws IOException {
    int passed = 0;
    Integer sdbk = null;
    // position within the current increment
    int count = (incrementSize > 0) ? skipped % incrementSize : 0;
    MessageWriter mr = new MessageWriter(debug, re);

    try {
      // A failed open is reported, but the loop still runs.
      if (!mr.open(outFile)) re.error("Error: " + mr.getError());

      boolean eof = false;

      // Writing stops when the increment is full or the list runs out. The reader is left at the
      // next unread line, so the following call carries on from there. An increment size of 0 or
      // less writes nothing.
      while (!eof && count < incrementSize) {
        String rec = br.readLine();
        eof = (rec == null);
        if (!eof) {
          sdbk = Integer.parseInt(rec);
          if (debug > 2)
            re.trace(
              "sdbk["
                + skipped
                + "] ="
                + sdbk);

          fetchStatement.setInt(1, sdbk);
          ResultSet rs = fetchStatement.executeQuery();
          if (rs != null) {
            rs.next();
            InputStream content =
              rs.getBinaryStream("content");

            ContentStore cs =
              new ContentStore(debug, re);
            cs.load(content);
            content.close();

            // msgsFixed counts repaired messages. fixesMade adds up the individual changes fix()
            // reports.
            if (cs.modificationNeeded()) {
              msgsFixed++;
              fixesMade += cs.fix();
            }

            if (debug > 3) {
              re.trace(
                "=============== Message is "
                  + cs.getSize()
                  + " bytes ===============");
              byte[] bytes = new byte[cs.getSize()];
              cs.read(bytes);
              // This uses the platform default character set and is only for the trace.
              re.trace(new String(bytes));
              re.trace("=============== Message end ===============");
            }

            ByteArrayInputStream bais =
              cs.getStream();
            if (!mr.write(bais))
              re.error("Error: " + mr.getError());

            bais.close();
            rs.close();
            count++;
            passed++;

          } else
            re.error(
              existsSQL
                + " didn't return a ResultSet for "
                + sdbk);
        }
      }

    } catch (SQLException e) {
      if (fatalSQLError(fetchSQL, e)) {
        re.error(getError());
      }
    }
    // Closed after a non-fatal failure too, so the messages written before it are kept.
    if (!mr.close())
      re.error("Error: " + mr.getError());
    // lastSdbk changes only when this call read a number. It then holds the last number read.
    if (sdbk != null)
      lastSdbk = sdbk;
    // Only messages written in this call are returned, not the lines skipped earlier.
    return passed;
  }
}

/* ====================  End of BackupAccess class  ===================== */
