/*
 * Stand-in for the phone maker's Series 40 text editor extensions (com.nokia.mid.ui), which no
 * Maven registry serves. The emulator's editor has no input-mode indicators, offers no commands of
 * its own and writes left to right.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class S40TextEditor extends TextEditor
{
    private boolean emoticons;

    protected S40TextEditor(String text, int maxSize, int constraints, int width, int height)
    {
        super(text, maxSize, constraints, width, height);
    }

    public void enableEmoticons(boolean enable)
    {
        emoticons = enable;
    }

    /** The icons of the input mode; the emulator shows none. */
    public Image[] getIndicatorIcons()
    {
        return null;
    }

    /** Commands the editor offers (insert symbol, writing language ...); the emulator's offers none. */
    public Command[] getTextEditorCommands()
    {
        return null;
    }

    public boolean isCommandKeyWanted(Command command)
    {
        return false;
    }

    public void launchTextEditorCommand(Command command, int mode)
    {
    }

    /** 0: left to right. */
    public int getWritingDirection()
    {
        return 0;
    }
}
