/*
 * Builds a form that lists file-system entries. The entries come either from a given set of root
 * paths, keeping only accessible directories, or from the contents of one directory read through a
 * FileConnection. Each entry is probed by createEntry for its type, size and access. Opening a
 * directory creates a child browser on that path that keeps this one as its parent. Picking a
 * file, or backing out, reports to the shared listener. A browser must be initialised before it is
 * shown, because showScreen uses the form that buildUi creates.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;

public final class FileBrowser extends BaseScreen implements ScreenOwner {
    private CommandListener2 listener;
    private Form menu;
    /**
     * Null for the top-level browser and set for each subdirectory browser; this decides whether
     * confirm returns to the parent screen or ends browsing.
     */
    private FileBrowser parent;
    private Command openCommand;
    private Command cancelCommand;
    private Command confirmCommand;
    private String rootPath;
    private Vector entries;
    /**
     * Holds the text of any exception thrown while listing; it is shown in the form's first label.
     */
    private String listError;

    public FileBrowser(MainMidlet main, ResultCallback back) {
        super(main, back);
    }

    public final void openFromPaths(CommandListener2 adaptor, String[] paths, String[] displays) {
        init(adaptor, paths, displays, null, null);
    }

    private void openDirectory(CommandListener2 adaptor, String dir, FileBrowser p) {
        init(adaptor, null, null, dir, p);
    }

    /**
     * Entries must be filled before buildUi runs, because the form copies them once and does not
     * refresh.
     */
    private void init(CommandListener2 adaptor, String[] paths, String[] displays, String root, FileBrowser p) {
        parent = p;
        listener = adaptor;
        rootPath = root;
        entries = new Vector();
        listError = null;

        if (paths != null) {
            addPaths(paths, displays);
        } else {
            listRoot();
        }

        buildUi();
    }

    private void addPaths(String[] paths, String[] displays) {
        for (int i = 0; i < paths.length; ++i) {
            String path;

            if (paths[i].startsWith("file:///")) {
                path = paths[i];
            } else {
                path = "file:///" + paths[i];
            }

            // displays is indexed in step with paths, so it needs at least as many elements.
            FileEntry entry = createEntry(displays[i], path);
            // Files and roots that could not be probed are dropped without any message.
            if (entry.directory && entry.accessible) {
                entries.addElement(entry);
            }
        }
    }

    private void listRoot() {
        FileConnection conn = null;

        try {
            conn = (FileConnection)Connector.open(rootPath);
            if (conn.exists() && conn.isDirectory()) {
                Enumeration items = conn.list();

                while (items.hasMoreElements()) {
                    String item = (String)items.nextElement();
                    // Listed names keep their trailing "/" for directories, so the built path also
                    // ends in "/".
                    FileEntry entry = createEntry(item, rootPath + StringUtil.escapePercent(item));

                    entries.addElement(entry);
                }
            }
        } catch (Exception e) {
            // Entries added before the failure stay in the list, and the error text is shown above
            // them.
            listError = e.toString();
            return;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException es) {
                }
            }
        }
        return;
    }

    private void buildUi() {
        menu = new Form(this, false);
        menu.setPressed(false);
        menu.clearItems();
        // The label is always the form's first item, even when it is empty, so file items start
        // after it.
        menu.appendItem(FormItem.createLabel(menu, 8, listError != null ? listError : "", false));

        for (int i = 0; i < entries.size(); ++i) {
            FileEntry entry = (FileEntry)entries.elementAt(i);
            ListItemView item = new ListItemView(entry, listener.getIcon(entry), menu);
            menu.appendItem(item);
        }

        // Confirm and cancel reuse commands the form already has, and only open is added here.
        confirmCommand = menu.getCommand(Form.cmdHelp);
        cancelCommand = menu.findCommand(Form.cmdNext);
        openCommand = new Command(Strings.getString(1042), Strings.getString(1139), 4, 1);
        menu.addCommand(openCommand);
    }

    private static FileEntry createEntry(String name, String path) {
        boolean accessible = true;
        FileConnection conn = null;
        long size = -1L;
        // Character 47 is '/'; this guess from the trailing slash stands if the connection cannot
        // be opened.
        boolean directory = path.charAt(path.length() - 1) == 47;

        try {
            conn = (FileConnection)Connector.open(path);
            directory = conn.isDirectory();
            if (directory) {
                // directorySize(true) also counts hidden files.
                size = conn.directorySize(true);
            } else {
                size = conn.fileSize();
            }
        } catch (SecurityException e) {
            accessible = false;
        } catch (Exception e) {
            // Any failure marks the entry inaccessible, and its size stays -1.
            accessible = false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
        String display;

        // A name saved in Settings takes priority; otherwise a trailing slash is stripped, so
        // "Photos/" shows as "Photos".
        if ((display = Settings.getInstance().lookupName(path)) == null) {
            if (name.charAt(name.length() - 1) == 47) {
                name = name.substring(0, name.length() - 1);
            }

            display = name;
        }

        return new FileEntry(display, path, size, directory, accessible);
    }

    public final boolean isScrollable() {
        return false;
    }

    private static void resetNavigation() {
        Settings.getInstance().reset(1);
    }

    public final void handleCommand(Command command, Item screenItem, Form form) {
        FileEntry entry;
        ListItemView item;

        // In a subdirectory, confirm only returns to the parent's screen and reports nothing. At
        // the top level it reports a null selection and leaves.
        if (command == confirmCommand) {
            resetNavigation();
            if (parent != null) {
                parent.show();
            } else {
                if (listener != null) {
                    listener.onFileSelected((FileEntry)null);
                }
                callback.goBack();
            }
            return;
        } else if (command == cancelCommand) {
            if (listener != null) {
                resetNavigation();
                listener.onFileSelected((FileEntry)null);
            }
            callback.goBack();
            return;
        } else {
            if (screenItem instanceof ListItemView) {
                entry = (item = (ListItemView)screenItem).item;
                if (command == openCommand) {
                    resetNavigation();
                    if (entry.directory) {
                        // The child shares the midlet, callback and listener, so a file chosen
                        // deep in the tree reports to the same listener.
                        FileBrowser fb = new FileBrowser(midlet, callback);
                        fb.openDirectory(listener, entry.path, this);
                        fb.show();
                    } else {
                        listener.onFileSelected(entry);
                    }
                    return;
                }
            } else {
                // A command on a non-list item, such as the label, reports a null selection but
                // stays on this screen.
                resetNavigation();
                listener.onFileSelected((FileEntry)null);
            }
        }
        return;
    }

    public final Command[] getCommands(Item screenItem, Form form) {
        if (screenItem instanceof ListItemView) {
            ListItemView item = (ListItemView)screenItem;
            // Only items that report themselves as openable offer the open command.
            return item.isOpenable() ? new Command[]{ openCommand } : null;
        }

        return null;
    }

    public final void onShow(Item item) {
    }

    public final void showScreen() {
        // menu is null until init has run.
        screen = menu;
    }
}
