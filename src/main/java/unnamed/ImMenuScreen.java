package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Network picker. Select stores the chosen network and starts a sync. MSN without setting 101
 * first goes through a login form.
 */
public final class ImMenuScreen implements CommandHandler {
    public ChatScreen2 screen;
    private ImProviderList providerList;
    public Command chooseCommand;
    private String addLabel;
    /**
     * Static, so it holds the controller of the last instance created.
     */
    private static ImController parent;
    public int selectedIndex;
    private static int fgRed = 0xff;
    private static int fgGreen = 0xff;
    private static int fgBlue = 0xff;
    private static int selectR = 0;
    private static int selectG = 0;
    private static int selectB = 0;
    private static FormItem statusList = null;
    private static FormItem displayChooser = null;
    /**
     * Set to addMode while the MSN login form opened from select is up, and set back on OK, back
     * or cancel.
     */
    private static int pendingMode = 0;
    private static int normalMode = 0;
    private static int addMode = 1;

    public ImMenuScreen(ImController app) throws IOException {
        this.selectedIndex = -1;
        this.screen = new ChatScreen2(this);
        parent = app;
        screen.clear();
        screen.setScrollable(false);
        screen.circular = false;
        Font boldFont = StringUtil.getBaseFont();
        // Channels are packed as 0xRRGGBB: 255, 255, 255 gives 0xFFFFFF and 0, 0, 0 gives
        // 0x000000. normal is passed as the list's selected colour and focused as its text colour.
        int focused = (fgRed << 16) + (fgGreen << 8) + fgBlue;
        int normal = (selectR << 16) + (selectG << 8) + selectB;
        Image option = StringUtil.getImage(0);
        if (option != null) {
            this.screen.imageLayout = 0;
        }
        providerList = new ImProviderList(this.screen, boldFont, normal, focused, 2);
        screen.append(providerList);
        addLabel = MessageResources.getMessage(80);
        screen.addCommand(ChatScreen2.selectCmd);
        chooseCommand = this.screen.createCommand(addLabel);
        screen.addCommand(chooseCommand);
        screen.setDefaultCommand(ChatScreen2.menuCmd);
        screen.focus(providerList);
    }

    public final void handleCommand(Command command, Item item, ChatScreen2 form) {
        Log.log(new StringBuffer().append("IMMenu.ozCommandAction commadn = ").append(command.getLabel()).toString());
        String ime;
        // The menu command only ensures the timer and is not forwarded to parent.
        if (command == ChatScreen2.menuCmd) {
            ImController.ensureTimer();
            return;
        } else {
            ChatScreen2 ic;
            if (command == ChatScreen2.okCmd) {
                // OK on the login form stores the chosen index as setting 123 and syncs with true.
                // It is not forwarded.
                if (NetworkConfig.isMsnSelected() && pendingMode == addMode) {
                    pendingMode = normalMode;
                    NetworkConfig.setIntSetting((short) 123, ((FormItem) item).getSelectedIndex());
                    MobileClient.instance.dispatch(
                            MobileClient.newSyncMessage(
                                    MobileClient.newBaseMessage(),
                                    MobileClient.newBoolMessage(true),
                                    true, null));
                    return;
                }
            } else if (command == ChatScreen2.selectCmd) {
                selectedIndex = providerList.selectedIndex;
                // providerList.selectedIndex must be a valid index into networkNames here.
                ime = NetworkConfig.networkNames[selectedIndex];
                NetworkConfig.setStringSetting((short) 0, ime);
                // MSN with setting 101 empty, when enabled for this network, opens the login form
                // instead of syncing.
                if (NetworkConfig.isMsnSelected()) {
                    boolean empty = StringUtil.isEmpty(NetworkConfig.getStringSetting((short) 101));
                    if (empty) {
                        if (!NetworkConfig.isNotEnabledFor(ime)) {
                            pendingMode = addMode;
                            ic = ImController.createLoginForm(this);
                            MobileClient.instance.showScreen((AppScreen) ic);
                            return;
                        }
                    }
                }
                MobileClient.instance.dispatch(
                        MobileClient.newSyncMessage(
                                MobileClient.newBaseMessage(),
                                MobileClient.newBoolMessage(false),
                                true, ime));
                return;
            } else if (command == chooseCommand) {
                ic = ImController.createMainForm(this, false, true);
                MobileClient.instance.showScreen((AppScreen) ic);
                return;
            } else {
                // Confirm stores the display choice in setting 27 only when displayChooser is set.
                // OK, back and cancel reshow the menu, and leaving addMode returns without
                // forwarding.
                if (command != ChatScreen2.okCmd
                        && command != ChatScreen2.backCmd
                        && command != ChatScreen2.cancelCmd) {
                    if (command == ChatScreen2.confirmCmd) {
                        if (ImMenuScreen.displayChooser != null) {
                            NetworkConfig.setIntSetting((short) 27, displayChooser.getSelectedIndex());
                        }
                        MobileClient.instance.showScreen((AppScreen) screen);
                    }
                } else {
                    MobileClient.instance.showScreen((AppScreen) screen);
                    if (NetworkConfig.isMsnSelected() && pendingMode == addMode) {
                        pendingMode = normalMode;
                        return;
                    }
                }
            }
        }
        // All commands that reach here are forwarded to the controller.
        parent.onCommand(command, item, form);
    }

    public final Command[] getCommands(Item item, ChatScreen2 form) {
        Log.log("IMMenu.ozItemSelected");
        Command[] ret = new Command[]{};
        return ret;
    }

    public final void onItemChanged(Item item) {
        Log.log("IMMenu.ozItemStateChanged");
    }

    public final boolean isCancelable() {
        return false;
    }
}
