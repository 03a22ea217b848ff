package oracle.as.install.asoneoff;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * File helpers used by OneoffTool to find the patch archives and to handle its temp script.
 */
public class FileUtil {

    private FileUtil(){

    }

    /**
     * Lists the files of a folder whose names end in "." + ext, each as the folder's path joined
     * with the file name, in name order.
     * 
     * @param folder folder to list
     * @param ext file extension without the dot, e.g. "zip"
     * @return paths of the matching files
     * @throws RuntimeException if the folder cannot be listed, e.g. because it does not exist
     */
    public static String[] doFileFilterListing(String folder, String ext) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            throw new RuntimeException("Cannot list folder " + folder);
        }
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().endsWith("." + ext)) {
                paths.add(files[i].getPath());
            }
        }
        Collections.sort(paths);
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Makes a file, or a folder and everything below it, executable by its owner. A file that
     * does not exist is left alone.
     * 
     * @param file file or folder to change
     * @param level depth of file below the folder the recursion started from, 0 at the start
     */
    public static void changePermissionRecurse(File file, int level) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                changePermissionRecurse(children[i], level + 1);
            }
        }
        file.setExecutable(true);
    }

    /**
     * Deletes a file.
     */
    public static void removeFile(File file) {
        file.delete();
    }
}
