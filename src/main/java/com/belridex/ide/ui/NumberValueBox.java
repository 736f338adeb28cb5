package com.belridex.ide.ui;

import com.belridex.conf.IntValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

/**
 * A combo box of labelled ints ({@link NumberValue}s).
 */
public class NumberValueBox
    extends JComboBox
{
    /**
     * Offer the given values, selecting the one with the given int.
     */
    public NumberValueBox (NumberValue[] items, int selectedValue)
    {
        super (items);
        // A probe without a label: the box selects its own item that equals the probe by int and
        // shows that item's label.
        setSelectedItem (new NumberValue (null, selectedValue));
    }

    /**
     * Offer the aliases of the given value, plus the selected int under its
     * own number if no alias has it.
     */
    public NumberValueBox (IntValue value, int selectedValue)
    {
        this (toItems (value.getAliases (), selectedValue), selectedValue);
    }

    /**
     * Return the int of the selected item.
     */
    public int getIntValue ()
    {
        return ((NumberValue) getSelectedItem ()).intValue ();
    }

    /**
     * Turn flat alias/number pairs into items; pairs whose value is not an
     * int are skipped.
     */
    private static NumberValue[] toItems (String[] aliases, int selected)
    {
        List items = new ArrayList ();
        // i + 1 < length skips an unpaired last entry. A null array gives no alias items.
        for (int i = 0; aliases != null && i + 1 < aliases.length; i += 2)
        {
            try
            {
                items.add (new NumberValue (aliases[i],
                    Integer.parseInt (aliases[i + 1])));
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        // Labelled by its digits, so 7 shows as "7". It is added only when no alias holds 7, so
        // the selected int is always offered.
        NumberValue sel = new NumberValue (String.valueOf (selected), selected);
        if (!items.contains (sel))
            items.add (sel);
        return (NumberValue[]) items.toArray (new NumberValue[items.size ()]);
    }
}
