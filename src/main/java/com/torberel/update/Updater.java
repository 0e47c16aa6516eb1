package com.torberel.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The Auto Updater
 *
 */
public class Updater {

    /**
     * tell the updater tool to start replacing files
     */
    public static void runUpdate (final HashMap updatedFiles, final HashMap logsMap){

        // Runs on its own thread, so this returns at once. Keys are downloaded files, values are
        // the files they replace, and logsMap is keyed by those values.
        Thread t = new Thread (new Runnable() {
            public void run(){
                replaceFiles (updatedFiles, logsMap);
            }
        });
        t.start();
    }

    /**
     * replace files
     */
    @SuppressWarnings ("unchecked")
    private static void replaceFiles (HashMap updatedFiles, HashMap logsMap){

        boolean bShowNotUpdatedError=false, bShowOutOfLuckError=false;
        boolean bReplacingFile;
        File new_file, old_file, finishedFile, tmp2, log_key_file;

        if (updatedFiles==null) return;

        Iterator itr = updatedFiles.entrySet().iterator();

        //for each of the keys and values, delete the value and replace with the key
        while (itr.hasNext()) {
            Map.Entry me = (Map.Entry) itr.next ();

            new_file = (File) me.getKey ();
            old_file = (File) me.getValue ();
            // Keep the original map value for the logsMap lookup, since old_file is replaced by a
            // new File object below and the log map is keyed by the original.
            log_key_file = old_file;
            finishedFile = new File (old_file.getAbsolutePath ());
            tmp2 = new File (old_file.getAbsolutePath ()+".tmp2");

            // When the target does not exist yet, the new file is simply added: no backup is made
            // and nothing is deleted.
            bReplacingFile = old_file.exists ();

            if (bReplacingFile){
                old_file = makeDeleteable (old_file);
                makeWriteable (old_file);
            }

            try {
                long oldFileLen = -1;
                if (bReplacingFile){

                    //store old file len so it can be checked later
                    oldFileLen = old_file.length ();

                    //make copy of old file
                    copyFile (old_file, tmp2);

                    //make sure the file was backed up properly, if not use rename
                    if (!tmp2.exists () || tmp2.length ()!=oldFileLen)
                        old_file.renameTo (tmp2);

                }

                //if something is messed up with the back up, don't delete or update
                if (bReplacingFile && (!tmp2.exists () || tmp2.length ()!=oldFileLen)){
                    // Skip this entry and leave both the target and the downloaded file untouched.
                    bShowNotUpdatedError = true;
                    continue;
                }

                //delete old file
                if (bReplacingFile)
                    deleteFile (old_file);

                //do the actual replacing -- copy new file to location where old file was
                long newFileLen = new_file.length ();
                // If this copy throws, the rename and the undo below still run, so a deleted target
                // is put back from .tmp2.
                try {
                    copyFile (new_file, finishedFile);
                }
                catch (IOException e) {
                    System.err.println (" ERROR updating system files "+e);
                }

                //make sure the new file is the same length as it was
                //if not, rename instead
                if (!finishedFile.exists () || finishedFile.length ()!=newFileLen)
                    new_file.renameTo (finishedFile);

                //make sure the update worked properly, if not, undo what just happened and give error
                if (!finishedFile.exists () || finishedFile.length ()!=newFileLen){

                    //put the old stuff back
                    if (bReplacingFile){
                        try {
                            copyFile (tmp2, finishedFile);
                        }
                        catch (IOException e) {
                            System.err.println (" ERROR updating system files "+e);
                        }

                        if (!finishedFile.exists () || finishedFile.length ()!=oldFileLen)
                            tmp2.renameTo (finishedFile);

                        // The new file and the backup are removed only once the restored file
                        // matches the backup's length; otherwise .tmp2 is kept and the harsher
                        // error is shown.
                        if (finishedFile.exists () && finishedFile.length ()==oldFileLen){
                            deleteFile (new_file);
                            deleteFile (tmp2);
                            bShowNotUpdatedError = true;
                        }
                        else
                            bShowOutOfLuckError = true;
                    }
                    else{
                        deleteFile (new_file);
                        bShowNotUpdatedError = true;
                    }

                    continue;
                }

                System.out.println (" the finished file is "+finishedFile+" the logs are "+logsMap+" the old file is "+old_file);

                //update the log
                updateLog (finishedFile, (String) logsMap.get (log_key_file));

                //delete all temp or downloaded files after replace
                if (bReplacingFile) deleteFile (tmp2);
                deleteFile (new_file);


            }
            catch (Exception e) {
                bShowNotUpdatedError = true;
                System.err.println (" ERROR updating system files "+e);
            }
        }

        // Only one dialog is shown for the whole batch, with out-of-luck taking priority over
        // not-updated. An empty map reaches the success message, while a null map returns before
        // any dialog.
        if (bShowOutOfLuckError)
            showOutOfLuckError ();
        else if (bShowNotUpdatedError)
            showNotUpdatedError ();
        else
            showSuccessMessage ();

    }

    /**
     * show message letting user know something did not work
     * and he/she may have problems
     */
    private static void showOutOfLuckError (){

        String strMessage = "<html>PLEASE NOTE: There was a problem updating your system files. <p>"+
        "There is a chance that when you try to restart the program, <p>"+
        "nothing will happen. If if this is the case, please try and <p>"+
        "reinstall the program using your CD. NOTE: Your projects will <p>"+
        "not be deleted or affected in any way.";
        String strTitle = "Error Updating";
        showMessage (strMessage, strTitle, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * show message letting user know something did not work
     * and he/she may have problems
     */
    private static void showNotUpdatedError (){

        String strMessage = "<html>PLEASE NOTE: There was a problem updating your system files. <p>"+
        "Your program should not be affected, but in the off chance <p>"+
        "you cannot restart the program, please try and reinstall it <p>"+
        "using your CD. NOTE: Your projects will not be deleted or <p>"+
        "affected in any way.";
        String strTitle = "Update incomplete";
        showMessage (strMessage, strTitle, JOptionPane.WARNING_MESSAGE);
    }

    private static void showMessage (final String strMessage, final String strTitle, final int intMessageType){

        Thread thread = new Thread (new Runnable(){
            public void run(){
                JOptionPane.showMessageDialog (null, strMessage,
                        strTitle, intMessageType);
                // Every result dialog ends the JVM once it is dismissed.
                System.exit (0);

            }
        });
        // The Thread is only used as a Runnable here; invokeLater runs it on the Swing event
        // thread and never starts it.
        SwingUtilities.invokeLater (thread);
    }
    /**
     * Show success message
     */
    private static void showSuccessMessage (){
        String strMessage = "<html>The update was successful! Please restart the <p>" +
                "application to make sure everything is working properly.";
        String strTitle = "Update Success";
        showMessage(strMessage, strTitle, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * append the version to the log file of an updated file
     */
    private static void updateLog (File updatedFile, String ver){

        System.out.println (" updated file "+updatedFile+" version "+ver);

        File logFile = new File (updatedFile.getAbsolutePath ()+ ".log");

        System.out.println (" the log file is "+logFile);

        try{
            StringBuffer oldLog = new StringBuffer ();
            String str;

            //read the existing log before the writer truncates it
            if (logFile.exists ()){
                try (FileReader reader = new FileReader (logFile);
                        BufferedReader br = new BufferedReader (reader)) {

                    str = br.readLine ();
                    while (str!=null){
                        System.out.println (" string read in "+str);
                        oldLog.append (str+"\n");
                        str = br.readLine ();
                    }
                }

            }

            // The whole log is rewritten. Old lines keep their newline and the version is appended
            // without one. For example, writing "1.0" and then "1.1" gives "1.0\n1.1".
            // The writer is closed even when a write throws, so what was written is kept.
            try (FileWriter fWriter = new FileWriter (logFile)) {
                fWriter.write (oldLog.toString ());
                fWriter.write (ver);
                fWriter.flush ();
            }

        }
        catch (Exception e){
            System.err.println (" THERE WAS AN ERROR SAVING THE NEW LOG FILE "+e);
        }


    }


    /**
     * Error updating
     */
    public static void notUpdated ()
    {
        // Unlike showMessage, this dialog does not exit the program.
        Thread thread = new Thread (new Runnable(){
            public void run(){
                Object options[] = { "OK" };
                JOptionPane.showOptionDialog (null,
                        "<html>The update was unsuccessful! <p>Please try again or notify support@company.example.</p></html>",
                        "Error updating",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        options,
                        options[0]);
            }
        });
        SwingUtilities.invokeLater (thread);

    }

    /** deletes all the files within the specified directory and then
     * deletes the directory.
     */
    public static boolean deleteDir(File dir) {

        //check to make sure that the directory is not null
        if (dir==null) return false;

        //if it is a file that was passed in, use deleteFile
        if (dir.isFile())
            return deleteFile(dir);

        // listFiles returns null on an I/O error, in which case only the folder itself is tried.
        File[] files = dir.listFiles ();
        boolean deleted = true;

        if (files != null){
            // Nested folders are handled through deleteFile, which calls back into deleteDir. A
            // failure is recorded but does not stop the remaining deletes.
            for (int ct=0; ct<files.length; ct++){

                //delete files within folder
                if ( !deleteFile(files[ct]))
                    deleted = false;
            }
        }

        //delete the actual folder
        if ( !dir.delete())
            deleted = false;

        return deleted;
    }


    /**
     * Removes file from physical drive.  If the file is a directory,
     * it deletes all files within that directory
     */
    public static boolean deleteFile(File file) {

        //check to make sure that the directory is not null
        if (file==null) return false;

        // A directory is handed to deleteDir so that its contents are removed first.
        if (file.isDirectory()) return deleteDir(file);

        //if the file cannot be deleted, attemp to make it deleteable
        boolean deleted =  file.delete ();
        // Retry once with a fresh File for the same absolute path.
        if (!deleted){
            file = makeDeleteable(file);
            deleted = file.delete();
        }
        return deleted;
    }

    /**
     * makes file deleteable for whatnot.
     *
     */
    public static File makeDeleteable(File file) {

        File deleteableFile = null;

        // The result always points at the same absolute path as the input.
        deleteableFile = new File(file.getAbsolutePath());

        return deleteableFile;
    }

    /**
     * makes file writeable for whatnot.
     *
     */
    public static boolean makeWriteable(File file) {

        // Reports only whether the file can be written now; permissions are not changed.
        return file.canWrite ();

    }

    /** copies one file to another
     *
     */
    public static void copyFile (File from, File to) throws IOException
    {
        // Opening the output creates the target or truncates an existing one. Both streams are
        // closed even when a read or write throws.
        try (FileInputStream in = new FileInputStream(from);
                FileOutputStream out = new FileOutputStream (to)) {

            byte buffer[] = new byte[1024];

            int read;

            while((read = in.read(buffer)) != -1)
            {
                out.write (buffer, 0, read);

            }

            out.flush ();
        }
    }


    //  copies one file/directory to another
    public static void copyDirectory(File from, File to) throws IOException {

        //if either file is null
        if (from==null || to==null)
            throw(new IOException ("One or more of the files is null "));

        //if the to folder does not exist, create it
        if (! to.exists()) to.mkdirs ();

        //if it is a file, not a folder
        if (! to.isDirectory ())
            throw(new IOException ("The file being copied to is not a folder"));

        //create a list of all files within the specified directory to copy
        File[] fileList = from.listFiles ();

        // from must be an existing directory, because listFiles returns null otherwise. Subfolders
        // are copied recursively under the same name.
        for (int i=0; i<fileList.length; i++){
            if (fileList[i].isDirectory ()) copyDirectory(fileList[i], new File (to, fileList[i].getName ()));
            else
                copyFile(fileList[i], new File (to, fileList[i].getName ()));
        }
    }
}
