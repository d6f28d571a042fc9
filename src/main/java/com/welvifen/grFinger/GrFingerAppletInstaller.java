package com.welvifen.grFinger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class should be used to automatize the native library loading
 * of GrFinger for the external JVM's.
 * It will copy all the necessary files to a temp directory and add
 * that directory to the variable java.library.path.
 */
public class GrFingerAppletInstaller {

    /**
     * This constructor creates a temporary directory to extract the 
     * native libraries to. This method will check to determine the 
     * temporary directory and create this directory if it is needed.
     * It will also specify the source of the native library files.
     * Another parameter is required (DLLZipName) in the constructor 
     * to know what is the file to be copied.
     *
     * @param installSourceDir resource directory holding the zip file
     * @param DLLZipName name of the zip file with the native libraries
     * @throws IOException if no temporary directory can be determined
     */
    public GrFingerAppletInstaller(String installSourceDir, String DLLZipName) throws IOException {
        /**
         * Checks if temporary directory variable isn't null
         */
        if (directoryDest == null || directoryDest == "") {
            /**
             * Falls back to the path of a freshly created temporary file
             */ 
            File temp = File.createTempFile("tempFile", ".txt");
            // Reached when java.io.tmpdir gave no value. The temp file is deleted at once, and
            // only its canonical path is kept as the base for the folder name.
            directoryDest = temp.getCanonicalPath();
            temp.delete();

            if (directoryDest == null || directoryDest == "") {
                throw new IOException("Could not find a valid temporary directory!");
            }
        }

        // The folder goes inside directoryDest whether or not that ends in a separator. For
        // example, "/tmp" and "/tmp/" both become "/tmp/GR_APPLET_TMP/" for the library path; the
        // trailing separator is removed below.
        directoryDest = new File(directoryDest, "GR_APPLET_TMP") + fileSeparator;
        File destination = new File(directoryDest);
        // mkdir returns false when the folder already exists; that result is ignored, so a folder
        // left from an earlier run is reused.
        destination.mkdir();
        // deleteOnExit removes a directory only if it is empty at exit. Deletions run in reverse
        // order of registration, so files registered later are deleted before this folder.
        destination.deleteOnExit();

        /**
         * Setting the native library path
         */
        System.setProperty("java.library.path", directoryDest + pathSeparator +
                System.getProperty("java.library.path"));

        /**
         * This can happen if the temporary directory was identified as 
         * C:\Temp\: as an example, then you remove the trailing separator.
         */
        int index = directoryDest.lastIndexOf(fileSeparator);
        if (index == directoryDest.length() - 1) {
            directoryDest = directoryDest.substring(0, index);
        }                  

        /**
         * Parsing the removal of quotes
         */
        index = directoryDest.indexOf('"');
        if (index != -1) {
            int index2 = directoryDest.lastIndexOf('"');
            directoryDest = directoryDest.substring(index + 1, index2);
        }
        // getResource resolves a name without a leading slash relative to this class's package. A
        // null source directory gives "/", the classpath root.
        if (installSourceDir != null) {
            this.installSourceDir = installSourceDir + "/";
        } else {
            this.installSourceDir = "/";
        }
        this.DllZipName = DLLZipName;

        /**
         * Clears the cached sys_paths of the ClassLoader so that the
         * updated java.library.path is read again
         */
        try {
            // sys_paths is the private static field in which ClassLoader caches the library
            // paths. Nulling it makes the next loadLibrary read java.library.path again, which
            // includes the folder prepended above. If the field is missing, as on Java 17, or
            // access is refused, the error is only printed, the constructor still succeeds, and
            // the new folder may not be searched.
            Field f = ClassLoader.class.getDeclaredField("sys_paths");

            f.setAccessible(true);
            // The target object is null because the field is static.
            f.set(null, null);
        } catch (Exception e) {
            System.out.println("Library path update not permitted" + e.getMessage());
        }
    }

    /**
     * This method attemps to load a dll with the provided name.
     * If the load action fails, the zip file is copied and extracted
     * and the load is tried once more.
     * @param dllName
     * @throws java.io.IOException
     * @throws java.lang.SecurityException
     * @throws java.lang.UnsatisfiedLinkError
     */
    public void loadDll(String dllName) throws IOException, SecurityException, UnsatisfiedLinkError {
        // The first attempt uses the current search path, so a library that is already reachable
        // is loaded without extracting anything.
        try {
            System.loadLibrary(dllName);
        } catch (SecurityException e) {
            // A security refusal is passed on unchanged and does not trigger extraction.
            throw e;

        } catch (UnsatisfiedLinkError ule) {
            /**
             * The library was not found: extract the zip into the
             * temp directory and try again.
             */
            copyAndExtractZip();
            // If this second attempt fails, the UnsatisfiedLinkError reaches the caller.
            System.loadLibrary(dllName);
        }
    }

    /**
     * This method copies and extract the zip file, provided it exists 
     * in the source directory. The zip is copied to the destination dir.
     * A IOException is thrown is any of the methods called inside 
     * this one fail.
     * @throws java.io.IOException
     */
    public void copyAndExtractZip() throws IOException {
        try {
            /**
             * Copying all of the files
             */
            String canonDLLZipName = directoryDest + fileSeparator + DllZipName;
            // getResource returns null when the zip is not found. copyURL then fails with a
            // NullPointerException, which the catch below turns into an IOException.
            copyURL(getClass().getResource(installSourceDir + DllZipName), canonDLLZipName);
            /**
             * Extracting the zip of GrFinger
             */
            unzip(directoryDest, directoryDest, DllZipName);

            /**
             * Remove the copied zip once it is extracted
             */
            File delZip = new File(canonDLLZipName);
            // The deleted zip stays in copyFiles; deleteCopiedFiles leaves entries for files that
            // no longer exist.
            delZip.delete();

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Non-IO failures become an IOException with a fixed message, and the original cause
            // is not attached.
            throw new IOException("Failed to copy and extract zipfile");
        }
    }

    /**
     * This method copies a file defined in its arguments to a 
     * pre-defined destination.
     * If it fails, an IOException is thrown.
     * @param fileName
     * @throws java.io.IOException
     */
    public void copyLicense(String fileName) throws IOException {
        /**
         * This method makes no attempt to do anything clever regarding 
         * failure. The failures will be captured by the calling routine.
         */
        try {
            // The target name is fixed whatever fileName is, so each call overwrites the license
            // copied before.
            String tempFileName = directoryDest + fileSeparator +
                    "GrFingerLicenseAgreement.txt";
            copyURL(getClass().getResource(installSourceDir +
                    fileName), tempFileName);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to copy license files");
        }
    }

    /**
     * This method copies a file in the pre-defined source to a 
     * pre-defined destination, defined by the urlname and filename 
     * arguments given respectively.
     * If it fails, an IOException is thrown.
     * @param url
     * @param fileName
     * @throws java.io.IOException
     */
    public void copyURL(URL url, String fileName) throws IOException {
        try {
            InputStream inStream = url.openStream();
            System.out.flush();

            File destFile = new File(fileName);
            destFile.deleteOnExit();

            /**
             * Added to the HashSet
             */
            copyFiles.add(destFile);
            // copyFiles is static, so files copied by every instance are tracked in one set.
            FileOutputStream out = new FileOutputStream(destFile);
            copyInputStream(inStream, out);

            inStream.close();
            out.close();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * This method extracts the zip file with the given file name 
     * from the source directory to a destination.
     * If it fails, an IOException is thrown.
     * @param srcDir
     * @param destDir
     * @param fileName
     * @throws java.io.IOException
     */
    public void unzip(String srcDir, String destDir, String fileName)
            throws IOException {

        try {
            String canonFile = srcDir + fileSeparator + fileName;
            ZipFile zipFile = new ZipFile(canonFile);
            Enumeration<? extends ZipEntry> e = zipFile.entries();

            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) {
                    // A single mkdir creates no parent folders, so a parent entry must come
                    // earlier in the zip.
                    File destFolder = new File(destDir + fileSeparator + entry.getName());
                    destFolder.mkdir();
                } else {
                    /**
                     * An entry that fails to extract is skipped
                     */
                    try {
                        // Any failure on a file entry, including a missing parent folder, is
                        // swallowed. The entry is then skipped and never added to copyFiles.
                        copyInputStream(zipFile.getInputStream(entry),
                                new BufferedOutputStream(new FileOutputStream(destDir + fileSeparator +
                                entry.getName())));

                        File destFile = new File(destDir + fileSeparator +
                                entry.getName());
                        copyFiles.add(destFile);
                        destFile.deleteOnExit();
                    } catch (Exception ex) {
                    }

                }
            }

            zipFile.close();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * This method can be used both to read from the in and write to the out.
     */
    private static final void copyInputStream(InputStream in, OutputStream out)
            throws IOException {
        /**
         * This method can be used both to read from the in 
         * and write to the out.
         */
        try {
            byte[] buffer = new byte[bufferTransferSize];
            int len;

            // read returns -1 at end of stream; a zero-length read writes nothing and the loop
            // goes on.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }

            // Both streams are closed here on success, so callers must not use them afterwards.
            in.close();
            out.close();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * This method creates and returns a new GrFinger session.
     * @return GrFinger
     * @throws com.welvifen.grFinger.GrErrorException
     */
    public GrFinger getGrFinger() throws GrErrorException {
        GrFinger grFinger = new GrFinger(directoryDest);

        /**
         * Every copied file is registered with the native library
         * to be deleted on exit
         */
        if (copyFiles.size() != 0) {
            // Every file in the static set is registered, including files copied by other
            // instances.
            Iterator<File> it = copyFiles.iterator();
            while (it.hasNext()) {
                /**
                 * Alternative method of deleting files on exit
                 */
                grFinger.getGrFingerNative().GrSetFileToKill_native(GrFinger.getCString(it.next().toString()));
            }
            // Called only when at least one file was registered.
            grFinger.getGrFingerNative().GrDoKillFilesOnExit_native();
        }
        return grFinger;
    }

    /**
     * This method overrides the finalize() method of the Object class 
     * and deletes all the initialized files from the list.
     */
    public void finalize() {
        System.gc();
        System.runFinalization();
        // copyFiles is static, so finalizing one instance deletes files copied by all instances.
        deleteCopiedFiles();
    }

    /**
     * This method returns the temporary directory the native
     * library files are extracted to.
     * @return destDir
     */
    public String getDestDirectory() {
        return directoryDest;
    }

    /**
     * This method returns the HashSet with all the 
     * files that were copied to the destination folder directoryDest.
     * @return copyFiles
     */
    public static HashSet<File> getCopiedFiles() {
        // Returns the live static set, so changes made by the caller change what gets deleted.
        return copyFiles;
    }

    /**
     * This method deletes all the files found in the copiedFiles HashSet.
     * This method should be used if GrFinger is explicitly closed, 
     * and not just when it exits.
     * It iterates thought the HashSet list, deleting the existing files
     * and removing the entries of the deleted ones.
     * @return ret false if an existing file could not be deleted
     */
    public static boolean deleteCopiedFiles() {
        Iterator<File> it = copyFiles.iterator();
        boolean ret = true;
        while (it.hasNext()) {
            File file = it.next();
            // A file that no longer exists keeps its entry and does not make the result false.
            if (file.exists()) {
                if (file.delete()) {
                    it.remove();
                } else {
                    // The entry is kept so a later call can try again.
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Sets the zip name of the native library files.
     * @param DLLZipName the zip name of the native library
     */
    public void setDllZipName(String DLLZipName) {
        this.DllZipName = DLLZipName;
    }

    /**
     * This method returns the name of the file that contains 
     * the native library files.
     * @return DLLZipName
     */
    public String getDllZipName() {
        return DllZipName;
    }

    /**
     * Sets the source directory where the permanent native library 
     * files should be copied from.
     * This directory is where the zip file with the native library 
     * files will be.
     * @param installSourceDir the source directory of the native library files
     */
    public void setInstallSourceDir(String installSourceDir) {
        // Unlike the constructor, this appends no "/", so the caller must supply the trailing
        // slash.
        this.installSourceDir = installSourceDir;
    }

    /**
     * This method returns the source directory that contains 
     * the permanent files.
     * @return installSourceDir
     */
    public String getInstallSourceDir() {
        return this.installSourceDir;
    }
    private String installSourceDir;
    /**
     * This is the starting value; the constructor appends the folder name and may replace the
     * base.
     */
    private String directoryDest = System.getProperty("java.io.tmpdir");
    private String DllZipName;
    /**
     * Read once when the class loads, so later changes to these properties are not seen.
     */
    private static String fileSeparator = System.getProperty("file.separator");
    private static String pathSeparator = System.getProperty("path.separator");
    /**
     * a HashSet collection is a list with duplicate-free elements
     * it contains files path+fileName
     */
    private static HashSet<File> copyFiles = new HashSet<>();
    private static int bufferTransferSize = 4096;
}
