/*
 * Shows a modal list of the repository's mounted files, from which the user unmounts one selected
 * file at a time. doAction fills a FileList model with the files mounted now and registers it as a
 * file listener on the repository, so mounts and unmounts reported while the dialog is open show
 * up in the list. The finally block detaches the model once the dialog has closed or failed. The
 * Remove button is enabled only while a row is selected and passes that file to unmountFile, and
 * Close hides the dialog.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.Ide;
import com.belridex.ide.IdeConstants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import kodo.jdbc.ide.meta.explorer.RootAction;
import kodo.jdbc.ide.meta.repos.FileRepositoryListener;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

import serp.util.Localizer;

/**
 * Action that allows files to be unmounted from the repository.
 */
public class UnmountFileAction
    implements RootAction
{
    private static final Localizer _loc = Localizer.forPackage
        (UnmountFileAction.class);

    public String getLabel() {
        return _loc.get("unmount-label");
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Synchronized, so overlapping calls on one instance run one after another, each with its own
     * model and listener.
     */
    public synchronized void doAction(final IdeMappingRepository repos) {
        File[] files = repos.getMountedFiles();

        FileList list = new FileList(this, files);
        repos.addFileListener(list);

        try {
            doPresentation(repos, list);
        } finally {
            repos.removeFileListener(list);
        }
    }


    private void doPresentation(final IdeMappingRepository repos,
        FileList files) {

        // The dialog is modal, so show at the end returns only once the dialog is hidden, and only
        // then does doAction remove the listener.
        final JDialog dialog = new JDialog(Ide.getManager().getFrame(),
            _loc.get("unmount-title"), true);

        JPanel panel = new JPanel(new GridBagLayout());
        dialog.setContentPane(panel);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 8, 10, 8);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JLabel label = new JLabel(_loc.get("unmount-help"));
        panel.add(label, gbc);

        // The list sits in column 0 and spans four rows; Remove and Close stack in column 1 beside
        // it, and the help label above spans both columns.
        gbc.weighty = 1;
        gbc.weightx = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy += gbc.gridheight;
        gbc.gridwidth = 1;
        gbc.gridheight = 4;

        final JList list = new JList(files);
        list.setVisibleRowCount(10);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane scroll = new JScrollPane(list,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panel.add(scroll, gbc);

        final JButton remove = new JButton(IdeConstants.REMOVE);
        // A new list has no selection (index -1), so Remove starts disabled until the user picks a
        // row.
        remove.setEnabled(list.getSelectedIndex() >= 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx++;
        gbc.gridheight = 1;
        gbc.weightx = 0;

        panel.add(remove, gbc);

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {
                remove.setEnabled(list.getSelectedIndex() >= 0);
            }
        });

        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The selection can be null if the list has no selected row. The row disappears
                // only if the repository reports the unmount back through fileRemoved.
                Object selected = list.getSelectedValue();
                File file = (File) selected;

                if (file != null)
                    repos.unmountFile(file);
            }
        });

        gbc.gridy++;
        JButton close = new JButton(IdeConstants.CLOSE);
        panel.add(close, gbc);
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Hiding the modal dialog ends the blocking show call in doPresentation.
                dialog.hide();
            }
        });

        dialog.pack();
        dialog.show();
    }

    /**
     * Serves both as the list's data model and as the repository listener, keeping the shown rows
     * in step with mount changes.
     */
    private static class FileList
        extends DefaultListModel
        implements FileRepositoryListener
    {
        private final UnmountFileAction owner;

        FileList(UnmountFileAction owner, File[] files) {
            this.owner = owner;

            for (int i = 0; i < files.length; i++)
                addElement(files[i]);
        }

        /**
         * Skips files already in the list (compared with equals), so a repeated add notice does
         * not produce a second row.
         */
        public void fileAdded(File f) {
            if (!contains(f))
                addElement(f);
        }

        /**
         * Removing a file that is not listed leaves the model unchanged.
         */
        public void fileRemoved(File f) {
            removeElement(f);
        }
    }
}
