package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import serp.util.Localizer;

/**
 * Wizard dialog component.
 */
public class MultiPaneComponent
    implements ActionListener, MultiPane.ValidationListener {

	private final static Localizer _loc = Localizer.forPackage
	(MultiPaneComponent.class);
	
	/**
	 * Returned by show and finishAsChild on cancel; callers must compare against it by identity.
	 */
	public static final Map CANCEL = new HashMap();

	/**
	 * TreeSet ordered by the comparator. A pane that compares equal to one already held is not
	 * added.
	 */
	private final SortedSet _panes;
	private JDialog _dialog;
	private JButton _next, _prev, _finish, _cancel;
	private JPanel _panel;
	private JPanel _panePanel;
	private MultiPane _current;
	private boolean _valid;
	private Map _values;
	
	/**
	 * Specify the order to the panes. 
	 */
	public MultiPaneComponent(Comparator paneComparator) {
		// This constructor gives no cancel button, while the two-argument one does.
		this(paneComparator, null, false);
	}
	
	/**
	 * Create with the given panes.
	 * @param panes - the wizard panes
	 */
	public MultiPaneComponent(Comparator paneComparator, MultiPane[] panes) {
		this(paneComparator, panes, true);
	}
	
	/**
	 * Create with the given panes.
	 * 
	 * @param allowCancel - specify whether to display a cancel button
	 */
	public MultiPaneComponent(Comparator comparator, 
			MultiPane[] panes, boolean allowCancel) {
		_panes = new TreeSet(comparator);
		if(allowCancel) {
			// The cancel button exists only when allowed; show lays it out only if it is non-null.
			_cancel = new JButton(IdeConstants.CANCEL);
		}
		
		for (int i = 0; panes != null && i < panes.length; i++)
			_panes.add(panes[i]);
	}
	
	/**
	 * Add a pane to the set of panes.
	 * 
	 * @param pane
	 */
	public void addPane(MultiPane pane) {
		_panes.add(pane);
		refreshButtons();
	}
	
	/**
	 * Remove a pane from the set of panes
	 * 
	 * @param pane
	 */
	public void removePane(MultiPane pane) {
		_panes.remove(pane);
		refreshButtons();
	}
	
	/**
	 * Refresh button status.
	 */
	public void refreshButtons() {
		// Buttons exist only after show, and child mode has none.
		if (_panel == null || _isChild)
			return;
		
		if(_valid) {
			// Next and finish need a valid current pane; next is only for non-last panes, finish
			// only for the last. Prev ignores validity.
			_next.setEnabled(_current == null
					? _panes.size() > 0
							: _panes.last() != _current);
			_finish.setEnabled(_current == null
					? false
							: _panes.last() == _current);
		} else {
			_next.setEnabled(false);
			_finish.setEnabled(false);
		}
		_prev.setEnabled(_current == null
		       ? false
		       : _panes.first() != _current);
	}
	
	/**
	 * Returns the current pane.
	 */
	public MultiPane getCurrent() {
		return _current;
	}

	/**
	 * Whether or not the current pane has more wizard steps.
	 */
	public boolean hasMorePanes() {
		// Compares by identity; TreeSet.last throws NoSuchElementException when there are no
		// panes.
		return _panes.last() != _current;
	}
	
	
	/**
	 * Whether or not the current pane has previous wizard steps.
	 */
	public boolean hasPreviousPanes() {
		return _panes.first() != _current;
	}
	
	private void setPane(MultiPane pane) {
		Map values = Collections.EMPTY_MAP;
		// The outgoing pane's passivated values are passed to the incoming pane; the first pane
		// receives an empty map.
		if (_current != null) {
			_current.removeValidationListener(this);
			values = _current.passivate();
		}
		
		_current = pane;
		// Each new pane starts invalid until it reports otherwise.
		_valid = false;
		// The listener is added before activate, so a validation event fired during activation
		// already counts as coming from the current pane.
		_current.addValidationListener(this);
		_current.activate(values);
		
		if (_isChild)
			return;

		_panePanel.removeAll();
		JComponent component = _current.getComponent();
		_panePanel.add(component);
		_dialog.setTitle(component.getName());
		_panePanel.revalidate();
		
		// Preferred size is clamped, with max applied after min, so max wins on conflict. For
		// example, preferred 300x500 with min 400x200 and max 800x450 becomes 400x450.
		if (_minSize != null || _maxSize != null) {
			Dimension d = _panePanel.getPreferredSize();
			double width = d.getWidth();
			double height = d.getHeight();
			if (_minSize != null && width < _minSize.getWidth())
				width = _minSize.getWidth();
			if (_minSize != null && height < _minSize.getHeight())
				height = _minSize.getHeight();
			if (_maxSize != null && width > _maxSize.getWidth())
				width = _maxSize.getWidth();
			if (_maxSize != null && height > _maxSize.getHeight())
				height = _maxSize.getHeight();
			if (d.getWidth() != width || d.getHeight() != height)
				_panePanel.setPreferredSize(new Dimension((int) width, 
																							(int) height));
		}
		
		_dialog.pack();
		_panePanel.repaint();
		refreshButtons();
	}
	
	/**
	 * The validation state of a pane has changed.
	 */
	public void validateChanged(boolean valid, MultiPane pane) {
		if (pane != _current)
			return;
		_valid = valid;
		refreshButtons();
	}

	private Dimension _minSize;
	private Dimension _maxSize;
	
/**
	 * Sets the minimum size for the wizard dialog.  The minimum size is
	 * applied to the pane panel, not the dialog.
	 * 
	 * @param d the desired minimum size
	 */
	public void setMinimumSize(Dimension d) {
		_minSize = d;
	}
	
	 /**
	  * Sets the maximum size for the wizard dialog.
	  * @param d the desired maximum size
	  * 
	  */
	 public void setMaximumSize(Dimension d) {
			_maxSize = d;
	 }
	
	 
	/**
	 * Advance to the next active pane.
	 */
	public void nextPane() {
		// tailSet includes the current pane, so the first next() returns it and the second returns
		// its successor. On the last pane this throws NoSuchElementException.
		SortedSet remainder = _panes.tailSet(_current);
		Iterator i = remainder.iterator();
		// skip past the current pane
		i.next();
		setPane((MultiPane) i.next());
	}

	/**
	 * Go back to the previous active pane.
	 */
	public void prevPane() {
		// headSet excludes the current pane, so its last element is the predecessor.
		SortedSet remainder = _panes.headSet(_current);
		setPane((MultiPane) remainder.last());
	}

	/**
	 * Close the dialog, setting data to the values of the current pane.
	 */
	public void finish() {
		if (_current == null)
			_values = Collections.EMPTY_MAP;
		else
			_values = _current.passivate();
		close();
	}
	
	/**
	 * Cancel the operation.
	 */
	public void cancel() {
		_values = CANCEL;
		close();
	}

	// Close in various ways depending on how we were brought up.
	private void close() {
		if (!_isChild)
			_dialog.hide();
	}

	/**
	 * Activate this component as a child of another component. When
	 * this method is used, this component's methods cannot be used, since it
	 * does not create a dialog of its own. Instead, {@link #activateAsChild}
	 * and {@link #finishAsChild} should be used.
	 */
	public void activateAsChild() {
		// Set before setPane, so that setPane stops after activation and touches no dialog.
		_isChild = true;
		setPane((MultiPane) _panes.first());
	}
	
	/**
	 * The finish command when we are a child component.
	 */
	public Map finishAsChild() {
		// In child mode, finish only passivates the current pane, since close does nothing.
		finish();
		return _values;
	}

	// used by some of the methods to know if they should use their own
	// dialog or a pre-existing component for UI handling
	private boolean _isChild;

	/**
	 * Show the wizard dialog with the given title.
	 */
	public Map show(Component parent, String title) {
		_isChild = false;
		_values = null;
		_dialog = new JDialog(IdeUtils.getFrameForComponent(parent),
							  		  title, true);

		_panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		_dialog.setContentPane(_panel);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		// The pane spans rows 0 to 3, and the buttons go in row 4 below it.
		gbc.gridheight = 4;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(20, 10, 20, 10);
		_panePanel = new JPanel(new GridLayout(1, 1));
		_panePanel.setBorder(BorderFactory.createEtchedBorder());
		_panel.add(_panePanel, gbc);

        gbc.gridx = 0;
        gbc.gridy += gbc.gridheight;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
        _prev = new JButton(IdeConstants.PREV);
        _panel.add(_prev, gbc);
        _prev.addActionListener(this);
        _prev.setMnemonic(KeyEvent.VK_P);

        gbc.gridx++;
		_next = new JButton(IdeConstants.NEXT);
		_panel.add(_next, gbc);
		_next.addActionListener(this);
		_next.setMnemonic(KeyEvent.VK_N);

		gbc.gridx++;
		_finish = new JButton(IdeConstants.FINISH);
		_panel.add(_finish, gbc);
		_finish.addActionListener(this);
		_finish.setMnemonic(KeyEvent.VK_F);

		if(_cancel != null) {
			gbc.gridx++;
			_panel.add(_cancel, gbc);
			_cancel.addActionListener(this);
			_cancel.setMnemonic(KeyEvent.VK_C);
		}

		// Throws NoSuchElementException if no panes were added.
		setPane((MultiPane) _panes.first());
		refreshButtons();

		// The dialog is modal. If it is closed other than by finish or cancel, _values stays
		// null.
		IdeUtils.showDialog(_dialog);
		_dialog.dispose();

		return _values;
	}

	/**
	 * Handle button click.
	 */
	public void actionPerformed(final ActionEvent ae) {
		// Deferred so that the button's own event finishes before panes are swapped or the dialog
		// is hidden.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (ae.getSource() == _next)
					nextPane();
				else if (ae.getSource() == _prev)
					prevPane();
				else if (ae.getSource() == _finish)
					finish();
				else if (ae.getSource() == _cancel)
					cancel();
			}
		});
	}
}
