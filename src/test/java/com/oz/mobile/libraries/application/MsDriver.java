package com.oz.mobile.libraries.application;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.oz.mid.appl.wvim.CompactUser;
import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;

import unnamed.AppCanvas;
import unnamed.CanvasView;
import unnamed.ChatController;
import unnamed.ChatForm;
import unnamed.CommandMenu;
import unnamed.ListItem;
import unnamed.MessageBox;
import unnamed.ResourceCache;

/**
 * Drives the Messenger MIDlet as its user would, on the headless emulator: keys on its one canvas
 * (AppCanvas), which hands them to the open message box, the open menu or the current screen (a
 * ChatForm). Keys: LEFT_SOFT opens the screen's menu (CommandMenu, numbered: the digit keys pick a
 * row, RIGHT opens a row's submenu), FIRE runs the focused entry or, in a box, the left answer
 * (OK / yes), RIGHT_SOFT goes back, closes the menu or gives a box's right answer (no). Home is the
 * contact list (CanvasView, screen 1022) under the account tiles (one per network of config.dat,
 * LEFT/RIGHT move between them); while its account is signed out only RIGHT_SOFT (its sign-in
 * form, signIn()) and LEFT/RIGHT act there. A text shows as its id in brackets ("[586]"): the
 * language maps ship empty. startIn()/nextStart() give a start over kept record stores and the
 * phone's next start (a new JVM).
 */
final class MsDriver
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static
    {
        // the phone's properties MicroEmulator lacks, as pom.xml's surefire configuration sets them
        System.getProperties().putIfAbsent("fileconn.dir.photos", "file:///c/photos/");
        System.getProperties().putIfAbsent("com.nokia.mid.imsi", "001010000000001");
        System.getProperties().putIfAbsent("fileconn.dir.private", "file:///c/private/");
        System.getProperties().putIfAbsent("video.snapshot.encodings", "encoding=image/jpeg");
    }

    private MsDriver()
    {
    }

    /** Starts Messenger with record stores in memory and waits for its home screen. */
    static ChatController start() throws Exception
    {
        Emulator.start(Messenger.class.getName());
        return awaitHome();
    }

    /**
     * Starts Messenger with record stores in files under target/home (kept for a next start,
     * emptied when this JVM first uses home) and a copy of the shipped JAD where the given
     * "Key: value" lines replace or add properties; returns once start has run (splash up).
     */
    static void startIn(String home, String... jad) throws Exception
    {
        File dir = McDriver.useHome(home);
        dir.mkdirs();
        List<String> lines = new ArrayList<>(Files.readAllLines(new File("src/main/jad/suite.jad").toPath(), StandardCharsets.UTF_8));
        for (String line : jad)
        {
            String key = line.substring(0, line.indexOf(':') + 1);
            lines.removeIf(l -> l.startsWith(key));
            lines.add(line);
        }
        File file = new File(dir, "suite.jad");
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad", file.getPath(), Messenger.class.getName() });
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Messenger && ChatController.getInstance() != null
                && ChatController.getInstance().isReady());
    }

    /**
     * The next start of the phone: Messenger starts in a new JVM (all statics fresh) over the
     * record stores of target/home, with these JAD lines; returns its report (see report()).
     */
    static String nextStart(String home, String... jad) throws Exception
    {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=true");
        command.add("-Duser.home=" + new File("target", home).getAbsolutePath());
        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith("fileconn.") || name.startsWith("com.nokia.") || name.startsWith("video."))
            {
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(MsDriver.class.getName());
        command.add(home);
        command.addAll(List.of(jad));
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = child.getInputStream().readAllBytes();
        child.waitFor(60, TimeUnit.SECONDS);
        String all = new String(out, StandardCharsets.UTF_8);
        int at = all.lastIndexOf("REPORT ");
        if (at < 0)
        {
            throw new AssertionError("no report from the next start:\n" + all);
        }
        return all.substring(at + 7).trim();
    }

    /** The next start's side: starts over the stores of args[0] with the JAD lines args[1..], reports, exits. */
    public static void main(String[] args) throws Exception
    {
        int status = 0;
        try
        {
            startIn(args[0], java.util.Arrays.copyOfRange(args, 1, args.length));
            awaitHome();
            System.out.println("REPORT " + report());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            status = 1;
        }
        System.exit(status);
    }

    /**
     * What a start shows and read from its stores: the open box, the tiles, the stored
     * preferences (setting 241), the language, the SIM mode and IMSI, whether the JAD's version
     * changed, and the aim account's first login (user/password).
     */
    static String report() throws Exception
    {
        ChatController c = ChatController.getInstance();
        unnamed.Credentials login = c.getItem(0).groupTree.slotAt(0);
        return "box=" + box() + " tiles=" + tiles() + " prefs=" + c.resources.getSetting(241) + " language=" + ChatController.language
                + " multiSim=" + Messenger.isMultiSim + " imsi=" + ChatController.sImsi + " versionChanged=" + Messenger.versionChanged
                + " aimSignedIn=" + signedInByItself(c.getItem(0)) + " aim=" + login.userId + "/" + login.secret;
    }

    /** Waits until the start is done (splash gone, finishStart run) and the contact list is on the canvas. */
    static ChatController awaitHome() throws Exception
    {
        await("the home screen", () -> ChatController.getInstance() != null
                && Boolean.TRUE.equals(field(ChatController.getInstance(), "startDone"))
                && screen() instanceof CanvasView);
        return ChatController.getInstance();
    }

    /** The screen on the canvas. */
    static ChatForm screen()
    {
        return AppCanvas.getCurrentScreen();
    }

    /** The current screen painted as the canvas paints it: the RGB pixels of the area, row by row. */
    static int[] painted(int x, int y, int width, int height)
    {
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(ChatForm.screenWidth, ChatForm.screenHeight);
        screen().paintScreen(shot.getGraphics());
        int[] pixels = new int[width * height];
        shot.getRGB(pixels, 0, width, x, y, width, height);
        return pixels;
    }

    /** Presses and releases a key, with a short pause before and after. */
    static void key(int code) throws Exception
    {
        McDriver.key(code);
    }

    static void keys(int... codes) throws Exception
    {
        McDriver.keys(codes);
    }

    /** Types into the focused text field of a form: each character is its own key code. */
    static void type(String text) throws Exception
    {
        for (char c : text.toCharArray())
        {
            key(c);
        }
    }

    /**
     * Signs the current account in as a user would: RIGHT_SOFT on its signed-out list opens the
     * sign-in form (user focused), the user, DOWN, the password, LEFT_SOFT signs in; waits until
     * the account is online (flags 9 and up) and its sign-in requests are done.
     */
    static void signIn(String user, String password) throws Exception
    {
        unnamed.Account account = ChatController.getInstance().currentAccount;
        fillSignIn(user, password);
        key(LEFT_SOFT);
        await("signed in", () -> account.getFlags() >= 9 && screen() instanceof CanvasView);
        awaitIdle();
    }

    /** RIGHT_SOFT on a signed-out list: the sign-in form, the user typed, DOWN, the password typed. */
    static void fillSignIn(String user, String password) throws Exception
    {
        key(RIGHT_SOFT);
        await("the sign-in form", () -> screen() instanceof unnamed.ItemListScreen);
        type(user);
        key(DOWN);
        type(password);
    }

    /**
     * Waits until the protocol stack has had nothing to send or hand on for a second (the
     * sign-in's last replies set the account's state again, which closes an open menu).
     */
    static void awaitIdle() throws Exception
    {
        long[] quietSince = { System.currentTimeMillis() };
        await("the requests to end", () -> {
            Object stack = unnamed.ProtocolStack.getInstance();
            if (!((Vector) field(stack, "pendingSequences")).isEmpty() || !((Vector) field(stack, "finishedSequences")).isEmpty())
            {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 1000;
        });
    }

    /** The text the open message box shows (its replacements applied), or null when none is open. */
    static String box() throws Exception
    {
        if (!MessageBox.isActive())
        {
            return null;
        }
        Method text = MessageBox.class.getDeclaredMethod("buildText");
        text.setAccessible(true);
        String shown = (String) text.invoke(MessageBox.getInstance());
        String[][] replacements = (String[][]) field(MessageBox.getInstance(), "replacements");
        return replacements == null ? shown : unnamed.MiscUtil.replaceWithTableDefault(shown, replacements);
    }

    /** Waits for a message box and returns its text. */
    static String awaitBox() throws Exception
    {
        // a box whose text is set just after it shows (MessageDispatcher.showError) reads empty a moment
        await("a message box", () -> MessageBox.isActive() && !"".equals(box()));
        return box();
    }

    /** The rows of the open menu (the open submenu's when one is open), "label" each; empty when closed. */
    static Vector<String> menu() throws Exception
    {
        Vector<String> rows = new Vector<>();
        if (!ChatForm.menuOpen)
        {
            return rows;
        }
        CommandMenu menu = CommandMenu.getInstance();
        Vector items = (Vector) field(menu, "items");
        if (menu.inSubMenu)
        {
            items = (Vector) ((Hashtable) field(menu, "subMenus")).get(items.elementAt((Integer) field(menu, "selectedIndex")));
        }
        for (Object c : items)
        {
            rows.add(((Command) c).getLabel());
        }
        return rows;
    }

    /** Opens the menu (LEFT_SOFT) and picks the row with this label by its number key. */
    static void menu(String label) throws Exception
    {
        if (!ChatForm.menuOpen)
        {
            key(LEFT_SOFT);
        }
        pick(label);
    }

    /** Picks the row with this label in the open menu or submenu by its number key (as the rows show it). */
    static void pick(String label) throws Exception
    {
        Vector<String> rows = menu();
        int i = rows.indexOf(label);
        if (i < 0)
        {
            throw new AssertionError("no menu row " + label + " in " + rows);
        }
        if (CommandMenu.getInstance().defaultCommand == null || CommandMenu.getInstance().inSubMenu)
        {
            // rows 0..8 are 1..9, row 9 is 0, row 10 is *
            key(i < 9 ? '1' + i : i == 9 ? '0' : '*');
        }
        else
        {
            // with a default command: row 0 is #, rows 1..9 their own digit, row 10 is 0, row 11 *
            key(i == 0 ? '#' : i <= 9 ? '0' + i : i == 10 ? '0' : '*');
        }
    }

    /** The label of a registered command (its text id in brackets until a map names it). */
    static String label(short commandId)
    {
        return ResourceCache.getEntry(commandId).getLabel();
    }

    /** The account tiles, the selected one marked ">". */
    static String tiles()
    {
        StringBuilder tiles = new StringBuilder();
        for (int i = 0; i < ChatController.accountAdapter.getItemCount(); i++)
        {
            ListItem tile = ChatController.accountAdapter.getItem(i);
            tiles.append(tile == ChatController.accountAdapter.getSelectedItem() ? " >" : " ").append(tile.getText());
        }
        return tiles.toString().trim();
    }

    /** A field of the object, private or inherited; null when it has none of that name. */
    static Object field(Object owner, String name) throws Exception
    {
        return McDriver.field(owner, name);
    }

    /** Waits up to thirty seconds for the condition. */
    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        McDriver.await(what, condition, () -> "screen " + screen() + ", box " + box() + ", menu " + menu());
    }

    /** Moves to the tile of the Yahoo REST account (network "ovi") and returns that account. */
    static unnamed.Account toYahooTile() throws Exception
    {
        for (int i = 0; i < 5 && !ChatController.getInstance().currentAccount.isProtocol("ovi"); i++)
        {
            key(RIGHT);
        }
        return ChatController.getInstance().currentAccount;
    }

    /** The current account's contact list rows: "[group]", "contact:presence type" or a text row in quotes. */
    static String rows()
    {
        return rows(ChatController.getInstance().currentAccount.getSession(false));
    }

    /** The list's rows, as rows() gives them. */
    static String rows(unnamed.ContactList2 list)
    {
        StringBuilder rows = new StringBuilder();
        for (Object row : (Vector) list.getVisibleItems().clone())
        {
            rows.append(row instanceof unnamed.Avatar ? ((unnamed.Avatar) row).fileName + ":" + ((unnamed.Avatar) row).type
                    : row instanceof unnamed.ContactGroup ? "[" + ((unnamed.ContactGroup) row).label + "]" : "'" + row + "'").append(' ');
        }
        return rows.toString().trim();
    }

    /** Moves the contact list's cursor (DOWN) to the row of the contact or group (its label). */
    static void select(String row) throws Exception
    {
        ChatController c = ChatController.getInstance();
        for (int i = 0; i < 20; i++)
        {
            Object item = c.currentAccount.getSession(false).getItem(c.chatView.getSelectedIndex());
            if (item instanceof unnamed.Avatar && ((unnamed.Avatar) item).fileName.equals(row)
                    || item instanceof unnamed.ContactGroup && ((unnamed.ContactGroup) item).label.equals(row))
            {
                return;
            }
            key(i < 10 ? DOWN : UP);
        }
        throw new AssertionError("no row " + row + " in " + rows());
    }

    /** On the chat screen: FIRE opens the message editor (a TextBox), the text is sent with its 141 command. */
    static void write(String text) throws Exception
    {
        key(FIRE);
        await("the message editor", () -> Emulator.current() instanceof javax.microedition.lcdui.TextBox);
        ((javax.microedition.lcdui.TextBox) Emulator.current()).setString(text);
        Emulator.command(label(unnamed.AppConstants.protocolCode141));
        await("the chat again", () -> screen() instanceof unnamed.ChatPage);
    }

    /** The lines of the open chat screen's conversation, "|" after each piece. */
    static String chat()
    {
        return lines(ChatController.getInstance().chatScreen.conversation);
    }

    /** A conversation's lines, "|" after each piece. */
    static String lines(unnamed.MessageHistory conversation)
    {
        StringBuilder text = new StringBuilder();
        for (Object line : (Vector) conversation.getItems().clone())
        {
            text.append(((unnamed.DisplayItem) line).text).append('|');
        }
        return text.toString();
    }

    /**
     * Opens the menu and picks the rows of these commands (a submenu's after its parent), a pause
     * before each; the labels are read once the menu has set them.
     */
    static void choose(short... commands) throws Exception
    {
        if (!ChatForm.menuOpen)
        {
            key(LEFT_SOFT);
        }
        for (short command : commands)
        {
            Thread.sleep(400);
            pick(label(command));
        }
    }

    /** Whether an account marked for auto sign-in signs itself in (given up to 15 s); false for one not marked. */
    static boolean signedInByItself(unnamed.Account account) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (account.autoLogin && account.getFlags() < 9 && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
        }
        return account.getFlags() >= 9;
    }

    /** The key Messenger's account links are encrypted with. */
    static String sharedKey() throws Exception
    {
        java.lang.reflect.Field key = unnamed.InvocationListener.class.getDeclaredField("SHARED_KEY");
        key.setAccessible(true);
        return (String) key.get(null);
    }

    /** Hands Messenger an account link (user, encrypted password, network) as another instance does. */
    static void link(String user, String password, String network) throws Exception
    {
        javax.microedition.content.Invocation link = new javax.microedition.content.Invocation(null, null, Messenger.class.getName());
        link.setArgs(new String[] { user, unnamed.MiscUtil.encrypt(sharedKey(), password), network });
        javax.microedition.content.Registry.getRegistry(Messenger.class.getName()).invoke(link);
    }

    /**
     * alice's list on the gateway holds bob and bob's holds alice; bob, signed in over the compact
     * binding (and available when asked), is returned.
     */
    static CompactUser aliceAndBob(Gateway gateway, boolean available) throws Exception
    {
        new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
        CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
        bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
        if (available)
        {
            bob.post("UP UV=((UA,AV))");
        }
        return bob;
    }
}
