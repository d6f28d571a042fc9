package com.welvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Window;
import java.io.File;
import java.io.FilePermission;
import java.nio.file.Files;
import java.security.Permission;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PLTester as its host drives it: it is created and initialized, its field and area are typed
 * into, Save is pressed and the message of the dialog that opens is read. Needs a display.
 */
class PLTesterTest {
    @TempDir
    File folder;

    /** Saves text to path through the applet and returns the message that it shows. */
    private String save(String path, String text) throws Exception {
        PLTester applet = new PLTester();
        applet.init();
        applet.jtf.setText(path);
        applet.jta.setText(text);
        // The click returns once the dialog is closed and the applet has finished saving.
        Thread click = new Thread(() -> {
            try {
                SwingUtilities.invokeAndWait(applet.jb::doClick);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        click.start();
        for (int tries = 0; tries < 3000; tries++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    SwingUtilities.invokeLater(window::dispose);
                    click.join(30000);
                    return (String) pane.getMessage();
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog opened");
    }

    @Test
    void saveWritesTheAreaToTheFile() throws Exception {
        File file = new File(folder, "saved.txt");
        assertEquals("Save Happened", save(file.getPath(), "first line\nsecond line"));
        assertEquals("first line\nsecond line", Files.readString(file.toPath()));
    }

    @Test
    void emptyPathOrAFullDiskIsAnIOException() throws Exception {
        assertEquals("IOException Happened", save("", "text"));
        // /dev/full opens, and refuses the text only when the writer flushes it.
        assertEquals("IOException Happened", save("/dev/full", "text"));
    }

    @Test
    void writeRefusedByTheHostIsASecurityViolation() throws Exception {
        File file = new File(folder, "refused.txt");
        // Like a host's sandbox, this security manager refuses the write to the file.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
                if (permission instanceof FilePermission && permission.getName().equals(file.getPath())) {
                    throw new SecurityException(permission.toString());
                }
            }
        });
        try {
            assertEquals("Security Violation Happened", save(file.getPath(), "text"));
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(file.exists());
    }
}
