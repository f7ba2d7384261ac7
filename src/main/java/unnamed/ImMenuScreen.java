/*
 * Presents the network picker and acts on its commands. The constructor builds a MenuScreen
 * holding an ImProviderList plus Accept, a labelled choose command, and Quit as back. Accept
 * stores the picked network name in setting 0, then either opens the main menu in add mode or
 * dispatches a sync request carrying that name. OK in add mode saves the selected index in setting
 * 123 and dispatches a sync request with the flag set. The static pendingMode carries add mode
 * between those two steps, and commands not fully handled here go on to the parent ImMidlet.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.oz.mobile.libraries.application.AppContext;

public final class ImMenuScreen implements CommandHandler {
    public MenuScreen screen;
    private ImProviderList providerList;
    public Command chooseCommand;
    private String addLabel;
    /**
     * Set by every constructor call, so forwarded commands go to the app of the latest instance.
     */
    private static ImMidlet parent;
    public int selectedIndex;
    /**
     * Colour components: the fg values pack to 0xFFFFFF and the select values to 0x000000.
     */
    private static int fgRed = 0xff;
    private static int fgGreen = 0xff;
    private static int fgBlue = 0xff;
    private static int selectR = 0;
    private static int selectG = 0;
    private static int selectB = 0;
    private static FormItem statusList = null;
    private static ItemFactory displayChooser = null;
    /**
     * pendingMode equals addMode while the main menu opened by Accept awaits its OK, and
     * normalMode otherwise.
     */
    private static int pendingMode = 0;
    private static int normalMode = 0;
    private static int addMode = 1;

    public ImMenuScreen(ImMidlet app) throws IOException {
        this.selectedIndex = -1;
        this.screen = new MenuScreen(this);
        parent = app;
        screen.clearItems();
        screen.setCenterRows(false);
        screen.setWrapAround(false);
        Font boldFont = ChatTextUtil.getStandardFont();
        // Example: (0xff << 16) + (0xff << 8) + 0xff = 0xFFFFFF.
        int focused = (fgRed << 16) + (fgGreen << 8) + fgBlue;
        int normal = (selectR << 16) + (selectG << 8) + selectB;
        Image option = ChatTextUtil.getIcon(0);
        if (option != null) {
            this.screen.setBackgroundImageId(0);
        }
        // normal is passed as the list's selectedColor and focused as its textColor, with a border
        // width of 2.
        providerList = new ImProviderList(this.screen, boldFont, normal, focused, 2);
        screen.addItem(providerList);
        addLabel = Strings.getString(80);
        screen.addCommand(MenuScreen.acceptCommand);
        chooseCommand = this.screen.createCommand(addLabel);
        screen.addCommand(chooseCommand);
        screen.setBackCommand(MenuScreen.quitCommand);
        screen.setFocusedItem(providerList);
    }

    public final void addCommand(Command command, FormItem item, MenuScreen form) {
        Log.log(new StringBuffer().append("IMMenu.ozCommandAction commadn = ").append(command.getLabel()).toString());
        String ime;
        // The menu command shuts the application down and is not forwarded to parent.
        if (command == MenuScreen.quitCommand) {
            AppContext.engine.shutdown();
            return;
        } else {
            MenuScreen ic;
            // OK acts here only in MSN add mode; otherwise it goes straight to the parent.
            if (command == MenuScreen.okCommand) {
                if (NetworkConfig.isMsnSelected() && pendingMode == addMode) {
                    pendingMode = normalMode;
                    NetworkConfig.setIntSetting((short) 123, ((ItemFactory) item).getSelectedIndex());
                    AppContext.engine.dispatch(
                            AppContext.packSyncRequest(
                                    AppContext.packCloseRequest(),
                                    AppContext.packFlagRequest(true),
                                    true, null));
                    return;
                }
            } else if (command == MenuScreen.acceptCommand) {
                // The focused provider index picks the network name, so the list must have a valid
                // selection at this point.
                selectedIndex = providerList.selectedIndex;
                ime = NetworkConfig.networkNames[selectedIndex];
                NetworkConfig.setStringSetting((short) 0, ime);
                // On MSN, an empty setting 101 with no group set for the network goes through the
                // add-mode menu first instead of syncing now.
                if (NetworkConfig.isMsnSelected()) {
                    boolean empty = ChatTextUtil.isEmpty(NetworkConfig.getStringSetting((short) 101));
                    if (empty) {
                        if (!NetworkConfig.isGroupSetFor(ime)) {
                            pendingMode = addMode;
                            ic = ImMidlet.buildMainMenu(this);
                            AppContext.engine.showScreen((Screen) ic);
                            return;
                        }
                    }
                }
                AppContext.engine.dispatch(
                        AppContext.packSyncRequest(
                                AppContext.packCloseRequest(),
                                AppContext.packFlagRequest(false),
                                true, ime));
                return;
            } else if (command == chooseCommand) {
                ic = ImMidlet.buildVersionScreen(this, false, true);
                AppContext.engine.showScreen((Screen) ic);
                return;
            } else {
                // Of the commands other than OK, return and exit, only confirm acts here: it saves
                // setting 27 from displayChooser when present and reshows the menu, then the
                // command reaches the parent.
                if (command != MenuScreen.okCommand
                        && command != MenuScreen.returnCommand
                        && command != MenuScreen.exitCommand) {
                    if (command == MenuScreen.confirmCommand) {
                        if (ImMenuScreen.displayChooser != null) {
                            NetworkConfig.setIntSetting((short) 27, displayChooser.getSelectedIndex());
                        }
                        AppContext.engine.showScreen((Screen) screen);
                    }
                } else {
                    // Return and exit reshow the menu; in MSN add mode they only leave add mode
                    // and are not forwarded.
                    AppContext.engine.showScreen((Screen) screen);
                    if (NetworkConfig.isMsnSelected() && pendingMode == addMode) {
                        pendingMode = normalMode;
                        return;
                    }
                }
            }
        }
        parent.addCommand(command, item, form);
    }

    public final Command[] getCommands(FormItem item, MenuScreen form) {
        Log.log("IMMenu.ozItemSelected");
        // No commands are offered for items.
        Command[] ret = new Command[]{};
        return ret;
    }

    public final void removeCommands(FormItem item) {
        Log.log("IMMenu.ozItemStateChanged");
    }

    public final boolean isEnabled() {
        return false;
    }
}
