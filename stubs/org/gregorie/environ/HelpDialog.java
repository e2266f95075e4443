/*
 * Stand-in for org.gregorie.environ.HelpDialog, a library no registry serves:
 * a window that shows an HTML help text in a scrolling pane, with a Close button.
 */
package org.gregorie.environ;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class HelpDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    public HelpDialog(String title, String html) {
        setTitle(title);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JEditorPane text = new JEditorPane("text/html", html);
        text.setEditable(false);
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(600, 450));
        getContentPane().add(scroll, BorderLayout.CENTER);
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        getContentPane().add(close, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }
}
