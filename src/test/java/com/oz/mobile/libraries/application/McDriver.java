package com.oz.mobile.libraries.application;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

import com.oz.mobile.imtest.Emulator;
import com.sun.net.httpserver.HttpServer;

import gateway.Gateway;
import unnamed.ConversationScreen;
import unnamed.DisplayManager;
import unnamed.EditScreen;
import unnamed.FormCanvasItem;
import unnamed.FormItem;
import unnamed.ImMidlet;
import unnamed.ImProviderList;
import unnamed.ImSessionManager;
import unnamed.ItemFactory;
import unnamed.MenuScreen;
import unnamed.NetworkConfig;
import unnamed.Screen;
import unnamed.Strings;
import unnamed.TreeItem;

/**
 * Drives the MobileClient MIDlet as its user would: keys on its one canvas (MainCanvas), the rows
 * of the Screen on it (DisplayManager.getCurrentScreen(), a MenuScreen whose items are a FormItem
 * chain). Soft keys of a MenuScreen: select (FIRE) runs the first command of the focused row or
 * screen, the left soft key opens the menu of the others (or runs the only other one), the right
 * soft key is the screen's back command; on a text field that holds text the right soft key
 * deletes (a saved, masked password goes at once).
 * <ul>
 * <li>account list (first screen): UP/DOWN rows; FIRE = sign in with the account (auto-login when
 * it was saved so) or, on the last row text(121), a new account; menu text(123) = edit (sign-in
 * form with the name, no password), text(122) = remove (question; FIRE = yes), Exit
 * (MenuScreen.exitCommand) = network picker.</li>
 * <li>network picker: LEFT/RIGHT pick aim/msn/yahoo; FIRE = that network's sign-in form (msn with
 * no user first asks for the domain: DOWN, LEFT_SOFT); RIGHT_SOFT = quit the MIDlet.</li>
 * <li>sign-in form: the name field (focused when empty), DOWN the password (focused when the name
 * is filled), DOWN the sign-in row (FIRE signs in), DOWN "save password" (FIRE ticks), DOWN
 * "auto-login" (FIRE ticks); typing is multi-tap on the keys 0-9 (type()); RIGHT_SOFT off a
 * text field = back to the network picker.</li>
 * <li>progress (signing in): RIGHT_SOFT = cancel (signs out).</li>
 * <li>contact list: the header, the chats branch (a presence-authorisation request is a row
 * "?user"), one branch a group (its label the list name), the offline branch and, on msn, the
 * blocked branch; FIRE on a branch opens or closes it, DOWN goes into an open branch's rows
 * (focusContact, placeOf); the session polls the gateway every 20 s (poll() makes it sooner).
 * Menu: text(1087) = own status list, text(1000) = add form, text(1106) = refresh, text(1032) =
 * sign out (question; FIRE = yes), on msn text(1102) = status screen; on a contact row also
 * text(1018) = chat (FIRE), text(1030) = user info, text(1017) = delete (msn: delete or block and
 * delete), text(1029) = block (text(1054) = unblock on a blocked one), on yahoo text(17) = rename.
 * text(43) = network picker (the session stays signed in; picking its network again returns to
 * the list); LEFT/RIGHT = the previous/next network with a signed-in session.
 * RIGHT_SOFT = exit question (FIRE = leave, the session stays for the next start; RIGHT_SOFT =
 * stay).</li>
 * <li>request row "?user": FIRE asks; then FIRE accepts, RIGHT_SOFT denies.</li>
 * <li>notices and errors: FIRE.</li>
 * </ul>
 */
final class McDriver
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static final Map<String, String> USERS = Map.of("alice", "alice123", "bob", "bob123", "carol", "carol123", "dave", "dave123");

    private static final List<HttpServer> proxies = new ArrayList<>();

    private McDriver()
    {
    }

    /** The stand-in gateway on the port the shipped JAD names, with four users. */
    static Gateway gateway() throws Exception
    {
        return Gateway.start(18080, 18081, USERS);
    }

    /**
     * Starts the MIDlet with record stores in files, kept from one start to the next, under a
     * home of this test's own (emptied on the first start), so no other test sees them.
     */
    static void startWithFileStores(String home) throws Exception
    {
        useHome(home);
        Emulator.start(MobileClient.class.getName(), "file");
    }

    /** Makes target/home the home of the record stores (emptied when this JVM first uses it) and returns it. */
    static File useHome(String home)
    {
        File dir = new File("target", home).getAbsoluteFile();
        if (!dir.getPath().equals(System.getProperty("user.home")))
        {
            delete(dir);
            System.setProperty("user.home", dir.getPath());
        }
        return dir;
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        file.delete();
    }

    /** Waits until the MIDlet has ended (the emulator shows its launcher again). */
    static void awaitExit() throws Exception
    {
        await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MobileClient));
    }

    /** The gateway on another port, behind a proxy on the JAD's port that holds each request this long. */
    static Gateway slowGateway(long millis) throws Exception
    {
        Gateway gateway = Gateway.start(18090, 18081, USERS);
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 10);
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.createContext("/", exchange -> {
            try (exchange)
            {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Thread.sleep(millis);
                HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:18090" + exchange.getRequestURI()).openConnection();
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                http.getOutputStream().write(body);
                byte[] reply = http.getInputStream().readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", http.getContentType());
                exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                exchange.getResponseBody().write(reply);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        proxy.start();
        proxies.add(proxy);
        return gateway;
    }

    /** Stops the gateway and any proxy in front of it. */
    static void stop(Gateway gateway)
    {
        for (HttpServer proxy : proxies)
        {
            proxy.stop(0);
        }
        proxies.clear();
        gateway.stop();
    }

    /** A text of the client by its id, as Strings gives it now (no language resource ships, so "[n]"). */
    static String text(int id)
    {
        return Strings.getString(id);
    }

    static String text(int id, String... params)
    {
        return Strings.formatString(id, params);
    }

    /** The Screen on the canvas. */
    static Screen screen()
    {
        return DisplayManager.getCurrentScreen();
    }

    /** Presses and releases a key (a short pause first: the screen picks its soft keys as it paints). */
    static void key(int code) throws Exception
    {
        Thread.sleep(150);
        Emulator.display().keyPressed(code);
        Emulator.display().keyReleased(code);
        Thread.sleep(100);
    }

    static void keys(int... codes) throws Exception
    {
        for (int code : codes)
        {
            key(code);
        }
    }

    /**
     * Types into the focused text field with the phone keys (multi-tap, lower-case mode): each
     * character is its key pressed until the character shows; a character on the same key as the
     * one before waits out the one-second multi-tap window first.
     */
    static void type(String text) throws Exception
    {
        int last = -1;
        for (char c : text.toCharArray())
        {
            int key = -1, presses = 0;
            for (int k = 0; k < ItemFactory.keyChars.length - 1 && key < 0; k++)
            {
                char[] row = ItemFactory.keyChars[k];
                for (int i = 0; i < row.length; i++)
                {
                    if (row[i] == c)
                    {
                        key = k;
                        presses = i + 1;
                        break;
                    }
                }
            }
            if (key < 0)
            {
                throw new IllegalArgumentException("no key types " + c);
            }
            if (key == last)
            {
                Thread.sleep(1100);
            }
            for (int i = 0; i < presses; i++)
            {
                Emulator.display().keyPressed('0' + key);
                Emulator.display().keyReleased('0' + key);
                Thread.sleep(60);
            }
            last = key;
        }
        Thread.sleep(1100);
    }

    /** A field of the object, private or inherited; null when it has none of that name. */
    static Object field(Object owner, String name) throws Exception
    {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        return null;
    }

    /** The items of a MenuScreen, in order. */
    static List<FormItem> items(Screen screen) throws Exception
    {
        List<FormItem> items = new ArrayList<>();
        if (screen instanceof MenuScreen)
        {
            for (FormItem i = (FormItem) field(screen, "firstItem"); i != null; i = i.nextItem)
            {
                items.add(i);
            }
        }
        return items;
    }

    /** One row's text: its label and text, as the item holds them. */
    static String row(FormItem item) throws Exception
    {
        StringBuilder row = new StringBuilder();
        for (String name : new String[] { "label", "labelText", "text" })
        {
            for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass())
            {
                try
                {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    Object v = f.get(item);
                    if (v != null && v.toString().length() > 0 && row.indexOf(v.toString()) < 0)
                    {
                        row.append(row.length() > 0 ? " " : "").append(v);
                    }
                }
                catch (NoSuchFieldException e)
                {
                    // not this class
                }
            }
        }
        if (item instanceof ImProviderList)
        {
            // the network picker: one label a network, the selected one marked
            String[] labels = (String[]) field(item, "labels");
            for (int i = 0; i < labels.length; i++)
            {
                row.append(i == ((ImProviderList) item).selectedIndex ? " >" : " ").append(NetworkConfig.networkNames[i]);
            }
        }
        Object choices = field(item, "choices");
        if (choices instanceof String[])
        {
            // a choice group: its rows, a checked one marked [x]
            boolean[] selected = (boolean[]) field(item, "selected");
            for (int i = 0; i < ((String[]) choices).length; i++)
            {
                row.append(selected != null && selected[i] ? " [x] " : " [ ] ").append(((String[]) choices)[i]);
            }
        }
        if (item instanceof TreeItem)
        {
            for (TreeItem child = ((TreeItem) item).firstChild; child != null; child = child.nextSibling)
            {
                row.append("\n  ").append(row(child));
            }
        }
        return row.toString();
    }

    /** The rows the current screen shows, one a line. */
    static String rows() throws Exception
    {
        return rows(screen());
    }

    static String rows(Screen screen) throws Exception
    {
        StringBuilder rows = new StringBuilder();
        for (FormItem item : items(screen))
        {
            rows.append(row(item)).append('\n');
        }
        return rows.toString();
    }

    /** The focused item of the current screen. */
    static FormItem focused() throws Exception
    {
        return (FormItem) field(screen(), "focusedItem");
    }

    /** Waits for a screen other than the given one. */
    static Screen awaitOther(Screen not) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while ((screen() == null || screen() == not) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        if (screen() == not)
        {
            throw new AssertionError("still " + not + ":\n" + rows());
        }
        return screen();
    }

    /** The labels of the soft keys: left, select, right. */
    static String softKeys() throws Exception
    {
        Screen s = screen();
        StringBuilder keys = new StringBuilder();
        for (String name : new String[] { "leftCommand", "middleCommand", "rightCommand" })
        {
            Object c = s == null ? null : field(s, name);
            keys.append(c == null ? "-" : ((Command) c).getLabel()).append(" | ");
        }
        return keys.toString();
    }

    /** Opens the soft-key menu (left soft key) and picks the entry showing this text. */
    static void menu(String label) throws Exception
    {
        Screen before = screen();
        key(LEFT_SOFT);
        Screen popup = awaitOther(before);
        for (int moves = 0; moves < 12 && !label.equals(text(focused())); moves++)
        {
            key(DOWN);
        }
        if (!label.equals(text(focused())))
        {
            throw new AssertionError("no menu entry " + label + " in\n" + rows(popup));
        }
        key(FIRE);
    }

    /** The text an item shows (a list row, a label), or null. */
    static String text(FormItem item) throws Exception
    {
        Object text = item == null ? null : field(item, "text");
        return text == null ? null : text.toString().trim();
    }

    /** Waits up to thirty seconds for the condition. */
    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        await(what, condition, () -> screen() + ":\n" + rows());
    }

    /** Waits up to thirty seconds for the condition; a failure names what is shown then. */
    static void await(String what, Callable<Boolean> condition, Callable<String> shown) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end)
        {
            if (condition.call())
            {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + what + " but " + shown.call());
    }

    /** Waits for the sign-in form (name, password, the sign-in row, two check boxes) and returns its rows. */
    static String awaitLoginForm() throws Exception
    {
        await("sign-in form", () -> rows().indexOf(text(1022) + ":") >= 0 && rows().indexOf(text(1071) + ":") > 0);
        return rows();
    }

    /** Waits for the network picker and returns its row: the networks, the selected one marked with '>'. */
    static String awaitPicker() throws Exception
    {
        await("network picker", () -> ImMidlet.screenState == 7 && items(screen()).size() == 1
                && items(screen()).get(0) instanceof ImProviderList);
        return rows();
    }

    /** Waits for the contact list of the signed-in user and returns its rows (the first is the header). */
    static String awaitContactList() throws Exception
    {
        await("contact list", () -> ImMidlet.instance.contactScreen != null && ImMidlet.instance.contactScreen.loaded
                && screen() == field(ImMidlet.instance.contactScreen, "screen"));
        return rows();
    }

    /**
     * From the sign-in form: types the name when the form focuses the empty name field (it
     * focuses the password when the name is filled in), then the password, moves to the sign-in
     * row and presses select.
     */
    static void signIn(String user, String password) throws Exception
    {
        awaitLoginForm();
        if ((text(1022) + ":").equals(field(focused(), "label")))
        {
            type(user);
            key(DOWN);
        }
        type(password);
        key(DOWN);
        key(FIRE);
    }

    /** Starts MobileClient and signs in from the account list's first network (aim). */
    static void startSignedIn(String user, String password) throws Exception
    {
        Emulator.start(MobileClient.class.getName());
        await("account list", () -> rows().indexOf(text(121)) >= 0);
        key(FIRE);
        signIn(user, password);
        awaitContactList();
    }

    /**
     * Moves the focus on the contact list to the row of this contact (its user id), opening its
     * branch when that is closed; the arrows go round the list.
     */
    static void focusContact(String id) throws Exception
    {
        for (int moves = 0; moves < 60; moves++)
        {
            if (focused() instanceof TreeItem)
            {
                TreeItem branch = (TreeItem) focused();
                if (id.equals(branch.getSelectedName()))
                {
                    return;
                }
                if (branch.selected == null && !(Boolean) field(branch, "expanded") && branch.findChild(id) != null)
                {
                    key(FIRE);
                }
            }
            key(DOWN);
        }
        throw new AssertionError("no row " + id + " in\n" + rows());
    }

    /** The entries of the soft-key menu (left soft key), which is closed again (right soft key). */
    static String menuEntries() throws Exception
    {
        Screen before = screen();
        key(LEFT_SOFT);
        Screen popup = awaitOther(before);
        String entries = rows(popup);
        key(RIGHT_SOFT);
        awaitOther(popup);
        return entries;
    }

    /**
     * Where the contact list shows this contact (its user id): the labels of the group branches
     * holding a row of it (the group names), and "offline", "blocked" or "chats" for the fixed
     * branches, in list order, joined by spaces.
     */
    static String placeOf(String id) throws Exception
    {
        Object list = ImMidlet.instance.contactScreen;
        StringBuilder place = new StringBuilder();
        if (list == null)
        {
            // between two accounts' lists (switching): no list shows the contact
            return "";
        }
        for (FormItem item : items((Screen) field(list, "screen")))
        {
            if (item instanceof TreeItem && ((TreeItem) item).findChild(id) != null)
            {
                String name = item == field(list, "offlineBranch") ? "offline" : item == field(list, "blockedBranch") ? "blocked"
                        : item == field(list, "convBranch") ? "chats" : item.getLabel();
                place.append(place.length() > 0 ? " " : "").append(name);
            }
        }
        return place.toString();
    }

    /** The name the contact list shows on the first row of this contact (its user id), or null. */
    static String shownName(String id) throws Exception
    {
        for (FormItem item : items((Screen) field(ImMidlet.instance.contactScreen, "screen")))
        {
            if (item instanceof TreeItem && ((TreeItem) item).findChild(id) != null)
            {
                return text(((TreeItem) item).findChild(id));
            }
        }
        return null;
    }

    /** Waits until the contact list shows the contact in these places (see placeOf), polling meanwhile. */
    static void awaitPlace(String id, String place) throws Exception
    {
        poll();
        await(id + " in " + place, () -> place.equals(placeOf(id)));
    }

    /**
     * Has the session poll the gateway at its timer's next tick (within five seconds) instead of
     * up to twenty seconds later: it polls when twenty seconds have passed since the last poll.
     */
    static void poll() throws Exception
    {
        Field last = ImSessionManager.class.getDeclaredField("lastCheckTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    /**
     * Holds the session's timed polls off for an hour (it polls when twenty seconds have passed
     * since the last poll), so that only a wake-up from the gateway makes it poll.
     */
    static void holdPolls() throws Exception
    {
        Field last = ImSessionManager.class.getDeclaredField("lastCheckTime");
        last.setAccessible(true);
        last.setLong(null, System.currentTimeMillis() + 3600000L);
    }

    /** From the contact list: signs out (menu text(1032), yes) and goes back to the network picker. */
    static void signOutToPicker() throws Exception
    {
        menu(text(1032));
        await("sign-out question", () -> rows().indexOf(text(1021)) >= 0);
        key(FIRE);
        awaitLoginForm();
        keys(DOWN, RIGHT_SOFT);
        awaitPicker();
    }

    /**
     * From the network picker with aim selected: msn's sign-in (its domain question first, then
     * the form: name, the domain choice, password, the sign-in row; then its notice, select).
     */
    static void signInMsn(String user, String password) throws Exception
    {
        keys(RIGHT, FIRE, DOWN, LEFT_SOFT);
        await("msn sign-in form", () -> rows().startsWith("\n" + text(73) + "\n"));
        type(user);
        keys(DOWN, DOWN);
        type(password);
        keys(DOWN, FIRE);
        await("msn notice", () -> rows().indexOf(text(70)) >= 0);
        key(FIRE);
    }

    /** The rows of the open chat: its tab bar, then its message lines (EditScreen's canvas content). */
    static String chat() throws Exception
    {
        return rows((Screen) field(EditScreen.instance, "chatForm"));
    }

    /** The tabs of the open chat (the user ids on its selection bar), in order, the shown one marked '>'. */
    static String tabs() throws Exception
    {
        StringBuilder tabs = new StringBuilder();
        for (String id : (String[]) field(ConversationScreen.session, "items"))
        {
            tabs.append(id.equals(ConversationScreen.session.getKey()) ? " >" : " ").append(id);
        }
        return tabs.toString().trim();
    }

    /**
     * Presses an arrow in the open chat's message area: LEFT or RIGHT switches its tab, UP or DOWN
     * moves through its lines (scrolling them). A phone's form moves traversal into that item
     * (FormCanvasItem) and hands it the arrow; MicroEmulator 2.0.4 never focuses a CustomItem, so
     * this calls its traverse() as the phone's form does.
     */
    static void tab(int key) throws Exception
    {
        Object item = field(EditScreen.instance, "contentList");
        Method traverse = FormCanvasItem.class.getDeclaredMethod("traverse", int.class, int.class, int.class, int[].class);
        traverse.setAccessible(true);
        if (!(Boolean) field(item, "traversing"))
        {
            traverse.invoke(item, Canvas.UP, DisplayManager.getWidth(), DisplayManager.getHeight(), new int[4]);
        }
        int arrow = key == LEFT ? Canvas.LEFT : key == RIGHT ? Canvas.RIGHT : key == UP ? Canvas.UP : Canvas.DOWN;
        traverse.invoke(item, arrow, DisplayManager.getWidth(), DisplayManager.getHeight(), new int[4]);
        Thread.sleep(100);
    }

    /**
     * Types into the text field of the native form shown (the chat's input): MicroEmulator's
     * headless device has no editor for a native TextField, so this sets the text and tells the
     * form's listener, as the phone's editor does when the user types.
     */
    static void enter(String text) throws Exception
    {
        Form form = (Form) Emulator.await(Form.class);
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof TextField)
            {
                ((TextField) form.get(i)).setString(text);
                Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
                fire.setAccessible(true);
                fire.invoke(form, form.get(i));
            }
        }
    }

    /** The labels of the commands the native screen shown offers (its soft keys and menu), one a line. */
    static String commands() throws Exception
    {
        StringBuilder labels = new StringBuilder();
        for (Object c : Emulator.commands())
        {
            labels.append(((Command) c).getLabel()).append('\n');
        }
        return labels.toString();
    }

    /**
     * Fires the command with this label from the native screen's soft keys and menu, which offer
     * only the screen's own commands (MicroEmulator shows no command of a focused item there).
     */
    static void softCommand(String label) throws Exception
    {
        Displayable shown = Emulator.current();
        for (Object c : ((DisplayableUI) field(shown, "ui")).getCommandsUI())
        {
            if (((CommandUI) c).getCommand().getLabel().equals(label))
            {
                Emulator.display().commandAction(((CommandUI) c).getCommand(), shown);
                return;
            }
        }
        throw new AssertionError("no soft key " + label + " but\n" + commands());
    }

    /** Prints the current screen, its soft keys and rows (for finding one's way). */
    static void dump(String title) throws Exception
    {
        System.out.println("=== " + title + ": " + screen() + " / " + Emulator.current() + " keys " + softKeys() + "\n" + rows());
    }
}
