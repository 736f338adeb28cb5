package com.belridex.ide.util;

import com.belridex.ide.IdeConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.jdo.JDOException;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.apache.commons.lang.exception.Nestable;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Static Swing helpers, plus readers that build geometry, colors and text styles from localized
 * strings.
 */
public final class IdeUtils
{
    /**
     * Character count a tooltip line must pass before a break is inserted.
     */
    public static final int WRAP_TOOLTIP = 60;

    /**
     * Return the bounds of the default screen.
     */
    public static Rectangle getScreenBounds()
    {
        // Only the default screen is used, so other monitors are ignored.
        GraphicsDevice dev = GraphicsEnvironment.getLocalGraphicsEnvironment().
            getDefaultScreenDevice();
        GraphicsConfiguration gc = dev.getDefaultConfiguration();
        return gc.getBounds();
    }

    /**
     * Set a table viewable scroll area to allow the given number of rows,
     * or leave the viewable scroll area the same if rows is 0.
     */
    public static void setTableScroll(JTable table, int rows)
    {
        Dimension d = table.getPreferredScrollableViewportSize();
        // Only the height changes, and only when rows is positive; zero or a negative count keeps
        // it. For example, a row height of 16 and 10 rows give 160 pixels.
        table.setPreferredScrollableViewportSize(new Dimension(((int) d.getWidth()),
            rows > 0 ? table.getRowHeight() * rows : (int) d.getHeight()));
    }

    /**
     * Prepare and show the given dialog.
     */
    public static void showDialog(JDialog dialog)
    {
        // The dialog is packed before it is positioned so that its final size is known.
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getRootPane());
        // For a modal dialog this blocks until the dialog is hidden.
        dialog.show();
    }

    /**
     * Return the frame that is this component's parent.
     */
    public static Frame getFrameForComponent(Component c)
    {
        return JOptionPane.getFrameForComponent(c);
    }

    /**
     * Return an array of all the nested exceptions within
     * the given throwable, including itself as element 0.
     */
    public static Throwable[] parseThrowable(Throwable t)
    {
        Throwable[] t2;
        if (t instanceof JDOException)
            t2 = ((JDOException) t).getNestedExceptions();
        else if (t instanceof Nestable)
            return ((Nestable) t).getThrowables(); // holds t itself at index 0
        else
            return new Throwable[]{ t };

        // A JDOException that reports no nested exceptions yields just the throwable itself.
        if (t2 == null)
            return new Throwable[]{ t };

        // The given throwable sits at index 0 and the nested ones follow in their own order, so
        // two nested exceptions give an array of three.
        Throwable[] t3 = new Throwable[t2.length + 1];
        System.arraycopy(t2, 0, t3, 1, t2.length);
        t3[0] = t;
        return t3;
    }

    /**
     * Set the tooltip for the given component.
     */
    public static void setToolTip(JComponent component, String text)
    {
        ToolTipManager.sharedInstance().registerComponent(component);
        component.setToolTipText(text);
    }

    /**
     * Set the default settings for the given tree to match the look and
     * feel of these utils.
     */
    public static void setDefaults(JTree tree)
    {
        tree.setShowsRootHandles(true);
        // The Metal look and feel reads this client property; "Angled" draws connecting lines
        // between nodes.
        tree.putClientProperty("JTree.lineStyle", "Angled");
    }

    /**
     * Return a rectangle described by the localized string at the
     * given key in the format <"point"> : <"size">.
     */
    public static Rectangle getRect(Localizer loc, String key)
    {
        // The expected value looks like "10, 20 : 300, 200" and gives x=10, y=20, width=300,
        // height=200. A value without a colon or comma fails with an array index error, and
        // non-numeric parts throw NumberFormatException.
        String[] pairs = Strings.split(loc.get(key), ":", 0);
        String[] point = Strings.split(pairs[0], ",", 0);
        String[] size = Strings.split(pairs[1], ",", 0);

        return new Rectangle(Integer.parseInt(point[0].trim()), Integer.parseInt(point[1].trim()),
            Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
    }

    /**
     * Wraps the given plain text at WRAP_TOOLTIP characters and adds
     * surrounding html tags so that it can be used in a tool tip.
     */
    public static String wrapToolTip(String text)
    {
        return wrapHtmlText(text, WRAP_TOOLTIP);
    }

    /**
     * Wrap the given text after <size> characters with <br> tags,
     * and surround the text with the first <html> tag and the last
     * </html> tag.
     */
    public static String wrapHtmlText(String text, int size)
    {
        // Null stays null. Empty text gives "<html></html>".
        if (text == null)
            return null;

        StringBuffer ret = new StringBuffer();
        StringBuffer cur = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(text, " ");
        // A line is checked only before the next word is added, so it breaks once it already
        // exceeds size and may run past it. With size 5, "aaa bbb ccc" becomes "<html>aaa bbb
        // <br>ccc </html>". Runs of spaces collapse and each word keeps a trailing space.
        while (tok.hasMoreTokens()) {
            if (cur.length() > size) {
                ret.append(cur.append("<br>").toString());
                cur = new StringBuffer();
            }
            cur.append(tok.nextToken()).append(' ');
        }
        ret.append(cur.toString());
        return new StringBuffer().append("<html>").append(ret.toString()).append("</html>").
            toString();
    }

    /**
     * Return a dimension described by the localized string at the
     * given key in the format <"width">, <"height">.
     */
    public static Dimension getDim(Localizer loc, String key)
    {
        // The expected value looks like "400, 300", giving width 400 and height 300.
        String[] strings = Strings.split(loc.get(key), ",", 0);
        return new Dimension(Integer.parseInt(strings[0].trim()),
            Integer.parseInt(strings[1].trim()));
    }

    /**
     * Return a point described by the localized string at the
     * given key in the format <"x">, <"y">.
     */
    public static Point getPoint(Localizer loc, String key)
    {
        // The expected value looks like "15, 40", giving x 15 and y 40.
        String[] strings = Strings.split(loc.get(key), ",", 0);
        return new Point(Integer.parseInt(strings[0].trim()),
            Integer.parseInt(strings[1].trim()));
    }

    /**
     * Return a color described by the localized string at the
     * given key in the format "r,g,b".
     */
    public static Color getColor(Localizer loc, String key)
    {
        String parse = loc.get(key);
        String[] rgb = Strings.split(parse, ",", 0);
        // Exactly three parts are required. Bad counts, non-numbers and values outside 0-255
        // (rejected by Color) all surface as IllegalArgumentException.
        if (rgb.length != 3)
            throw new IllegalArgumentException(parse);
        
        try {
            return new Color(Integer.parseInt(rgb[0].trim()),
                Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
        }
        catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(parse);
        }
    }

    /**
     * Set the given style to the values described by the given prefix
     * in the given localizer.
     */
    public static void setStyle(Style style, Localizer loc, String prefix)
    {
        // This reads the keys prefix + "fg", "bg", "size", "bold" and "italic". A missing key
        // leaves that attribute of the style untouched.
        String key, val;
        key = new StringBuffer().append(prefix).append("fg").toString();
        val = getSafe(loc, key);
        if (val != null)
            StyleConstants.setForeground(style, getColor(loc, key));
        key = new StringBuffer().append(prefix).append("bg").toString();
        val = getSafe(loc, key);
        if (val != null)
            StyleConstants.setBackground(style, getColor(loc, key));
        key = new StringBuffer().append(prefix).append("size").toString();
        val = getSafe(loc, key);
        // A non-numeric size throws NumberFormatException.
        if (val != null)
            StyleConstants.setFontSize(style, Integer.parseInt(val));
        key = new StringBuffer().append(prefix).append("bold").toString();
        val = getSafe(loc, key);
        // The comparison ignores case, and any value other than "true" clears the attribute.
        if (val != null)
            StyleConstants.setBold(style, "true".equals(val.toLowerCase()));
        key = new StringBuffer().append(prefix).append("italic").toString();
        val = getSafe(loc, key);
        if (val != null)
            StyleConstants.setItalic(style, "true".equals(val.toLowerCase()));
    }

    /**
     * Return the value safely with the default value if it is not found.
     */
    public static String getSafe(Localizer loc, String key, String defValue)
    {
        String val = getSafe(loc, key);
        // The default applies only when the key is missing, not when its value is blank.
        return val == null ? defValue : val;
    }

    /**
     * Return true if the given string is null or blank.
     */
    public static boolean isEmpty(String val)
    {
        if (val == null)
            return true;
        // Whitespace-only text counts as empty.
        if ("".equals(val.trim()))
            return true;
        return false;
    }

    /**
     * Return the value safely.
     */
    public static String getSafe(Localizer loc, String key)
    {
        try {
            // getFatal signals a missing key with MissingResourceException, which becomes null
            // here; other failures propagate.
            return loc.getFatal(key);
        }
        catch (MissingResourceException mre) {
            return null;
        }
    }

    /**
     * Show the given component in a modal dialog owned by the given frame.
     */
    public static void showInDialog(Frame owner, Component c, String title)
    {
        showInDialog(owner, c, title, IdeConstants.OK);
    }

    /**
     * Show the given component in a modal dialog owned by the given frame.
     */
    public static void showInDialog(Frame owner, Component c, String title, String button)
    {
        // The dialog is modal, so showDialog below returns only after it closes.
        final JDialog dialog = new JDialog(owner, title, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(new JPanel(new GridBagLayout()));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        // The component takes all extra space in row 0. The button sits centered in row 1 at its
        // natural size.
        dialog.getContentPane().add(c, gbc);
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        JButton b = new JButton(button);
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                dialog.hide();
                dialog.dispose();
            }
        });
        dialog.getContentPane().add(b, gbc);

        dialog.setResizable(true);
        // Packed first so that the measured size includes the window decorations.
        dialog.pack();
        Dimension max = IdeUtils.getScreenBounds().getSize();
        Dimension size = dialog.getPreferredSize();
        dialog.setPreferredSize(new Dimension(
            size.width > max.width - 100 ? max.width - 100 : size.width,
            size.height > max.height - 100 ? max.height - 100 : size.height));

        showDialog(dialog);
        // Runs after the modal dialog closes, whichever way it was closed.
        dialog.dispose();
    }

    /**
     * Debug text such as "loc (0, 1);size (1, 1);weight (0.0, 0.0);fill (none)". An unknown fill
     * value prints "fill ()".
     */
    public static String toString(GridBagConstraints gbc)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("loc (").append(gbc.gridx).append(", ");
        buf.append(gbc.gridy).append(");");

        buf.append("size (").append(gbc.gridwidth).append(", ");
        buf.append(gbc.gridheight).append(");");

        buf.append("weight (").append(gbc.weightx).append(", ");
        buf.append(gbc.weighty).append(");");

        buf.append("fill (");
        switch (gbc.fill)
        {
            case GridBagConstraints.NONE:
                buf.append("none");
                break;
            case GridBagConstraints.BOTH:
                buf.append("both");
                break;
            case GridBagConstraints.HORIZONTAL:
                buf.append("hor");
                break;
            case GridBagConstraints.VERTICAL:
                buf.append("vert");
                break;
        }
        buf.append(")");

        return buf.toString();
    }

    /**
     * Lists the installed look-and-feel names with their class names.
     */
    public static void main(String[] args)
    {
        UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();
        // The LookAndFeel class is loaded once and cached in lookAndFeelClass.
        System.out.println(new StringBuffer().append((lookAndFeelClass == null ?
            (lookAndFeelClass = loadClass("javax.swing.LookAndFeel")) : lookAndFeelClass).
            getName()).append(" --------------").toString());
        for (int i = 0; i < infos.length; i++)
            System.out.println(new StringBuffer().append('\t').append(infos[i].getName()).
                append(" : ").append(infos[i].getClassName()).toString());
    }

    /**
     * Load and return the class with the given name, rethrowing a
     * missing class as an error.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked exception into an error so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class lookAndFeelClass;
}
