/*
 * Stand-in for the phone maker's on-canvas text editor (com.nokia.mid.ui.TextEditor), which no
 * Maven registry serves. It holds the text, caret, constraints, font, colours, focus and listener
 * as the phone's editor does; the emulator has no native editor, so it draws nothing and takes no
 * keys itself: the canvas that owns it paints its text and hands it the typed characters through
 * insert, delete and setCaret.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

public class TextEditor extends CanvasItem
{
    private StringBuffer content = new StringBuffer();
    private int maxSize;
    private int constraints;
    private int caret;
    private Font font = Font.getDefaultFont();
    private int foregroundColor = 0xFF000000;
    private int backgroundColor = 0x00FFFFFF;
    private boolean focus;
    private boolean multiline;
    private TextEditorListener listener;

    protected TextEditor(String text, int maxSize, int constraints, int width, int height)
    {
        if (maxSize <= 0)
        {
            throw new IllegalArgumentException("maxSize");
        }
        this.maxSize = maxSize;
        this.constraints = constraints;
        setSize(width, height);
        setContent(text == null ? "" : text);
    }

    public static TextEditor createTextEditor(String text, int maxSize, int constraints, int width, int height)
    {
        return new S40TextEditor(text, maxSize, constraints, width, height);
    }

    public void setFont(Font font)
    {
        this.font = font != null ? font : Font.getDefaultFont();
    }

    public Font getFont()
    {
        return font;
    }

    public void setForegroundColor(int color)
    {
        foregroundColor = color;
    }

    public int getForegroundColor()
    {
        return foregroundColor;
    }

    public void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setFocus(boolean focus)
    {
        if (focus && getParent() == null)
        {
            throw new IllegalStateException("no parent");
        }
        this.focus = focus;
    }

    public boolean hasFocus()
    {
        return focus;
    }

    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        if (!visible)
        {
            focus = false;
        }
    }

    public void setMultiline(boolean multiline)
    {
        this.multiline = multiline;
    }

    public boolean isMultiline()
    {
        return multiline;
    }

    public void setTextEditorListener(TextEditorListener listener)
    {
        this.listener = listener;
    }

    public void setConstraints(int constraints)
    {
        // The constraint mode (low 16 bits) must be one of TextField's.
        if ((constraints & TextField.CONSTRAINT_MASK) > TextField.DECIMAL)
        {
            throw new IllegalArgumentException("constraints");
        }
        if (!fits(content.toString(), constraints))
        {
            content.setLength(0);
            caret = 0;
        }
        this.constraints = constraints;
    }

    public int getConstraints()
    {
        return constraints;
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    /** Returns the size in effect; the content is cut to it. */
    public int setMaxSize(int maxSize)
    {
        if (maxSize <= 0)
        {
            throw new IllegalArgumentException("maxSize");
        }
        this.maxSize = maxSize;
        if (content.length() > maxSize)
        {
            content.setLength(maxSize);
            if (caret > maxSize)
            {
                caret = maxSize;
            }
        }
        return maxSize;
    }

    public void setContent(String text)
    {
        if (text == null)
        {
            text = "";
        }
        if (text.length() > maxSize || !fits(text, constraints))
        {
            throw new IllegalArgumentException("content");
        }
        content.setLength(0);
        content.append(text);
        caret = content.length();
    }

    public String getContent()
    {
        return content.toString();
    }

    public int size()
    {
        return content.length();
    }

    public void insert(String text, int position)
    {
        if (text == null)
        {
            throw new NullPointerException();
        }
        if (position < 0)
        {
            position = 0;
        }
        if (position > content.length())
        {
            position = content.length();
        }
        String result = content.toString().substring(0, position) + text + content.toString().substring(position);
        if (result.length() > maxSize || !fits(result, constraints))
        {
            throw new IllegalArgumentException("content");
        }
        content.insert(position, text);
        caret = position + text.length();
        changed(TextEditorListener.ACTION_CONTENT_CHANGE | TextEditorListener.ACTION_CARET_MOVE);
    }

    public void delete(int offset, int length)
    {
        if (offset < 0 || length < 0 || offset + length > content.length())
        {
            throw new StringIndexOutOfBoundsException();
        }
        content.delete(offset, offset + length);
        if (caret > offset + length)
        {
            caret -= length;
        }
        else if (caret > offset)
        {
            caret = offset;
        }
        changed(TextEditorListener.ACTION_CONTENT_CHANGE | TextEditorListener.ACTION_CARET_MOVE);
    }

    public void setCaret(int index)
    {
        if (index < 0 || index > content.length())
        {
            throw new StringIndexOutOfBoundsException();
        }
        caret = index;
        changed(TextEditorListener.ACTION_CARET_MOVE);
    }

    public int getCaretPosition()
    {
        return caret;
    }

    private void changed(int actions)
    {
        if (listener != null && focus)
        {
            listener.inputAction(this, actions);
        }
    }

    /** Whether text is allowed by the constraint mode (numeric modes take digits only). */
    private static boolean fits(String text, int constraints)
    {
        int mode = constraints & TextField.CONSTRAINT_MASK;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (mode == TextField.NUMERIC && !(c >= '0' && c <= '9' || c == '-' && i == 0))
            {
                return false;
            }
            if (mode == TextField.DECIMAL && !(c >= '0' && c <= '9' || c == '.' || c == '-' && i == 0))
            {
                return false;
            }
        }
        return true;
    }
}
