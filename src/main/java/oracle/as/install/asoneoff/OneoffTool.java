/*
 * Applies every zip patch archive found in a home's oneoffpatches folder, one at a time, and
 * returns one result message per archive. For each archive, executeOneoffTool writes a single
 * opatch command into a temp script and runs it through exec. The script's stdout and stderr are
 * captured into buffers by waitForCompletion. waitForCompletion sleeps for the timeout while two
 * reader threads collect the output, and it treats an interrupt of that sleep as the process
 * having finished. The static originalInvLoc is shared by all calls and keeps its last value
 * between them.
 */
package oracle.as.install.asoneoff;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;

public class OneoffTool {


    /**
     * Shared by all static methods; patch results and failures go here as well as to standard
     * output.
     */
    private static Logger logger = Logger.getLogger("oracle.as.install.engine");
    /**
     * Assigned only on non-Windows, from a system property re-read before every archive. Because
     * it is static, a value read in one call remains set for later calls in the same JVM.
     */
    private static String originalInvLoc = null;
    /**
     * Every member is static, so no instance state is ever used.
     */
    private OneoffTool(){
        
    }

    /**
     * Executes a command in a separate process and waits for the process to complete.
     * 
     * @param command command string, split on whitespace; a command that names an existing file,
     *        such as the temp script, is run as it is, so a space in its path does not split it.
     * @param timeoutMillis in milliseconds. If timeout value <= 0 then the code waits until process completion.
     * @param sbStdout receives the output produced by the std output of the command.
     * @param sbStderr receives the output produced by the std error of the command.
     * @return the exit code of the process.
     * @throws IOException
     */
    public static int exec(String command, long timeoutMillis, StringBuffer sbStdout, StringBuffer sbStderr) throws IOException 
    {
        if (command == null) {
            throw new IllegalArgumentException("NULL Command");
        }
        
        // A zero or negative timeout becomes Long.MAX_VALUE, so the sleep in waitForCompletion is
        // in practice unbounded.
        if (timeoutMillis <= 0) {
            timeoutMillis = Long.MAX_VALUE;
        }
        
        StringBuilder cmdStr = new StringBuilder();
        cmdStr.append("[ProcessManager] ");
        cmdStr.append("Invoking:");
        cmdStr.append(command);

        System.out.println(cmdStr.toString());
        
        Runtime runtime = Runtime.getRuntime();
        // The script path itself is the command, so the script must already be runnable by the
        // operating system.
        Process p = new File(command).isFile() ? runtime.exec(new String[] { command }) : runtime.exec(command);
        return waitForCompletion(p, timeoutMillis, sbStdout, sbStderr);
    }
    
    /**
     * Blocks until the given process is finished. Returns the exit code of the finished process.
     */
    public static int waitForCompletion(Process process, long timeoutMillis, 
                                        StringBuffer sbStdout, StringBuffer sbStderr)
    {
        if (process == null) {
            throw new IllegalArgumentException("process cannot be null");
        }
        
        if (timeoutMillis <= 0) {
            timeoutMillis = Long.MAX_VALUE;
        }

        boolean timedOut = false;
        int retVal = -1;

        Thread mainThread = Thread.currentThread();
        // Only the stdout reader is handed the calling thread, so the caller's sleep can be
        // interrupted through it; the stderr reader gets null.
        Thread stdoutThread = new ProcessBufferThread(process, 1, 
                                                      sbStdout, mainThread);
        Thread stderrThread = new ProcessBufferThread(process, 2, 
                                                      sbStderr, null);
        stdoutThread.start();
        stderrThread.start();

        // The stdout reader is given this thread so it can interrupt the sleep when the process is done
        try {
            // If the full timeout elapses without an interrupt, the process is taken as hung. It
            // is destroyed, and a RuntimeException is thrown instead of returning an exit code.
            // The stdout reader is stopped, and an interrupt it sent as the sleep ended is cleared.
            Thread.sleep(timeoutMillis);
            timedOut = true;
            process.destroy();
            stdoutThread.interrupt();
            Thread.interrupted();
        }
        catch (InterruptedException ex) {
            // The exit code is read only on the interrupt path, which is the only path that
            // returns normally.
            retVal = process.exitValue();
        }

        if (timedOut) {
            String msg = "Timed out (" + timeoutMillis + " milliseconds) waiting for process to complete";
            // In executeOneoffTool this exception is caught outside the patch loop, so a
            // ten-minute timeout on one archive ends processing of every archive after it.
            throw new RuntimeException(msg);
        }

        return retVal;
    }
    
    /**
     * Converts a command string array into a single string, each value quoted and separated by a space,
     * e.g. {"cmdRm", "-f", "blah.txt"} becomes [ "cmdRm" "-f" "blah.txt" ]
     */
    public static String commandArrayToString(String[] values)
    {

        // A null array renders as "[ null ]", and a null element renders as empty quotes; for
        // example, {"a", null} gives [ "a" "" ].
        if (values == null) {
            return "[ null ]";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("[ ");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            String value = values[i];
            sb.append('"');
            if (value != null) {
                sb.append(value);
            }
            sb.append('"');
        }
        sb.append(" ]");
        return sb.toString();
    }
    /**
     * Runs against a fixed home path and discards the returned messages.
     */
    public static void main(String[] args) {
        executeOneoffTool("C:\\oneofftool\\orahome");

    }
/**
 * Method to execute any opatch files present in the oneoff directory
 * @param oh Oracle home
 * @return messages describing the result of each patch
 */
    public static ArrayList executeOneoffTool(String oh) {
        // Passing null for jrePath means no -jre option is added to any command.
        return executeOneoffTool(oh, null);
    }
    
    /**
     * Method to execute any opatch files present in the oneoff directory with jrePath
     * @param oh Oracle home
     * @param jrePath JRE passed to opatch, may be null
     * @return messages describing the result of each patch
     */
    public static ArrayList executeOneoffTool(String oh, String jrePath) {

        System.out.println("Entering executeOneoffTool method");
        String oneoffFolder = "";
        String tempSetupScript = "";
        String[] opatchFiles = null;
       
        ArrayList<String> messages = new ArrayList<String>();

        oneoffFolder = oh + File.separator + "oneoffpatches";
        System.out.println("oneoffFolder :" + oneoffFolder);
        logger.log(ODLLevel.FINE, "Oneofff Folder is " + oneoffFolder);
        try {
            // If the listing throws a RuntimeException, it is logged and opatchFiles stays null,
            // so the method reports that there are no patches and returns an empty list.
            opatchFiles = FileUtil.doFileFilterListing(oneoffFolder, "zip");
        } catch (RuntimeException e1) {
            logger.log(ODLLevel.WARNING, "Opatch files are not rertrived" + e1);
        }
        if (opatchFiles != null && opatchFiles.length != 0) {
            // Looks up a temp directory in this order: TMP, then TEMP, then java.io.tmpdir. A
            // blank value counts as unset.
            String tmpDir = System.getenv("TMP");
            if (tmpDir == null || tmpDir.trim().equals("")) {
                tmpDir = System.getenv("TEMP");
            }

            if (tmpDir == null || tmpDir.trim().equals("")) {
                tmpDir = System.getProperty("java.io.tmpdir");
            }

            try {

                if (GenUtil.isWindowsPlatform()) {
                    System.out.println("Entering windows");
                    logger.log(ODLLevel.FINE, "Creating script for windows platforms");
                    // The script is created anew under a unique, unguessable name, so no run reuses a
                    // script file that already exists.
                    tempSetupScript = File.createTempFile("tmpOneoffTool", ".bat", new File(tmpDir)).getPath();


                } else {
                    System.out.println("Entering Linux or other platforms");
                    logger.log(ODLLevel.FINE, "Creating script for non-windows platforms");
                    System.out.println("Changing file permissions");
                    tempSetupScript = File.createTempFile("tmpOneoffTool", ".sh", new File(tmpDir)).getPath();

                }


                System.out.println("OneoffTool  Script Location: " + tempSetupScript);

                File createOneoffToolFile = new File(tempSetupScript);


                FileUtil.changePermissionRecurse(createOneoffToolFile, 0);
             
               
                for (int i = 0; i < opatchFiles.length; ++i) {


                    String opatchFile = opatchFiles[i];

                    // FileWriter truncates the file, so the single script is rewritten for each
                    // archive and only ever holds the current command.
                    PrintWriter out = new PrintWriter(new FileWriter(createOneoffToolFile));
                    if (!GenUtil.isWindowsPlatform()) {
                        originalInvLoc = System.getProperty("oracle.installer.invPtrLoc");
                        // The shebang line is written only on non-Windows; on Windows the .bat
                        // extension decides how the script runs.
                        out.println("#!/bin/sh");

                    }
                    // Each path is passed through quoteArg, so spaces or quote characters in the
                    // home, archive or JRE path stay as one argument in the script.
                    StringBuilder opatchCommand =
                        new StringBuilder(quoteArg(oh + File.separator + "OPatch" + File.separator + "opatch") + " apply " + quoteArg(opatchFile) +
                                          " -oh " + quoteArg(oh) + " -silent");

                    if (originalInvLoc != null) {
                        opatchCommand.append(" -invPtrLoc " + quoteArg(originalInvLoc));
                    }

                    if (jrePath != null) {
                        opatchCommand.append(" -jre " + quoteArg(jrePath));
                    }
                        
                    out.println(opatchCommand);

                    out.flush();
                    out.close();

                    System.out.println("oneoff command is: " + opatchCommand);

                    FileUtil.changePermissionRecurse(createOneoffToolFile, 0);


                    StringBuffer sbStdout = new StringBuffer();
                    StringBuffer sbStderr = new StringBuffer();


                    // Each archive gets a ten-minute timeout. The exit code is discarded, and
                    // success is judged from stderr alone.
                    exec(tempSetupScript, 600000L, sbStdout, sbStderr);
                    
                    //---------- LOG THE COMMAND OUTPUT
                    System.out.println("    stdout=[" + sbStdout.toString() + "]    ");
                    logger.log(ODLLevel.INFO, "    stdout=[" + sbStdout.toString() + "]    ");
                    System.out.println("    stderr=[" + sbStderr.toString() + "]    ");
                    logger.log(ODLLevel.INFO, "    stderr=[" + sbStderr.toString() + "]    ");
                    System.out.println("sbStderr.length():" + sbStderr.length());

                    // Stderr shorter than three characters, such as a lone line break, counts as
                    // empty and is reported as a success. Anything longer is copied into the
                    // message as the failure text.
                    if (sbStderr.length() < 3) {
                        System.out.println("sbStderr is empty");
                        messages.add("Applying patch " + opatchFiles[i] + " and the " +
                                     "Opatch applied sucessfully ");
                    } else {
                        messages.add("Applying patch " + opatchFiles[i] + " and the  " + sbStderr.toString() + " ");
                    }

                    System.out.println(messages.toString());
                }

                //After apply all opatch Delete the script
                FileUtil.removeFile(createOneoffToolFile);
            
            } catch (Exception e) {

                // Messages added before the failure are still returned, and the failing archive
                // and every archive after it get the error as their message.
                e.printStackTrace();
                for (int i = messages.size(); i < opatchFiles.length; ++i) {
                    messages.add("Applying patch " + opatchFiles[i] + " and the  " + e + " ");
                }
                FileUtil.removeFile(new File(tempSetupScript));

            }

        } else {
            logger.log(ODLLevel.INFO, "There are no oneoffpatches in the oneoff folder");
        }
        return messages;
    }
    /**
     * On Windows, the value is wrapped in double quotes and each % is doubled, so 50%off becomes
     * "50%%off". Elsewhere, it is wrapped in single quotes and each ' becomes '\'', so O'Neil
     * becomes 'O'\''Neil'.
     */
    private static String quoteArg(String value) {
        if (GenUtil.isWindowsPlatform()) {
            return "\"" + value.replace("%", "%%") + "\"";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Joins the parts with no quoting and leaves a trailing space. For example, ("p.zip",
     * "opatch", "/oh") gives "opatch apply p.zip -oh /oh -silent ".
     */
    private static StringBuffer createCmd(String opatchFile, String command, String oh) {

        StringBuffer strCommand = new StringBuffer();
        strCommand.append(command);
        strCommand.append(" apply ");
        strCommand.append(opatchFile);
        strCommand.append(" -oh ");
        strCommand.append(oh);
        strCommand.append(" -silent ");
        return strCommand;

    }

}
