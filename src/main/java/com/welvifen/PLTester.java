/*
 * Swing applet that writes the text area's contents to the file whose path is typed into the text
 * field when Save is pressed. init lays out the three components and attaches the listener. Each
 * click opens the file fresh, replacing what it held, then reports success, a SecurityException or
 * an IOException in a dialog.
 */
package com.welvifen;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PLTester extends JApplet {
    JTextArea jta;
    JTextField jtf;
    JButton jb;

    public void init() {
        jta = new JTextArea();
        jtf = new JTextField();
        jb = new JButton("Save");

        Container c = getContentPane();
        c.add(new JScrollPane(jta), "Center");
        c.add(jtf, "North");
        c.add(jb, "South");

        jb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Writer out = null;
                try {
                    // The field's text is used as the path unchanged. An empty or unwritable path
                    // raises FileNotFoundException, which the IOException branch catches. A
                    // sandbox without write permission raises SecurityException.
                    out = new BufferedWriter(new FileWriter(jtf.getText()));
                    String s = jta.getText();
                    out.write(s);
                    // Closing here flushes the text, so an error in that flush is reported too.
                    out.close();
                    JOptionPane.showMessageDialog(PLTester.this, "Save Happened");
                } catch (SecurityException se) {
                    JOptionPane.showMessageDialog(PLTester.this, "Security Violation Happened", "Security Violation", JOptionPane.ERROR_MESSAGE);
                } catch (IOException ie) {
                    JOptionPane.showMessageDialog(PLTester.this, "IOException Happened", "IO Problems", JOptionPane.WARNING_MESSAGE);
                } finally {
                    // out stays null when the FileWriter constructor threw, so there is nothing to
                    // close; otherwise this closes the writer a second time after success, or for
                    // the first time when write threw.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException iex) {
                            // Ignore Exception...already an exception happening
                        }
                    }
                }
            }
        });
    }

}
