// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide;

/**
 * A message or question for the user.
 */
public class NotifyDescriptor
{
    public static final int DEFAULT_OPTION = -1;
    public static final int YES_NO_OPTION = 0;
    public static final Object YES_OPTION = new Integer (0);
    public static final Object NO_OPTION = new Integer (1);
    public static final Object CLOSED_OPTION = new Integer (-1);

    private final Object _message;
    private final int _optionType;

    public NotifyDescriptor (Object message, int optionType)
    {
        _message = message;
        _optionType = optionType;
    }

    public Object getMessage ()
    {
        return _message;
    }

    /**
     * A question.
     */
    public static class Confirmation
        extends NotifyDescriptor
    {
        public Confirmation (Object message, int optionType)
        {
            super (message, optionType);
        }
    }

    /**
     * An information.
     */
    public static class Message
        extends NotifyDescriptor
    {
        public Message (Object message)
        {
            super (message, DEFAULT_OPTION);
        }
    }
}
