/*
 * Runs GrFingerAppletInstaller through its whole use with no applet: it extracts the named zip
 * from the classpath into GR_APPLET_TMP under the temp folder, loads the native library from
 * there, copies the licence and deletes every copied file. A zip that can't be found must fail
 * with IOException.
 */
package com.welvifen.grFinger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/**
 * GrFingerAppletInstaller as an applet's code uses it, with the stand-in's GrFingerJava.zip at the
 * root of the test classpath.
 */
class GrFingerAppletInstallerTest {

    @Test
    void installsLoadsAndRemovesTheNativeLibrary() throws Throwable {
        // The null first argument is accepted; only the zip name matters here.
        GrFingerAppletInstaller installer = new GrFingerAppletInstaller(null, "GrFingerJava.zip");
        File folder = new File(System.getProperty("java.io.tmpdir"), "GR_APPLET_TMP");
        assertEquals(folder.getPath(), installer.getDestDirectory());

        installer.copyAndExtractZip();
        File library = new File(folder, "libGrFingerJava.so");
        assertTrue(library.isFile());
        // getCopiedFiles is static, so it records the copies that deleteCopiedFiles removes at the
        // end.
        assertTrue(GrFingerAppletInstaller.getCopiedFiles().contains(library));

        installer.loadDll("GrFingerJava");
        GrFinger grFinger = installer.getGrFinger();
        assertEquals(Version.GRFINGER_FREE, grFinger.getVersion().getLicenseType());
        // Ending the session lets later tests start their own GrFinger.
        grFinger.finalize();

        // The licence lands under GrFingerLicenseAgreement.txt, not under the name passed in.
        installer.copyLicense("GrFingerLicense.txt");
        File license = new File(folder, "GrFingerLicenseAgreement.txt");
        assertEquals("The licence agreement that the installer test copies.\n", Files.readString(license.toPath()));

        assertTrue(GrFingerAppletInstaller.deleteCopiedFiles());
        assertFalse(library.exists());
        assertFalse(license.exists());
    }

    @Test
    void missingZipFailsToExtract() throws IOException {
        GrFingerAppletInstaller installer = new GrFingerAppletInstaller(null, "Missing.zip");
        assertThrows(IOException.class, installer::copyAndExtractZip);
    }
}
