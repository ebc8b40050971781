/*
 * A modal, undecorated dialog holding one 0–100 progress bar, with a wait cursor shown over it.
 * Callers fetch the bar through getProgressBar to update it. showDialog builds the bordered panel,
 * packs the dialog and centres it on its parent. Because the dialog is modal, setVisible blocks
 * until it is hidden. getContentPane is overridden so JDialog calls made before showDialog still
 * get a panel.
 */
package com.beltavia.tm.loader.secondary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog {

    private JProgressBar progressBar;
    private JComponent contentPanel = null;

    public ProgressDialog() {
        // Being modal, setVisible(true) in showDialog does not return until the dialog is hidden.
        setModal(true);
        setUndecorated(true);
        initComponents();
    }

    public void showDialog() {
        initContent();
        setVisible(true);
    }

    private void initContent() {
        contentPanel = createPanel();
        setContentPane(contentPanel);
        pack();
        centerOnParent();
    }

    private void centerOnParent() {
        setLocationRelativeTo(getParent());
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    private void initComponents() {
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(false);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setValue(0);
        // The 200x20 bar is surrounded by 20 pixels of padding, giving a content area of about
        // 240x60 plus the line border.
        progressBar.setPreferredSize(new Dimension(200, 20));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    private JComponent createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(progressBar, BorderLayout.CENTER);
        // black line border around the padded content.
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(20, 20, 20, 20)));
        pack();
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Container getContentPane() {
        // The pane that initContent set; before the first showDialog, a panel made on the first call.
        if (contentPanel == null) {
            contentPanel = createPanel();
        }
        return contentPanel;
    }
}
