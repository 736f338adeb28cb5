// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.ide;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * The message pane; keeps each message as "category: text".
 */
public class MessageView
{
    private final List _messages = new ArrayList ();

    public void addMessage (MessageCategory category, String text, Icon icon)
    {
        _messages.add (category + ": " + text);
    }

    public List getMessages ()
    {
        return _messages;
    }
}
