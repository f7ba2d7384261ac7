/*
 * Stand-in for the phone maker's on-canvas text editor API (com.nokia.mid.ui), which no Maven
 * registry serves: the listener a TextEditor tells of its changes.
 */
package com.nokia.mid.ui;

public interface TextEditorListener
{
    int ACTION_CONTENT_CHANGE = 1;
    int ACTION_OPTIONS_CHANGE = 2;
    int ACTION_CARET_MOVE = 4;
    int ACTION_TRAVERSE_PREVIOUS = 8;
    int ACTION_TRAVERSE_NEXT = 16;

    void inputAction(TextEditor textEditor, int actions);
}
