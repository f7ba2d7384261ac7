/*
 * Runs one nick-list action, chosen by mode, from prompt to server reply. The constructor builds
 * the prompt text, and close() opens the first dialog. For mode 4 with flag 119 and a stored nick,
 * close() skips the dialog and calls showMessage directly. showMessage takes an entered value and
 * either opens a second input or builds a ServerRequest. It sends that request through the
 * controller's transport with this form as receiver and shows a notice meanwhile. handleResult
 * then updates EntryStore and the main screen and shows a confirmation or an error alert. The nick
 * and resultNick fields carry state between showMessage and handleResult, so their order matters.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class NickEditForm extends BaseScreen implements CommandListener
{
    /**
     * Every method branches on values 1 to 5. Any other value builds no request, so showMessage
     * just closes the parent.
     */
    private short mode = 0;
    /**
     * Starts as the constructor's _name; showMessage may replace it with a normalized entered
     * value.
     */
    private String nick;
    /**
     * Name sent with the request and shown in the confirmation; in mode 4 handleResult may replace
     * it with one taken from the reply.
     */
    private String resultNick = "";
    private String promptText = "";

    public NickEditForm(OZCommunicator _app, WvView _parent, short _mode, String _name, String _nick)
    {
        super(_app, _parent);
        this.mode = _mode;
        // nick is taken from _name, while _nick only fills the prompt text.
        this.nick = _name;
        String[] _parms = new String[]{_nick};
        if (this.mode == 1)
            promptText = Strings.format(1049, _parms);
        if (this.mode == 2)
            promptText = Strings.format(1050, _parms);
        if (this.mode == 3)
            promptText = Strings.format(1023, _parms);
        // Mode 4 keeps the empty prompt, since its close path never displays promptText.
        if (this.mode == 4)
            ;
    }

    public void commandAction(Command _cmd, Displayable _sender)
    {
        // Only the clear command arriving from an AlertScreen closes the parent; every other
        // command is ignored.
        if ((_cmd == CommandManager.clearCommand) && ((_sender instanceof AlertScreen)))
            this.parent.close();
    }

    protected void buildForm()
    {
    }

    public void close()
    {
        if (this.mode == 4)
        {
            // When this returns true the action stops with error 1011 and no dialog opens.
            if (EntryStore.hasFreeSlot())
            {
                OZCommunicator.showAlert(Strings.get(1011), AlertType.ERROR, this.parent.getView());
                return;
            }
            int _type = 2;
            // With flag 119 set and mode 2 off, a non-empty stored nick goes straight to
            // showMessage with count 0, which sends the request with no input dialog. An empty
            // nick opens the input with type 0 instead of 2.
            if ((Config.readFlag((short) 119)) && (!Config.isMode2()))
            {
                if ((this.nick != null) && (this.nick.length() > 0))
                {
                    showMessage(this.nick, 0, 0, true);
                    return;
                }

                _type = 0;
            }

            DialogScreen _ni = new DialogScreen(this.controller, this);
            _ni.showValidatedInput(_type, Strings.get(1000), this.nick);
            _ni.show();
        }
        else if (this.mode == 5)
        {
            DialogScreen _ni = new DialogScreen(this.controller, this);
            // The input is prefilled with the current display name stored for nick.
            _ni.showTextInputWithTitle(Strings.get(36), Strings.get(52), EntryStore.getDisplayName(this.nick), Strings.get(62), 4, 20, false, null, 0, false, true);
            _ni.show();
        }
        else
        {
            DialogScreen _ns = new DialogScreen(this.controller, this);
            // Modes 1, 2 and 3 get a title; any other mode reaching this branch shows the dialog
            // with a null title.
            String _title = null;
            if (this.mode == 1)
                _title = Strings.get(1027);
            if (this.mode == 3)
                _title = Strings.get(1018);
            if (this.mode == 2)
                _title = Strings.get(1066);
            _ns.showMessage(_title, this.promptText, false, null, 0, false);
            _ns.show();
        }
    }

    public void handleResult(boolean _success, ParsedDocument _pd, int _httpCode)
    {
        if (_success)
        {
            // The first string holds the status, and 200 is passed to parseIntOr as its fallback.
            String _statusCode = _pd.getFirstString();
            int _code = Config.parseIntOr(_statusCode, 200);
            // In mode 3, status 531 is handled like success, so the local record is still removed
            // and the open chat closed.
            if ((Config.isSuccessCode(_statusCode)) || ((this.mode == 3) && (_code == 531)))
            {
                String _notice = "";
                if (this.mode == 1)
                {
                    EntryStore.appendEntry(this.nick, true);
                    _notice = Strings.format(1047, new String[]{EntryStore.getDisplayName(this.nick)});
                }
                if (this.mode == 2)
                {
                    EntryStore.appendEntry(this.nick, false);
                    _notice = Strings.format(1048, new String[]{EntryStore.getDisplayName(this.nick)});
                }
                if (this.mode == 3)
                {
                    EntryStore.removeRecord(this.nick);
                    _notice = Strings.format(1008, new String[]{this.nick});

                    // Modes 3, 4 and 5 set the transport's listening flag on success; modes 1 and
                    // 2 leave it alone.
                    this.controller.transport.listening = true;
                    if (this.controller.mainScreen != null)
                        this.controller.mainScreen.removeChat(this.nick);
                }
                if (this.mode == 4)
                {
                    EntryStore.addRecord(this.nick);
                    if ((Config.readFlag((short) 119)) && (!Config.isMode2()))
                    {
                        // Replaces the resultNick chosen in showMessage with the name matched in
                        // the reply's UN list, before it is stored and shown.
                        this.resultNick = findNickKey(_pd, this.nick);
                    }
                    EntryStore.setDetail(this.nick, this.resultNick);
                    this.controller.transport.forgetNick(this.nick);
                    _notice = Strings.format(1004, new String[]{this.resultNick});

                    this.controller.transport.listening = true;
                }
                if (this.mode == 5)
                {
                    EntryStore.setDetail(this.nick, this.resultNick);
                    _notice = Strings.format(1005, new String[]{this.resultNick});

                    this.controller.transport.listening = true;
                }
                if (this.controller.mainScreen != null)
                {
                    this.controller.mainScreen.refreshNick(this.nick);
                }
                // While SmsTransport.closing is set only the alert is skipped; the store and
                // main-screen updates above have already happened.
                if (!SmsTransport.closing)
                    OZCommunicator.showAlert(_notice, AlertType.CONFIRMATION, this.parent.getView());
                return;
            }

            // In mode 4, status 531 or 403 gets a specific message from describeError. Any other
            // failing status, or an unsuccessful transfer, falls through to the generic connection
            // error.
            if ((this.mode == 4) && ((_code == 531) || (_code == 403)))
            {
                if (!SmsTransport.closing)
                    OZCommunicator.showAlert(this.controller.transport.describeError(_code, (short)2), AlertType.ERROR, this.parent.getView());
                return;
            }
        }
        if (!SmsTransport.closing)
            showConnectionError();
    }

    private String findNickKey(ParsedDocument _pd, String _nick)
    {
        // Defaults to the queried nick, so when nothing matches the result is just the normalized
        // input.
        String _result = _nick;
        // Any exception, such as a missing or non-vector UN value or a short inner vector, ends
        // the search and keeps the current _result.
        try
        {
            Vector _list = (Vector)_pd.getValue("UN");
            // Walks from the last element back, so when several entries match, the one nearest the
            // end wins.
            for (int _i = _list.size(); _i != 0; _i--)
            {
                Object _item = _list.elementAt(_i - 1);
                String _nickVal = "";
                String _nickId = "";
                // An entry is either a plain string used as both name and id, or a vector holding
                // the name at 0 and the id at 1. Example: list ["Ann", ["Bo","b1"]] with _nick
                // "b1" checks the vector first, matches id "b1" and returns the normalized "Bo".
                if ((_item instanceof String))
                {
                    _nickVal = (String)_item;
                    _nickId = _nickVal;
                }
                else
                {
                    _nickVal = (String)((Vector)_item).elementAt(0);
                    _nickId = (String)((Vector)_item).elementAt(1);
                }
                if (Config.sameAddress(_nickId, _nick))
                {
                    _result = _nickVal;
                    break;
                }
            }
        }
        catch (Exception _err)
        {
        }
        return Config.normalizeAddress(_result);
    }

    public void showMessage(String _value, int _choice, int _count, boolean _valid)
    {
        // A false _valid closes the parent and sends nothing.
        if (_valid)
        {
            // Count 0 builds and sends the request. Any other count normalizes _value into nick
            // and opens a second input for its display name. _choice is never read.
            if (_count == 0)
            {
                ServerRequest _req = null;
                if (this.mode == 1)
                    _req = ServerRequest.ofNameFlags(true, true, this.nick);
                if (this.mode == 2)
                    _req = ServerRequest.ofNameFlags(true, false, this.nick);
                if (this.mode == 3)
                    _req = ServerRequest.ofFourStrings("RemoveNickList", this.controller.transport.getUserLevel(), "", this.nick);
                if (this.mode == 5)
                {
                    this.resultNick = _value;
                    _req = ServerRequest.ofFourStrings("AddNickList", this.controller.transport.getUserLevel(), this.resultNick, this.nick);
                }
                if (this.mode == 4)
                {
                    // When mode 4 is configured and the entry already exists, an info alert is
                    // shown whose clear command returns to commandAction and closes the parent.
                    if ((Config.isMode4()) && (EntryStore.containsEntry(_value)))
                    {
                        String _title = Strings.get(98);
                        this.display.setCurrent(DialogScreen.createInfoAlert(_title, _title, null, CommandManager.clearCommand, this, false));
                        return;
                    }

                    // nick becomes the normalized entered address. With flag 122 set only its user
                    // part becomes the display name; otherwise the whole normalized address does.
                    if ((Config.readFlag((short) 119)) && (!Config.isMode2()))
                    {
                        this.nick = Config.normalizeAddress(_value);
                        if (Config.readFlag((short) 122))
                            this.resultNick = Config.getUserPart(this.nick);
                        else
                            this.resultNick = this.nick;
                    }
                    else
                    {
                        // Without flag 119, or in mode 2, nick stays as constructed and the
                        // entered value serves only as the display name.
                        this.resultNick = _value;
                    }
                    // Runs after nick may have been replaced, so the duplicate check uses the
                    // normalized address.
                    if (EntryStore.hasName(this.nick))
                    {
                        OZCommunicator.showAlert(Strings.get(1014), AlertType.ERROR, this.parent.getView());
                        return;
                    }

                    _req = ServerRequest.ofFourStrings("AddNickList", this.controller.transport.getUserLevel(), this.resultNick, this.nick);
                }
                if (_req != null)
                {
                    // This form is passed as the request's receiver; the notice screen replaces
                    // the dialog while the request is outstanding.
                    this.controller.transport.sendRequest(_req, this, 0, true);

                    Displayable _prev = DialogScreen.createNotice(Strings.get(86), Strings.get(1035), null, this);
                    this.display.setCurrent(_prev);
                }
                else
                {
                    // Reached only for modes outside 1 to 5.
                    this.parent.close();
                }
            }
            else
            {
                // nick is set before the second dialog opens, so the later call with count 0
                // builds the request for this address.
                this.nick = Config.normalizeAddress(_value);
                DialogScreen _ni = new DialogScreen(this.controller, this);
                String _displayName = EntryStore.getDisplayName(this.nick);
                _ni.showTextInputWithTitle(Strings.get(1000), Strings.get(52), _displayName, Strings.get(62), 4, 20, false, null, 0, false, true);
                _ni.show();
            }
        }
        else
            this.parent.close();
    }
}
