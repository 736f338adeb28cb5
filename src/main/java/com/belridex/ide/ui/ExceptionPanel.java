/*
 * Shows a bold, colored headline message above a log view that holds one throwable's details at a
 * time, with Previous/Next buttons and a "position of count" label for moving through an array of
 * throwables. Construction lays out the grid and calls refresh, which redraws the label, log and
 * button states from the current index. Button clicks change that index and call refresh again.
 * The static helpers wrap a new panel in an etched border and show it in a modal JOptionPane
 * message dialog.
 */
package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.log.LogAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import serp.util.Localizer;

/**
 * A GUI component that displays multiple exceptions with the ability to 
 * cycle between them.
 */
public class ExceptionPanel extends JPanel
    implements ActionListener
{
    private static final Localizer _loc = Localizer.forPackage
        (ExceptionPanel.class);
    /**
     * The error text color is read from this package's localized resources under a fixed key.
     */
    private static final Color ERROR =
        IdeUtils.getColor(_loc, "exception-dialog-error");

    private Throwable[] _errors;
    private LogPanel _log;
    private JLabel _pos;
    private JButton _next;
    private JButton _prev;
    /**
     * Index into _errors of the throwable now shown; it stays between 0 and length - 1 when the
     * array is not empty.
     */
    private int _index = 0;

    /**
     * Constructor. Supply the single throwable to display.
     */
    public ExceptionPanel(Throwable t) {
        // The throwable's own message becomes the headline, which may be null.
        this(t.getMessage(), new Throwable[]{ t });
    }

    /**
     * Constructor. Supply the message to display and the throwables.
     *
     * @param msg the emphasized message to display
     * @param errors the exceptions to cycle through
     */
    public ExceptionPanel(String msg, Throwable[] errors) {
        _errors = errors;

        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 10, 8, 10);

        // the "core" error message
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The message occupies rows 0-1 across both button columns; weighty 2 against the log's 3
        // splits extra height 2:3 between them.
        gbc.gridwidth = 2;
        gbc.gridheight = 2;
        gbc.weightx = 1;
        gbc.weighty = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;

        JTextArea area = new JTextArea(msg);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(FontFactory.boldBig());
        area.setForeground(ERROR);
        area.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // Matching the panel background makes the text area look like part of the panel rather
        // than an input box.
        area.setBackground(this.getBackground());
        JScrollPane scroll = new JScrollPane(area,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        this.add(scroll, gbc);

        // the stack trace
        gbc.gridy += gbc.gridheight;
        // The log starts at row 2 (0 + height 2) and covers rows 2-6.
        gbc.gridheight = 5;
        gbc.weighty = 3;
        _log = new LogPanel();
        _log.setAutoScroll(false);
        _log.getComponent().setPreferredSize(new Dimension(400, 150));
        _log.getComponent().setBorder(BorderFactory.createTitledBorder
            (IdeConstants.DETAIL));
        this.add(_log.getComponent(), gbc);

        // The position label and buttons are created only when there are throwables, so with an
        // empty array _pos, _prev and _next stay null and refresh returns before using them.
        if (_errors.length > 0) {
            // cycle status
            gbc.gridy += gbc.gridheight;
            // The label goes on row 7 (2 + 5) and keeps gridwidth 2, so it is centered over both
            // buttons on row 8.
            gbc.gridheight = 1;
            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            _pos = new JLabel();
            _pos.setHorizontalAlignment(JLabel.CENTER);
            _pos.setVerticalAlignment(JLabel.CENTER);
            this.add(_pos, gbc);
    
            // cycle buttons
            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.NONE;
            _prev = new JButton(IdeConstants.PREV);
            _prev.setMnemonic('P');
            _prev.addActionListener(this);
            this.add(_prev, gbc);
            gbc.gridx++;
            _next = new JButton(IdeConstants.NEXT);
            _next.setMnemonic('N');
            _next.addActionListener(this);
            this.add(_next, gbc);
        }

        // load first exception
        _index = 0;
        refresh();
    }

    /**
     * Set up the log display with the current Throwable.
     */
    private void refresh() {
        if (_errors.length == 0)
            return;
        // Counts are shown 1-based, so index 0 of 3 passes "1" and "3".
        _pos.setText(_loc.get("exception-dialog-pos", 
            (_index + 1) + "", _errors.length + ""));
        Throwable t = _errors[_index];
        // Clearing first makes the log hold only the selected throwable, passed with its message
        // through the LogAdapter warn call.
        _log.reset();
        ((LogAdapter) _log).warn(t.getMessage(), t);

        // With 3 throwables, index 0 disables Previous, and index 2 disables Next.
        _prev.setEnabled(_index > 0);
        _next.setEnabled(_index < _errors.length - 1);
    }

    /**
     * Display the next or previous exception.
     */
    public void actionPerformed(ActionEvent ae) {
        // Any source other than Next counts as Previous, and the bounds checks leave the index
        // unchanged at either end.
        if (ae.getSource().equals(_next)) {
            if (_index >= _errors.length - 1)
                return;
            _index++;
        } else {
            if (_index <= 0)
                return;
            _index--;
        }

        refresh();
    }

    /**
     * Show the given exception with an error icon.
     */
    public static void showErrorDialog(Component parent, String msg,
        Throwable t) {
        // IdeUtils.parseThrowable turns the single throwable into the array to cycle through; the
        // message also serves as the dialog title.
        showErrorDialog(parent, msg, IdeUtils.parseThrowable(t));
    }

    /**
     * Show the given exceptions with an error icon.
     */
    public static void showErrorDialog(Component parent, String msg,
        Throwable[] errors) {
        ExceptionPanel panel = new ExceptionPanel(msg, errors);
        panel.setBorder(BorderFactory.createEtchedBorder());
        JOptionPane.showMessageDialog(parent, panel, msg, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show the given exceptions with an error icon.
     */
    public static void showErrorDialog(Component parent, String title, String msg,
        Throwable[] errors) {
        ExceptionPanel panel = new ExceptionPanel(msg, errors);
        panel.setBorder(BorderFactory.createEtchedBorder());
        JOptionPane.showMessageDialog(parent, panel, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show the given exceptions.
     */
    public static void showThrowables(Component parent, int type, String msg, 
        String title, Throwable[] errors) {
        ExceptionPanel panel = new ExceptionPanel(msg, errors);
        panel.setBorder(BorderFactory.createEtchedBorder());
        // The caller picks the JOptionPane message type, which sets the dialog icon.
        JOptionPane.showMessageDialog(parent, panel, title, type);
    }
}
