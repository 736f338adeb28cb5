package kodo.query;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.math.BigDecimal;

/**
 * A {@link java.io.StreamTokenizer} workalike that keeps numbers exact as
 * BigDecimal. It starts with StreamTokenizer's default syntax: control
 * characters and space are whitespace, letters are word characters, '/' is
 * a comment character, '"' and '\'' are quotes, and digits, '.' and '-' are
 * numeric. Unlike StreamTokenizer, a word goes on over word characters and
 * digits only; a '.' between digits belongs to the number even when ordinary,
 * as does a suffix such as <code>L</code> or <code>d</code>; and a '-' starts
 * a number only where an operand is expected, so <code>a -1</code> is a
 * subtraction.
 */
public class BigTokenizer
{
    private static final int EOF = -1;
    private static final int NUMBER = -2;
    private static final int WORD = -3;
    private static final int NONE = -4;

    private static final byte WHITE = 1;
    private static final byte ALPHA = 2;
    private static final byte NUMERIC = 4;
    private static final byte QUOTE = 8;
    private static final byte COMMENT = 16;

    /**
     * The text of the last word, or the body of the last quoted string.
     */
    public String sval = null;

    /**
     * The value of the last number.
     */
    public BigDecimal bdval = null;

    private final PushbackReader _in;
    /**
     * Character classes for codes 0 to 255. Higher codes count as word characters (see type).
     */
    private final byte[] _types = new byte[256];
    private int _ttype = NONE;
    private boolean _pushed = false;

    public BigTokenizer (Reader in)
    {
        // Two characters of pushback are needed. Reading "1.x", peek unreads 'x' and then the '.'
        // that ended the number is unread in front of it.
        _in = new PushbackReader (in, 2);
        // Codes 0 to 32, the control characters and space, are whitespace.
        for (int i = 0; i <= ' '; i++)
            _types[i] = WHITE;
        wordChars ('a', 'z');
        wordChars ('A', 'Z');
        // Codes 160 to 255 are word characters, as in StreamTokenizer.
        wordChars (128 + 32, 255);
        for (int i = '0'; i <= '9'; i++)
            _types[i] = NUMERIC;
        _types['.'] = NUMERIC;
        _types['-'] = NUMERIC;
        _types['/'] = COMMENT;
        _types['"'] = QUOTE;
        _types['\''] = QUOTE;
    }

    /**
     * Make the given character a single-character token.
     */
    public void ordinaryChar (int c)
    {
        // This clears every class, so a character made ordinary stops being whitespace, numeric or
        // a word character.
        if (c >= 0 && c < _types.length)
            _types[c] = 0;
    }

    /**
     * Make the given character delimit quoted strings.
     */
    public void quoteChar (int c)
    {
        if (c >= 0 && c < _types.length)
            _types[c] = QUOTE;
    }

    /**
     * Make the characters in the given range word characters.
     */
    public void wordChars (int low, int high)
    {
        for (int i = Math.max (low, 0); i <= high && i < _types.length; i++)
            _types[i] |= ALPHA;
    }

    /**
     * Make the next call to {@link #nextToken} return the current token
     * again.
     */
    public void pushBack ()
    {
        // There is nothing to repeat before the first token. sval and bdval are left as they were,
        // so the repeated token keeps its value.
        if (_ttype != NONE)
            _pushed = true;
    }

    /**
     * Read the next token: -1 at the end, -2 for a number ({@link #bdval}),
     * -3 for a word ({@link #sval}), the quote character for a quoted string
     * ({@link #sval}), or else the character itself.
     */
    public int nextToken ()
        throws IOException
    {
        if (_pushed)
        {
            _pushed = false;
            return _ttype;
        }
        // The previous token decides whether a '-' starts a negative number.
        int last = _ttype;
        // bdval is not cleared, so it is meaningful only right after a NUMBER token.
        sval = null;
        int c = _in.read ();
        // A comment runs to the end of the line. The line break that ends it is then discarded
        // with the whitespace.
        while (c != -1 && (type (c) & (WHITE | COMMENT)) != 0)
        {
            if ((type (c) & COMMENT) != 0)
                while (c != -1 && c != '\n' && c != '\r')
                    c = _in.read ();
            c = _in.read ();
        }
        if (c == -1)
            return _ttype = EOF;

        // Numbers are checked before word characters, so a leading digit always starts a number.
        if (isNumberStart (c, last))
            return _ttype = readNumber (c);

        int t = type (c);
        if ((t & ALPHA) != 0)
        {
            StringBuffer buf = new StringBuffer ();
            // Digits continue a word, so "x1" is one word, while "1x" is the number 1 followed by
            // the word "x".
            while (c != -1 && ((type (c) & ALPHA) != 0 || isDigit (c)))
            {
                buf.append ((char) c);
                c = _in.read ();
            }
            // The character that ended the word is left for the next token.
            unread (c);
            sval = buf.toString ();
            return _ttype = WORD;
        }
        if ((t & QUOTE) != 0)
        {
            sval = readQuoted (c);
            // A quoted string's token type is its opening quote character.
            return _ttype = c;
        }
        return _ttype = c;
    }

    /**
     * Whether <code>c</code> opens a number, given the token before it.
     */
    private boolean isNumberStart (int c, int last)
        throws IOException
    {
        if ((type (c) & NUMERIC) == 0)
            return false;
        if (isDigit (c))
            return true;
        // After an operand (a number, word, closing parenthesis or quoted string), a '-' is the
        // minus operator.
        if (c == '-' && (last == NUMBER || last == WORD || last == ')'
            || (last >= 0 && (type (last) & QUOTE) != 0)))
            return false;
        // '.' or '-' opens a number only when a digit follows, as in ".5" or "-3". "-.5" reads as
        // '-' followed by the number .5.
        return (c == '.' || c == '-') && isDigit (peek ());
    }

    /**
     * Read a number that starts with <code>c</code> into {@link #bdval}.
     */
    private int readNumber (int c)
        throws IOException
    {
        StringBuffer buf = new StringBuffer ();
        if (c == '-')
        {
            buf.append ('-');
            c = _in.read ();
        }
        boolean dot = false;
        while (true)
        {
            if (isDigit (c))
                buf.append ((char) c);
            else if (c == '.' && !dot && isDigit (peek ()))
            {
                dot = true;
                buf.append ('.');
            }
            else
                break;
            c = _in.read ();
        }
        // A type suffix is consumed and dropped, so "10L" reads as 10. There is no exponent, so
        // "1e5" reads as 1 followed by the word "e5".
        if (c == -1 || "lLfFdD".indexOf (c) == -1)
            unread (c);
        // buf always holds a digit here, since isNumberStart made sure one follows any leading '-'
        // or '.'.
        bdval = new BigDecimal (buf.toString ());
        return NUMBER;
    }

    /**
     * Read the body of a string quoted by <code>quote</code>, which ends at
     * the closing quote or the end of the line.
     */
    private String readQuoted (int quote)
        throws IOException
    {
        StringBuffer buf = new StringBuffer ();
        int c;
        // An unterminated string ends at a line break, which is consumed, or at the end of input.
        while ((c = _in.read ()) != -1 && c != quote && c != '\n'
            && c != '\r')
        {
            // Escapes other than b, f, n, r and t keep the escaped character, so \" gives a quote.
            // A backslash at the end of input is dropped.
            if (c == '\\' && (c = _in.read ()) != -1)
            {
                switch (c)
                {
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                }
            }
            if (c != -1)
                buf.append ((char) c);
        }
        return buf.toString ();
    }

    private int type (int c)
    {
        // Callers check for end of input first, since -1 would index outside the table.
        return (c < _types.length) ? _types[c] : ALPHA;
    }

    private static boolean isDigit (int c)
    {
        return c >= '0' && c <= '9';
    }

    private int peek ()
        throws IOException
    {
        int c = _in.read ();
        unread (c);
        return c;
    }

    private void unread (int c)
        throws IOException
    {
        // End of input is not pushed back, so the next read returns -1 again.
        if (c != -1)
            _in.unread (c);
    }
}
