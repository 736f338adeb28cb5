/*
 * A text field for class names that colors its text by whether the given class loader can load the
 * typed name. The constructor registers the field as a listener on its own document, so each
 * insert, removal or attribute change runs checkText again and updates the color. doValidation
 * runs the same check and throws a ValidationException with a localized message that names the
 * text when it fails.
 */
package com.belridex.ide.ui;

import com.belridex.ide.util.Validator;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import serp.util.Localizer;

/**
 * Text field for editing class names.  If just a text field is sufficient,
 * then use of this class will give the simple benefit of color changes based
 * on whether or not the text field contains a valid class name or not.
 */
public class ClassTextField
    extends JTextField
    implements DocumentListener, Validator
{
    private static Localizer _loc = Localizer.forPackage
        (ClassTextField.class);
    
    /**
     * When true, blank or whitespace-only text counts as valid. The new setting takes effect at
     * the next check, such as the next edit or doValidation call.
     */
    private boolean _allowNull = true;
    private ClassLoader _loader;
    private Color _invalid = Color.red.brighter ();
    private Color _valid = Color.green.darker ().darker ();
    
    public ClassTextField (ClassLoader loader)
    {
        this ((String) null, loader);
    }

    public ClassTextField (Class initialValue, ClassLoader loader)
    {
        this (initialValue, loader, 0);
    }
    
    public ClassTextField (Class initialValue, ClassLoader loader, 
        int columns)
    {
        this (initialValue == null ? null : initialValue.getName (), loader,
            columns);
    }
    
    public ClassTextField (String initialValue, ClassLoader loader)
    {
        this (initialValue, loader, 0);
    }
    
    /**
     * A null loader throws IllegalStateException. The listener is registered and checkText runs
     * last, so the initial text is colored at once and later edits are tracked.
     */
    public ClassTextField (String initialValue, ClassLoader loader, int columns)
    {
        super (initialValue, columns);
        if (loader == null)
            throw new IllegalStateException ();
        
        _loader = loader;
        getDocument ().addDocumentListener (this);
        checkText ();
    }
    
    public boolean getAllowNull ()
    {
        return _allowNull;
    }
    
    public void setAllowNull (boolean val)
    {
        _allowNull = val;
    }
    
    /**
     * Loads the current text with the loader and returns null on any exception. Unlike checkText,
     * this ignores the allow-null setting, so blank text gives null.
     */
    public Class getClassValue ()
    {        
        Class type = null;
        try
        {
            type = _loader.loadClass (getText ());
            return type;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    public void doValidation ()
    {
        if (!checkText ())
            throw new Validator.ValidationException 
                (_loc.get ("classtextfield-"
                + "error", getText ()));
    }
    
    /**
     * Color changes are applied only when the text is next checked.
     */
    public void setValidColor (Color c)
    {
        _valid = c;
    }
    
    public void setInvalidColor (Color c)
    {
        _invalid = c;
    }
    
    private boolean checkText ()
    {
        boolean valid = false;
        // A blank field accepted here stays valid even though the loadClass call below fails for
        // it.
        if (_allowNull && (getText () == null
            || "".equals (getText ().trim ())))
            valid = true;
        
        // Only ClassNotFoundException and LinkageError are caught, and both leave the text
        // invalid.
        try
        {
            _loader.loadClass (getText ());
            valid = true;
        }
        catch (ClassNotFoundException e)
        {
        }
        catch (LinkageError e)
        {
        }
        
        if (valid)
            setForeground (_valid);
        else
            setForeground (_invalid);
        
        return valid;
    }

    public void insertUpdate (DocumentEvent de)
    {
        checkText ();
    }
    
    public void changedUpdate (DocumentEvent de)
    {
        checkText ();
    }
    
    public void removeUpdate (DocumentEvent de)
    {
        checkText ();
    }
}
