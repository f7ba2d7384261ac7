/*
 * Drives one contact-list action chosen by mode: 1 and 2 send a two-flag request and update
 * EntryDirectory's block state, 3 removes a nick, 4 adds a contact and 5 changes a contact's nick.
 * dismiss() opens the first dialog, or for mode 4 may go straight to handleResult. handleResult
 * takes the dialog outcome, builds a RemoteRequest and sends it through the host session with this
 * form as receiver. openPage then reads the reply code, updates EntryDirectory and the host
 * screen, and shows a confirmation or error alert. recordName and nickValue carry state across
 * these calls, and mode 4 may rewrite recordName before sending.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class NickActionForm extends AbstractScreen implements CommandListener {

    /**
     * Action selector fixed at construction; only values 1 to 5 have branches, and any other value
     * falls through to a confirm dialog with a null title.
     */
    private short mode = 0;
    /**
     * Contact key the action works on; in mode 4 it may be replaced by the normalised text entered
     * in the dialog.
     */
    private String recordName;
    /**
     * Nick sent with add requests and shown in the success alert; set in handleResult for modes 4
     * and 5, and for mode 4 possibly replaced in openPage from the reply.
     */
    private String nickValue = "";
    /**
     * Pre-formatted confirm text for modes 1 to 3, built from nickName; stays empty for the other
     * modes.
     */
    private String message = "";

    public NickActionForm(App midlet, ScreenHost host, short mode, String recordName, String nickName) {
        super(midlet, host);
        this.mode = mode;
        this.recordName = recordName;
        String[] params = new String[]{nickName};
        // Each mode picks its own format string, with the nick as the only parameter.
        if (this.mode == 1) {
            this.message = StringTable.getFormattedString(1049, params);
        }
        if (this.mode == 2) {
            this.message = StringTable.getFormattedString(1050, params);
        }
        if (this.mode == 3) {
            this.message = StringTable.getFormattedString(1023, params);
        }
    }

    /**
     * Nothing to build; the form has no screen of its own and works only through dialogs and
     * alerts.
     */
    public final void buildScreen() {
    }

    public final void dismiss() {
        // Adding a contact: whenever EntryDirectory.hasFreeSlot() returns true, an error alert is
        // shown and no dialog opens.
        if (this.mode == 4) {
            if (EntryDirectory.hasFreeSlot()) {
                App.showAlert(StringTable.getString(1011), AlertType.ERROR, super.listener.getDisplay());
                return;
            }
            int defaultOption = 2;
            // With option 119 on and mode 2 off, a non-empty recordName skips the input dialog and
            // goes straight to handleResult as a confirmed option 0; a null or empty name instead
            // opens the dialog with option 0 preselected rather than 2.
            if (Config.isEnabled((short) 119) && !Config.isMode2()) {
                if (this.recordName != null && this.recordName.length() > 0) {
                    handleResult(this.recordName, 0, 0, true);
                    return;
                }
                defaultOption = 0;
            }
            DialogScreen dialog = new DialogScreen(super.host, this);
            dialog.showInput(defaultOption, StringTable.getString(1000), this.recordName);
            dialog.dismiss();
            return;
        }
        if (this.mode == 5) {
            DialogScreen dialog = new DialogScreen(super.host, this);
            // Mode 5 asks for a new nick, prefilled with the contact's current display title;
            // handleResult's mode 5 branch takes phoneNumber as that new nick.
            dialog.showTextInputWithTitle(StringTable.getString(36), StringTable.getString(52), EntryDirectory.displayTitle(this.recordName), StringTable.getString(62), 4, 20, false, null, 0, false, true);
            dialog.dismiss();
            return;
        }
        // Modes 1 to 3 end in a confirmation dialog showing the message built in the constructor.
        DialogScreen dialog = new DialogScreen(super.host, this);
        String title = null;
        if (this.mode == 1) {
            title = StringTable.getString(1027);
        } else if (this.mode == 3) {
            title = StringTable.getString(1018);
        } else if (this.mode == 2) {
            title = StringTable.getString(1066);
        }
        dialog.showConfirm(title, this.message, false, null, 0, false);
        dialog.dismiss();
    }

    public final void commandAction(Command cmd, Displayable disp) {
        // Only the save command coming from a TimedAlert closes the form; any other command or
        // screen is ignored.
        if (cmd == CommandSet.saveCommand && disp instanceof TimedAlert) {
            super.listener.dismiss();
        }
    }

    /**
     * Handles the parsed reply to the request sent in handleResult. The first string is the
     * status: it counts as success when Config.isSuccessCode accepts it, and for removal (mode 3)
     * code 531 counts as success too.
     */
    public final void openPage(boolean success, ParsedDocument response, int id) {
        if (success) {
            String text = response.getFirstString();
            // Text that does not parse gives 200, e.g. "abc" yields code 200; the number only
            // matters for the 531 and 403 checks.
            int code = Config.parseIntOr(text, 200);
            if (Config.isSuccessCode(text) || ((this.mode == 3) && (code == 531))) {
                String alertMsg = "";
                if (this.mode == 1) {
                    EntryDirectory.addToBlock(this.recordName, true);
                    alertMsg = StringTable.getFormattedString(1047, new String[]{EntryDirectory.displayTitle(this.recordName)});
                }
                if (this.mode == 2) {
                    EntryDirectory.addToBlock(this.recordName, false);
                    alertMsg = StringTable.getFormattedString(1048, new String[]{EntryDirectory.displayTitle(this.recordName)});
                }
                if (this.mode == 3) {
                    EntryDirectory.remove(this.recordName);
                    alertMsg = StringTable.getFormattedString(1008, new String[]{this.recordName});
                    super.host.session.contactsChanged = true;
                    if (super.host.screen != null) {
                        super.host.screen.selectContact(this.recordName);
                    }
                }
                // Adding: claims the slot, then, with option 119 on and mode 2 off, replaces
                // nickValue with the nick the reply lists for recordName, stores it as the title
                // and passes the key to the session's sendText.
                if (this.mode == 4) {
                    EntryDirectory.claimSlot(this.recordName);
                    if (!(!Config.isEnabled((short) 119) || Config.isMode2())) {
                        this.nickValue = findNickFor(response, this.recordName);
                    }
                    EntryDirectory.setTitle(this.recordName, this.nickValue);
                    super.host.session.sendText(this.recordName);
                    alertMsg = StringTable.getFormattedString(1004, new String[]{this.nickValue});
                    super.host.session.contactsChanged = true;
                }
                if (this.mode == 5) {
                    EntryDirectory.setTitle(this.recordName, this.nickValue);
                    alertMsg = StringTable.getFormattedString(1005, new String[]{this.nickValue});
                    super.host.session.contactsChanged = true;
                }
                // Every successful mode offers recordName to the host screen, mode 3 included
                // after selectContact.
                if (super.host.screen != null) {
                    super.host.screen.addContact(this.recordName);
                }
                // Alerts are skipped while SmsSyncClient.suspended is set, but the directory
                // changes above still apply.
                if (!SmsSyncClient.suspended) {
                    App.showAlert(alertMsg, AlertType.CONFIRMATION, super.listener.getDisplay());
                    return;
                }
                return;
            } else if (this.mode == 4 && ((code == 531) || (code == 403))) {
                if (!SmsSyncClient.suspended) {
                    App.showAlert(super.host.session.getErrorMessage(code, (short) 2), AlertType.ERROR, super.listener.getDisplay());
                    return;
                }
                return;
            }
        }
        if (!SmsSyncClient.suspended) {
            showError();
        }
    }

    /**
     * Looks up the nick for fullName in the reply's "UN" vector, scanning from the last entry
     * backwards, so the last match in list order wins. An entry is either a plain string, used as
     * both nick and name, or a vector of nick then name. A missing "UN" value, an unexpected
     * element type or no match leaves fullName as the nick; the result then passes through
     * Config.toLowerNoScheme.
     */
    private final String findNickFor(ParsedDocument response, String fullName) {
        String nick = fullName;
        try {
            String entryNick;
            String entryName;
            Vector entries = (Vector) response.getValue("UN");
            for (int i = entries.size(); i != 0; i--) {
                Object entry = entries.elementAt(i - 1);
                if (entry instanceof String) {
                    entryNick = (String) entry;
                    entryName = entryNick;
                } else {
                    entryNick = (String) ((Vector) entry).elementAt(0);
                    entryName = (String) ((Vector) entry).elementAt(1);
                }
                if (Config.sameContact(entryName, fullName)) {
                    nick = entryNick;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return Config.toLowerNoScheme(nick);
    }

    /**
     * Receives the dialog outcome: confirmed false dismisses the form; option 0 builds and sends
     * the request for the current mode; any other option stores phoneNumber, normalised, in
     * recordName and asks for a nick in a second dialog.
     */
    public final void handleResult(String phoneNumber, int dialogMode, int option, boolean confirmed) {
        if (confirmed) {
            if (option == 0) {
                RemoteRequest request = null;
                if (this.mode == 1) {
                    request = RemoteRequest.ofFlagsText(true, true, this.recordName);
                }
                if (this.mode == 2) {
                    request = RemoteRequest.ofFlagsText(true, false, this.recordName);
                }
                if (this.mode == 3) {
                    request = RemoteRequest.ofFour("RemoveNickList", super.host.session.getUserName(), "", this.recordName);
                }
                if (this.mode == 5) {
                    this.nickValue = phoneNumber;
                    request = RemoteRequest.ofFour("AddNickList", super.host.session.getUserName(), this.nickValue, this.recordName);
                }
                if (this.mode == 4) {
                    // With mode 4 configured, a number for which EntryDirectory.isInBlock is true
                    // stops here with an image alert carrying the save command, which
                    // commandAction handles.
                    if (Config.isMode4() && EntryDirectory.isInBlock(phoneNumber)) {
                        String message = StringTable.getString(98);
                        super.display.setCurrent(DialogScreen.createImageAlert(message, message, null, CommandSet.saveCommand, this, false));
                        return;
                    }
                    // Without option 119, or in mode 2, the entered text becomes the nick and
                    // recordName stays as given; otherwise the text becomes the key, and the nick
                    // is that key with its domain stripped when option 122 is on.
                    if (!Config.isEnabled((short) 119) || Config.isMode2()) {
                        this.nickValue = phoneNumber;
                    } else {
                        this.recordName = Config.toLowerNoScheme(phoneNumber);
                        if (Config.isEnabled((short) 122)) {
                            this.nickValue = Config.stripDomain(this.recordName);
                        } else {
                            this.nickValue = this.recordName;
                        }
                    }
                    // In mode 3 the default domain is appended only after the nick is chosen, so
                    // the appended domain does not reach nickValue.
                    if (Config.isMode3()) {
                        this.recordName = Config.appendDefaultDomain(this.recordName);
                    }
                    // A key already in the directory is rejected before any request goes out.
                    if (EntryDirectory.hasEntry(this.recordName)) {
                        App.showAlert(StringTable.getString(1014), AlertType.ERROR, super.listener.getDisplay());
                        return;
                    }
                    request = RemoteRequest.ofFour("AddNickList", super.host.session.getUserName(), this.nickValue, this.recordName);
                }
                if (request != null) {
                    // The request goes out with this form as receiver, and a waiting message is
                    // shown in place of the current screen.
                    super.host.session.sendRequest(request, this, 0, true);
                    super.display.setCurrent(DialogScreen.createMessage(StringTable.getString(86), StringTable.getString(1035), null, this));
                    return;
                }
                // No request exists for this mode, so the form just closes.
                super.listener.dismiss();
                return;
            }
            this.recordName = Config.toLowerNoScheme(phoneNumber);
            DialogScreen dialog = new DialogScreen(super.host, this);
            String title = EntryDirectory.displayTitle(this.recordName);
            dialog.showTextInputWithTitle(StringTable.getString(1000), StringTable.getString(52), title, StringTable.getString(62), 4, 20, false, null, 0, false, true);
            dialog.dismiss();
            return;
        }
        super.listener.dismiss();
    }
}
