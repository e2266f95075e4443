package ma.internals;

import java.io.File;

/**
 * This class handles the naming of the backup files used in the archive.
 * A file is named either directly or by a directory and a file name
 * within it.
 * Public Functions are:
 *   public BackupFile(String fileName)
 *   public BackupFile(String theDir,String ext)
 *   public void delete()
 *   public boolean exists()
 *   public File getFile()
 *   public boolean missingFileName()
 *   public String showExistance(String message)
 *   public String toString() 
 *   
 * There isn't any diagnostic output from this class since it doesn't do 
 * any work and the detailed trace is overkill.
 */

public class BackupFile {
  private String fileName = null;

  public BackupFile(String theFile) {
    fileName = theFile;
  }

  /**
   * If either part is null, fileName stays null and missingFileName() returns true. Callers should
   * check this first, since new File(null) throws NullPointerException.
   */
  public BackupFile(String theDir, String extension) {
    if ((theDir != null) && (extension != null))
      fileName = theDir + File.separator + extension;
  }

  public void delete() {
    // A missing file is left alone without error.
    if (exists())
      getFile().delete();
  }

  public boolean exists() {
    return new File(fileName).exists();
  }

  public File getFile() {
    return new File(fileName);
  }

  public boolean missingFileName() {
    return (fileName == null);
  }

  /**
   * The label is added only if the file exists. For example, showExistance("exists") gives
   * "/b/addresses.csv (exists)".
   */
  public String showExistance(String existance) {
    return fileName + (exists() ? " (" + existance + ")" : "");
  }

  public String toString() {
    return fileName;
  }
}
/* =====================  End of BackupFile class  ====================== */
