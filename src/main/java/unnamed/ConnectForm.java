/*
 * Runs one buddy-list action chosen by a numeric action type: it builds the matching prompt or
 * entry form, turns the user's answer into a request through midlet.mainView, and handles the
 * server's reply. refreshView shows the UI for the action. Answers arrive through onEvent for
 * dialogs, or through onCommand for the entry form of action 4. Each of these shows a waiting form
 * and passes this object as the reply target. onMessage then updates and saves the buddy list,
 * tells session2 when it is present, and shows a confirmation or an error to the listener. The
 * counters pendingCount and retriesLeft hold back that final step until every reply of a
 * multi-request action has arrived.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class ConnectForm extends BaseScreen
{
    /**
     * Replies still expected for action 6. onEvent's event 100 branch sets it, and onMessage
     * counts it down, returning early until it reaches zero. Example: sendToAll returns 2 and
     * choice 1 adds the idle-status request, giving 3; the first two replies return early and the
     * third finishes the action.
     */
    public int pendingCount;
    /**
     * Combined result text for action 6. It stays null until that action's first successful reply;
     * after that it replaces the per-reply feedback in the closing alert.
     */
    private String lastMessage;
    private short actionType;
    private String address;
    private String displayName;
    /**
     * Shared by all instances. It is set when the display name fell back to the address, so the
     * next entry form for action 4 leaves its name field blank instead of showing that address.
     * refreshView clears it right after reading it.
     */
    public static boolean usedFallback = false;
    private String folderName;
    /**
     * Index of the domain choice, -1 until set. onCommand and onEvent fill it only while it is
     * still negative, so the first value sticks unless onChanged overwrites it.
     */
    private int selectedIndex;
    /**
     * One-shot flag: the constructor reads it for action 1 and resets it after choosing message
     * 1115.
     */
    private boolean useDefaultName;

    private FormItem addressField;
    private FormItem nameField;
    private FormItem domainField;
    private FormItem folderChoice;
    /**
     * Size of messages; slot 1 is filled only for action 6.
     */
    private static int choiceCount = 2;
    private String[] messages;
    /**
     * Set only by the seven-argument constructor. Element 3 must be an Object[], which onCommand
     * dispatches and onMessage passes to its closing alert.
     */
    private Object[] callbackArgs;
    /**
     * Replies still expected for action 3, taken from the count sendToAll returns in onEvent.
     */
    private int retriesLeft;

    /**
     * Adds dispatch arguments to the six-argument form, so onCommand and the closing alert in
     * onMessage route through callbackArgs[3] instead of the listener.
     */
    public ConnectForm(MainController controller, AppCallback listener, short actionType, String address, String displayName, String folderName, Object[] dispatchArgs)
    {
        this(controller, listener, actionType, address, displayName, folderName);
        this.callbackArgs = dispatchArgs;
    }

    public ConnectForm(MainController controller, AppCallback listener, short actionType, String address, String displayName, String folderName)
    {
        // Delegates with useDefaultName false.
        this(controller, listener, actionType, address, displayName, folderName, false);
    }

    public ConnectForm(MainController controller, AppCallback listener, short actionType, String address, String displayName, String folderName, boolean useDefaultName)
    {
        super(controller, listener);
        // Field defaults are set first and then overwritten by the arguments, so actionType ends
        // up holding the argument value.
        this.pendingCount = 0;
        this.lastMessage = null;
        this.actionType = 0;
        this.displayName = "";
        this.selectedIndex = -1;
        this.useDefaultName = false;
        this.messages = new String[choiceCount];
        this.actionType = actionType;
        this.address = address;
        this.displayName = displayName;
        this.folderName = folderName;
        this.useDefaultName = useDefaultName;
        // The display name is truncated to the screen width before it goes into the prompt texts.
        // Message 1115 instead gets the untruncated address twice.
        String[] subArgs = new String[]
        {
            PromptScreen.truncateText(displayName, DisplayManager.getWidth(), 0)
        };
        // Fills messages[0], the prompt text that refreshView shows for actions 1, 2, 3, 6 and 9;
        // actions 4, 5, 7 and 8 build their own dialogs and leave it null.
        if (this.actionType == 1)
        {
            if (Config.isYahoo() && this.useDefaultName)
            {
                this.messages[0] = Messages.get(1115, new String[]
                {
                    this.address, this.address
                });
                this.useDefaultName = false;
            }
            else
            {
                this.messages[0] = Messages.get(1051, subArgs);
            }
        }
        if (this.actionType == 2)
        {
            this.messages[0] = Messages.get(1052, subArgs);
        }
        if (this.actionType == 3)
        {
            this.messages[0] = Messages.get(1022, subArgs);
        }
        if (this.actionType == 9)
        {
            this.messages[0] = Messages.get(73, subArgs);
        }
        if (this.actionType == 6)
        {
            this.messages[0] = Messages.get(1022, subArgs);
            // Slot 1 becomes the extra text of the action 6 dialog only when the address is not
            // already in the buddy list; otherwise it stays null.
            this.messages[1] = (midlet.mainView.buddyList.contains(this.address)) ? null : Messages.get(72);
        }
    }

    /**
     * Handles commands on the entry form of action 4. The edit command validates and submits the
     * entered buddy. Any other command, or edit under another action type, ends the action by
     * dispatching callbackArgs[3] or by refreshing the listener.
     */
    public final void onCommand(Command event, Widget component, MenuScreen origin)
    {
        Object evtObj;
        if (event == MenuScreen.editCommand && this.actionType == 4 && component != null && component instanceof FormItem)
        {
            String enteredAddress = this.addressField.getText().trim();
            String baseAddress = StringUtil.normalizeName(enteredAddress);
            // An address that is empty after normalizeName is rejected with message 1011, and the
            // form stays open.
            if (baseAddress.length() == 0)
            {
                PromptScreen.showMessage(Messages.get(1011), AlertType.ERROR, this);
                return;
            }
            this.address = Config.normalizeAddress(baseAddress);
            // When Config.isYahoo() holds, an address already in the buddy list gets an info form
            // instead of a request.
            if (Config.isYahoo() && midlet.mainView.buddyList.contains(this.address))
            {
                String alertTitle = Messages.get(54);
                evtObj = PromptScreen.createInfoForm(Messages.get(65), alertTitle, MenuScreen.editCommand, this);
                ThreadedMidletApp.instance.showScreen((Scene) evtObj);
                return;
            }
            // With Config boolean 119 set, the name field was never built (see refreshView), so
            // the name comes from the address. It is null under Config.isMsn(), the address with
            // its host stripped when boolean 122 is set, and otherwise the whole address.
            // onMessage later replaces it with the server's nickname.
            if (Config.getBoolean((short) 119))
            {
                if (Config.isMsn())
                {
                    this.displayName = null;
                }
                else if (Config.getBoolean((short) 122))
                {
                    this.displayName = Config.stripHost(this.address);
                    usedFallback = true;
                }
                else
                {
                    this.displayName = this.address;
                    usedFallback = true;
                }
            }
            else
            {
                // An empty name entry falls back to the address and raises usedFallback, so a
                // redisplayed form shows a blank name field.
                String nameEntry = this.nameField.getText().trim();
                if (!StringUtil.isEmpty(nameEntry))
                {
                    this.displayName = nameEntry;
                }
                else
                {
                    this.displayName = this.address;
                    usedFallback = true;
                }
            }
            // Under Config.isMsn() the suffix for the chosen domain is appended. A nonempty suffix
            // first strips any host typed into baseAddress, so the result carries one domain.
            // selectedIndex is read from the field only if onChanged or onEvent has not set it
            // already.
            if (Config.isMsn())
            {
                if (this.selectedIndex < 0)
                {
                    this.selectedIndex = this.domainField.getSelectedIndex();
                }
                if (Config.getDefaultMessage(this.selectedIndex).length() > 0)
                {
                    this.address = Config.stripHost(baseAddress);
                }
                this.address = new StringBuffer().append(this.address).append(Config.getDefaultMessage(this.selectedIndex)).toString();
            }
            // folderChoice exists only when there were two or more folders; otherwise folderName
            // keeps the single folder set in refreshView. The label read here is the truncated one
            // from the list.
            if (this.folderChoice != null)
            {
                this.folderName = this.folderChoice.getChoiceLabel(this.folderChoice.getSelectedIndex());
            }
            String domain;
            // Yahoo and AOL/AIM addresses on their own domain are stored without the domain part
            if (Config.isYahoo() ? (domain = Config.getDomain(this.address)).startsWith("yahoo.") : Config.isAim() && ((domain = Config.getDomain(this.address)).startsWith("aol.com") || domain.startsWith("aim.com")))
            {
                this.address = Config.stripAtSuffix(this.address);
            }
            // The domain stripping above runs before this check, so the duplicate test sees the
            // address in the form it is stored under.
            if (midlet.mainView.buddyList.isDuplicate(this.address))
            {
                PromptScreen.showDataAlert(null, Messages.get(1013), AlertType.ERROR, 0, this, ThreadedMidletApp.packSignal(this));
                return;
            }
            // An empty address is replaced by the display name, so the request still carries an
            // identifier.
            if (this.address.equals(""))
            {
                this.address = this.displayName;
            }
            // The waiting form is shown before the request goes out, and this form is passed as
            // the reply target for onMessage.
            ThreadedMidletApp.instance.showScreen((Scene) PromptScreen.createForm(null, Messages.get(1037), null, this));
            midlet.mainView.addNickToList(this.folderName, this.displayName, this.address, this, 0, true);
            return;
        }
        if (this.callbackArgs != null)
        {
            ThreadedMidletApp.instance.dispatch((Object[]) this.callbackArgs[3]);
        }
        else
        {
            this.listener.refreshView();
        }
    }

    public final void prepareScene()
    {
    }

    /**
     * Shows the UI for the action type. Actions 4 and 9 first refuse with message 1010 when the
     * buddy list is full, and action 8 refuses when the folder limit reaches Config int 139. The
     * dialog branches end in dialog.show(), while action 4 builds and shows its own form and
     * returns.
     */
    public final void refreshView()
    {
        PromptScreen dialog;
        if (this.actionType == 9 && midlet.mainView.buddyList.isFull())
        {
            PromptScreen.showMessage(Messages.get(1010), AlertType.ERROR, this.listener);
            return;
        }
        if (this.actionType == 4)
        {
            if (midlet.mainView.buddyList.isFull())
            {
                PromptScreen.showMessage(Messages.get(1010), AlertType.ERROR, this.listener);
                return;
            }
            int itemIndex = 0;
            MenuScreen formView;
            (formView = new MenuScreen(this)).clearIcon();
            formView.setAutoLayout(false);
            formView.addItem(FormItem.createStringItem(formView, Messages.get(1000)));
            this.addressField = (FormItem) PromptScreen.appendTextField(formView, Messages.get(1023), this.address);
            formView.addItem(this.addressField);
            // Under Config.isIcq() the address field's input mode is cycled once when the field is
            // built.
            if (Config.isIcq())
            {
                this.addressField.cycleInputMode(true);
            }
            // The name field is built only while Config boolean 119 is clear, which matches
            // onCommand reading nameField only in that case.
            if (!Config.getBoolean((short) 119))
            {
                String namePrompt = Messages.get(Config.isYahoo() ? 1024 : 1001);
                // The field is prefilled with the current display name unless that name was a
                // fallback copy of the address. usedFallback is cleared right after, so only this
                // one form is affected.
                this.nameField = (FormItem) PromptScreen.appendTextField(formView, namePrompt, usedFallback ? "" : this.displayName);
                usedFallback = false;
                this.nameField.applyFlags(0);
                formView.addItem(this.nameField);
            }
            String currentDomain = "";
            if (Config.isMsn())
            {
                int atPos = this.address.indexOf("@");
                if (atPos != -1 && this.address.length() > 1 && this.address.length() > atPos)
                {
                    currentDomain = this.address.substring(this.address.indexOf("@"));
                }
                this.domainField = (FormItem) PromptScreen.appendChoiceGroup(formView, currentDomain);
                // When the last choice is selected, the address field's second label becomes
                // message 71; onChanged keeps this label in step later.
                if (this.domainField != null && this.domainField.getSelectedIndex() == this.domainField.getChoiceCount() - 1)
                {
                    this.addressField.label2 = Messages.get(71);
                }
                if (this.domainField != null)
                {
                    formView.addItem(this.domainField);
                }
            }
            String[] buddyFolders;
            // Each folder name is truncated to the width left after the folder icon plus 4 pixels
            // and the form's indicator. Example: a screen 240 wide, an icon 16 wide and an
            // indicator of 8 leave 240 - 20 - 8 = 212 pixels.
            String[] shortNames = new String[(buddyFolders = midlet.mainView.buddyList.getAllNames()).length];
            int iconWidth2 = StringUtil.getImage(68864).getWidth() + 4;
            int indicatorWidth = formView.getIndicatorWidth();
            for (int i = 0; i < buddyFolders.length; i++)
            {
                shortNames[i] = PromptScreen.truncateText(buddyFolders[i], DisplayManager.getWidth() - iconWidth2 - indicatorWidth, 0);
            }
            // With two or more folders, a sorted choice group lets the user pick; with exactly
            // one, that folder is taken without asking. The code relies on getAllNames returning
            // at least one name, since shortNames[0] is read otherwise.
            if (shortNames.length > 1)
            {
                String[] sortedFolders = StringUtil.sortByNames(shortNames, midlet.mainView.getDisplayName());
                int chosenIndex = 0;
                // An existing folderName preselects its entry, with index 0 used when nothing
                // matches. With no folderName, the first sorted folder becomes the default.
                if (!StringUtil.isEmpty(this.folderName))
                {
                    for (int i = 0; i < sortedFolders.length; i++)
                    {
                        // A folder matches by its full name or by its name truncated as the list
                        // truncates it, indicator width included.
                        if (sortedFolders[i].equals(this.folderName) || sortedFolders[i].equals(PromptScreen.truncateText(this.folderName, DisplayManager.getWidth() - iconWidth2 - indicatorWidth, 0)))
                        {
                            chosenIndex = i;
                            break;
                        }
                    }
                }
                else
                {
                    this.folderName = sortedFolders[0];
                }
                int[] icons = new int[]
                {
                    68864, 69120
                };
                this.folderChoice = FormItem.createChoiceGroup(formView, Messages.get(1103), 1, sortedFolders, icons);
                this.folderChoice.setChoiceSelected(chosenIndex, true);
                this.folderChoice.focusIndex = 0;
                formView.addItem(this.folderChoice);
            }
            else
            {
                this.folderName = shortNames[0];
            }
            // The edit command submits through onCommand. The back command is deleteCommand, which
            // onCommand treats like any command other than a submit.
            formView.addCommand(MenuScreen.editCommand);
            formView.setBackCommand(MenuScreen.deleteCommand);
            formView.setFocusedItem(this.addressField);
            ThreadedMidletApp.instance.showScreen((Scene) formView);
            return;
        }
        // Action 5 asks for a new display name, prefilled with the stored one. onEvent's event
        // type 0 branch takes the entered text as displayName.
        if (this.actionType == 5)
        {
            dialog = new PromptScreen(midlet, this);
            dialog.showTextEntry(
                Messages.get(23),
                Messages.get(26),
                midlet.mainView.buddyList.getDisplayName(this.address),
                Messages.get(33),
                0, 20,
                false, null, 0, false, true);
        }
        else if (this.actionType == 7)
        {
            // Action 7 asks for confirmation about the folder named by
            // Config.extractName(folderName). The 1 passed matches onEvent's event type 1 branch,
            // which sends sendNickCheck, and on success onMessage calls removeGroup.
            dialog = new PromptScreen(midlet, this);
            String[] confParams = new String[]
            {
                Config.extractName(this.folderName)
            };
            dialog.showConfirm(
                Messages.get(1100),
                Messages.get(1101, confParams),
                false,
                Messages.get(33),
                1, false);
        }
        else if (this.actionType == 8)
        {
            // Action 8 asks for a folder name unless buddyList.limit has reached Config int 139.
            // The 2 passed matches onEvent's event type 2 branch, which checks the name and sends
            // requestUpdate.
            if (midlet.mainView.buddyList.limit >= Config.getInt((short) 139))
            {
                PromptScreen.showTimedAlert(null, Messages.get(1104), AlertType.ERROR, 3000, this.listener);
                return;
            }
            dialog = new PromptScreen(midlet, this);
            dialog.showTextInput(2, Messages.get(1097), Messages.get(1098), "", 1);
        }
        else
        {
            // The remaining actions 1, 2, 3, 6 and 9 show a confirm built from messages[0]. Action
            // 6 uses a text confirm with messages[1] as extra text and event type 100. onEvent
            // then sends both requests or only the sendToAll ones, depending on choiceIndex.
            dialog = new PromptScreen(midlet, this);
            Object placeholder = null;
            if (this.actionType == 1)
            {
                String welcomeMsg = Messages.get(1028);
            }
            else if (this.actionType != 3 && this.actionType != 6)
            {
                if (this.actionType == 2)
                {
                    String optionsMsg = Messages.get(1094);
                }
            }
            else
            {
                String suggestText = Messages.get(1017);
            }
            if (this.actionType == 6)
            {
                dialog.showTextConfirm(null, this.messages[0], false, null, 100, false, this.messages[1]);
            }
            else
            {
                dialog.showConfirm(null, this.messages[0], false, null, 0, false);
            }
        }
        dialog.show();
    }

    /**
     * Handles the reply to a request this form sent. notify must be an Integer, since it is
     * unboxed first, and evt a Record. Event type 0 carries a response whose status text is parsed
     * with 200 as the default. Success updates the buddy list per action, known failure codes get
     * specific errors, and anything else falls to showError unless NetworkQueue.idle is set.
     */
    public final void onMessage(int eventType, String data, DataRecord evt, Object notify)
    {
        Record resp = (Record) evt;
        int statusCode = ((Integer) notify).intValue();
        // Nonzero when session2 should hear about the change after the per-action steps.
        int suppressFeedback = 0;
        // Set only by actions 4 and 9, so that session2 receives the folder along with the
        // address.
        boolean pushChanged = false;
        if (eventType == 0)
        {
            String statusText;
            int codeValue = StringUtil.parseStatus(statusText = resp.getStatus(), 200);
            // For action 3, code 531 also counts as success.
            if (Config.isHttpSuccess(statusText) || this.actionType == 3 && codeValue == 531)
            {
                String feedback = "";
                if (this.actionType == 1)
                {
                    // Actions 1 and 2 set and clear the address's flag. Under Config.isYahoo() the
                    // confirmation names the raw address; otherwise it names the stored display
                    // name.
                    midlet.mainView.buddyList.setFlag(this.address, true);
                    String shownName = midlet.mainView.buddyList.getDisplayName(this.address);
                    if (Config.isYahoo())
                    {
                        feedback = Messages.get(1049, new String[]
                        {
                            this.address
                        });
                    }
                    else
                    {
                        feedback = Messages.get(1049, new String[]
                        {
                            shownName
                        });
                    }
                    suppressFeedback = 1;
                }
                if (this.actionType == 2)
                {
                    midlet.mainView.buddyList.setFlag(this.address, false);
                    String shownName = midlet.mainView.buddyList.getDisplayName(this.address);
                    feedback = Messages.get(1050, new String[]
                    {
                        shownName
                    });
                    suppressFeedback = 1;
                }
                if (this.actionType == 3)
                {
                    feedback = Messages.get(1008, new String[]
                    {
                        this.address
                    });
                    suppressFeedback = 0;
                    // Action 3 waits for every reply counted by sendToAll; only the last one
                    // removes the buddy, clears its flag under Config.isMsn() and saves. Example:
                    // a count of 3 makes the first two replies return here.
                    if (--this.retriesLeft > 0)
                    {
                        return;
                    }
                    if (midlet.session2 != null)
                    {
                        midlet.session2.notifyRemoved(this.address);
                    }
                    midlet.mainView.removeBuddy(this.address);
                    if (Config.isMsn())
                    {
                        midlet.mainView.buddyList.setFlag(this.address, false);
                    }
                    midlet.mainView.buddyList.save();
                }
                if (this.actionType == 6)
                {
                    // lastMessage becomes non-null on the first successful reply, which also makes
                    // the closing alert use it instead of feedback.
                    if (this.lastMessage == null)
                    {
                        this.lastMessage = "";
                    }
                    // statusCode 0 and 1 match the numbers onEvent passes to sendIdleStatus and
                    // sendToAll for event 100. A 0 reply sets the flag, and a 1 reply tells
                    // session2 that the address is removed.
                    if (statusCode == 0)
                    {
                        midlet.mainView.buddyList.setFlag(this.address, true);
                        feedback = Messages.get(1049, new String[]
                        {
                            this.address
                        });
                        if (this.lastMessage != "")
                        {
                            this.lastMessage = Messages.get(67,
                                new String[]
                                {
                                    this.address
                                });
                        }
                        else
                        {
                            this.lastMessage = feedback;
                        }
                        suppressFeedback = 1;
                    }
                    else if (statusCode == 1)
                    {
                        if (midlet.session2 != null)
                        {
                            midlet.session2.notifyRemoved(this.address);
                        }
                        feedback = Messages.get(1008, new String[]
                        {
                            this.address
                        });
                        suppressFeedback = 1;
                    }
                    // The reply returns early until pendingCount reaches zero; the last one
                    // removes the buddy and settles lastMessage.
                    if (--this.pendingCount > 0)
                    {
                        return;
                    }
                    midlet.mainView.removeBuddy(this.address);
                    if (this.lastMessage != "")
                    {
                        this.lastMessage = Messages.get(67,
                            new String[]
                            {
                                this.address
                            });
                    }
                    else
                    {
                        this.lastMessage = feedback;
                    }
                }
                if (this.actionType == 4 || this.actionType == 9)
                {
                    String domain;
                    // Repeats the domain stripping from onCommand, because action 9 reaches this
                    // point without passing through onCommand.
                    if (Config.isYahoo() ? (domain = Config.getDomain(this.address)).startsWith("yahoo.") : Config.isAim() && ((domain = Config.getDomain(this.address)).startsWith("aol.com") || domain.startsWith("aim.com")))
                    {
                        this.address = Config.stripAtSuffix(this.address);
                    }
                    midlet.mainView.buddyList.addBuddy(this.address, this.folderName);
                    if (Config.isYahoo())
                    {
                        midlet.mainView.buddyList.setFlag(this.address, false);
                    }
                    // With Config boolean 119 set, no name was entered, so the display name comes
                    // from the response's nickname list.
                    if (Config.getBoolean((short) 119))
                    {
                        this.displayName = lookupDisplayName(resp, this.address);
                    }
                    midlet.mainView.buddyList.setDisplayName(this.address, this.displayName);
                    pushChanged = true;
                    // Config boolean 135 chooses between sending a nickname batch for this one
                    // address and requesting the whole buddy list.
                    if (Config.getBoolean((short) 135))
                    {
                        midlet.mainView.sendNicknameBatch(this.address, null, null, 0, false);
                    }
                    else
                    {
                        midlet.mainView.requestBuddies();
                    }
                    feedback = Messages.get(1004, new String[]
                    {
                        this.displayName
                    });
                    midlet.mainView.buddyList.save();
                    suppressFeedback = 1;
                }
                if (this.actionType == 5)
                {
                    midlet.mainView.buddyList.setDisplayName(this.address, this.displayName);
                    feedback = Messages.get(1005, new String[]
                    {
                        this.displayName
                    });
                    midlet.mainView.buddyList.save();
                    suppressFeedback = 1;
                }
                // Actions 8 and 7 leave suppressFeedback at 0, so session2 is not told about them.
                if (this.actionType == 8)
                {
                    midlet.mainView.removeSession(this.folderName);
                    feedback = Messages.get(1099, new String[]
                    {
                        this.folderName
                    });
                }
                if (this.actionType == 7)
                {
                    feedback = Messages.get(1102, new String[]
                    {
                        this.folderName
                    });
                    midlet.mainView.removeGroup(this.folderName);
                }
                // session2 gets the address with its folder after an add (actions 4 and 9) and
                // with a null folder for other changes; action 5 also refreshes it.
                if (suppressFeedback != 0 && midlet.session2 != null)
                {
                    if (pushChanged)
                    {
                        midlet.session2.notifyAdded(this.address, this.folderName);
                    }
                    else
                    {
                        midlet.session2.notifyAdded(this.address, null);
                    }
                    if (this.actionType == 5)
                    {
                        midlet.session2.refresh();
                    }
                }
                // The confirmation appears only while NetworkQueue.idle is clear and no replies
                // are pending. When callbackArgs is set, callbackArgs[3] is handed to the alert as
                // well.
                if (!NetworkQueue.idle && this.pendingCount <= 0)
                {
                    if (this.callbackArgs != null)
                    {
                        PromptScreen.showDataAlert(null,
                            (this.lastMessage == null) ? feedback : this.lastMessage,
                            AlertType.CONFIRMATION, 1500, this.listener,
                            (Object[]) this.callbackArgs[3]);
                    }
                    else
                    {
                        PromptScreen.showMessageEx(
                            (this.lastMessage == null) ? feedback : this.lastMessage,
                            AlertType.CONFIRMATION, this.listener, false);
                    }
                }
                return;
            }
            // For an add rejected with code 754, 531 or 403, the formatted error is shown with
            // this form as the target and a query packed from the address and display name.
            if (this.actionType == 4 && (codeValue == 754 || codeValue == 531 || codeValue == 403 || codeValue == 403))
            {
                if (NetworkQueue.idle)
                {
                    return;
                }
                PromptScreen.showDataAlert(null,
                    midlet.mainView.formatErrorCode(codeValue, (short) 2),
                    AlertType.ERROR, 0, this,
                    ThreadedMidletApp.packQuery(this.address, this.displayName,
                        ThreadedMidletApp.packPing()));
                return;
            }
            // Codes 753 and 701 on action 8 produce an error that names the folder.
            if (this.actionType == 8 && (codeValue == 753 || codeValue == 701))
            {
                if (NetworkQueue.idle)
                {
                    return;
                }
                PromptScreen.showMessage(
                    MessengerSession.errorMessage(codeValue,
                        Config.extractName(this.folderName), (short) 999),
                    AlertType.ERROR, this.listener);
                return;
            }
            // A 531 on action 1 is shown as a formatted error to the listener.
            if (this.actionType == 1 && codeValue == 531)
            {
                if (NetworkQueue.idle)
                {
                    return;
                }
                PromptScreen.showMessage(midlet.mainView.formatErrorCode(codeValue, (short) 2),
                    AlertType.ERROR, this.listener);
                return;
            }
        }
        // Runs for any event type. The null check matters only for event types other than 0, since
        // the branch above has already read resp's status.
        if (resp != null)
        {
            String statusText;
            int codeValue = StringUtil.parseStatus(statusText = resp.getStatus(), 200);
            if (Config.isIcq() && codeValue == 503)
            {
                PromptScreen.showMessage(Messages.get(1107), AlertType.ERROR, this.listener);
                return;
            }
        }
        // While NetworkQueue.idle is set, unhandled failures are dropped without a message, just
        // like the specific errors above.
        if (NetworkQueue.idle)
        {
            return;
        }
        this.showError();
    }

    /**
     * Finds the nickname the server returned for address in the response's "UN" vector. Each entry
     * is either a String used as both nickname and address, or a Vector holding the nickname and
     * then the address. The scan runs backward from the last entry and takes the first whose
     * address matches by Config.sameAddress. Example: for ["bob", ["Rob", "rob@x"]] and "rob@x",
     * the second entry is checked first and gives "Rob". Any failure reading the list keeps the
     * address, and the result always goes through normalizeAddress.
     */
    private static String lookupDisplayName(Record response, String address)
    {
        String displayName = address;
        try
        {
            Vector nicknames = (Vector) response.get("UN");
            for (int i = nicknames.size(); i != 0; i--)
            {
                Object entry = nicknames.elementAt(i - 1);
                String alias;
                String probe;
                if (entry instanceof String)
                {
                    probe = alias = (String) entry;
                }
                else
                {
                    alias = (String) ((Vector) entry).elementAt(0);
                    probe = (String) ((Vector) entry).elementAt(1);
                }
                if (Config.sameAddress(probe, address))
                {
                    displayName = alias;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Keep the address when the nickname list cannot be read.
        }
        return Config.normalizeAddress(displayName);
    }

    /**
     * Receives a dialog's answer. An unconfirmed answer returns to the listener. A confirmed one
     * is routed by event type: 0 sends the request for the action type, 1 and 2 act on a folder,
     * 100 sends action 6's requests, and any other type takes text as an address and asks for its
     * display name.
     */
    public final void onEvent(String text, int choiceIndex, int eventType, boolean confirmed)
    {
        if (confirmed)
        {
            if (eventType == 0)
            {
                if (this.actionType == 1)
                {
                    ThreadedMidletApp.instance.showScreen((Scene) PromptScreen.createForm(null, Messages.get(1037), null, this));
                    midlet.mainView.sendIdleStatus(this.address, this, 0, true);
                }
                else if (this.actionType == 2)
                {
                    ThreadedMidletApp.instance.showScreen((Scene) PromptScreen.createForm(null, Messages.get(1037), null, this));
                    midlet.mainView.sendPresenceRequest(this.address, this, 0, true);
                }
                else if (this.actionType == 3)
                {
                    ThreadedMidletApp.instance.showScreen((Scene) PromptScreen.createForm(null, Messages.get(1037), null, this));
                    // The count sendToAll returns is the number of replies onMessage must see
                    // before it finishes action 3.
                    retriesLeft = midlet.mainView.sendToAll("", this.address, this, 0, true);
                }
                else if (this.actionType == 5)
                {
                    this.displayName = text;
                    ThreadedMidletApp.instance.showScreen((Scene) PromptScreen.createForm(null, Messages.get(1037), null, this));
                    midlet.mainView.addNickToList(this.folderName, this.displayName, this.address, this, 0, true);
                }
                else if (this.actionType == 9)
                {
                    ThreadedMidletApp.instance.showScreen((Scene) PromptScreen.createForm(null, Messages.get(1037), null, this));
                    // Action 9 uses the address itself as the display name.
                    midlet.mainView.addNickToList(this.folderName, this.address, this.address, this, 0, true);
                }
                else if (this.actionType == 4)
                {
                    // Action 4 submits through onCommand instead, so a confirm here does nothing.
                    ;
                }
                else
                {
                    this.listener.refreshView();
                }
            }
            else if (eventType == 2)
            {
                // A folder name already known to the buddy list is refused with message 1105, and
                // nothing is sent.
                if (midlet.mainView.buddyList.isKnown(text))
                {
                    String msg = Messages.get(1105,
                        new String[]
                        {
                            text
                        });
                    PromptScreen.showMessage(msg, AlertType.ERROR, this.listener);
                    return;
                }
                this.folderName = text;
                ThreadedMidletApp.instance.showScreen((Scene) PromptScreen.createForm(null, Messages.get(1037), null, this));
                midlet.mainView.requestUpdate(this.folderName, this, 0, true);
            }
            else if (eventType == 1)
            {
                ThreadedMidletApp.instance.showScreen((Scene) PromptScreen.createForm(null, Messages.get(1037), null, this));
                midlet.mainView.sendNickCheck(this.folderName, this, 0, true);
            }
            else if (eventType == 100)
            {
                ThreadedMidletApp.instance.showScreen((Scene) PromptScreen.createForm(null, Messages.get(1037), null, this));
                // Choice 1 also sends the idle status, which adds one reply to the count sendToAll
                // returns; otherwise only the sendToAll replies are counted.
                if (choiceIndex == 1)
                {
                    midlet.mainView.sendIdleStatus(this.address, this, 0, true);
                    this.pendingCount = midlet.mainView.sendToAll("", this.address, this, 1, true);
                    this.pendingCount++;
                }
                else
                {
                    this.pendingCount = midlet.mainView.sendToAll("", this.address, this, 1, true);
                }
            }
            else
            {
                // Other event types carry an entered address. The choice index is kept only if
                // none was chosen before, and the name dialog is prefilled with any stored display
                // name.
                if (this.selectedIndex < 0)
                {
                    this.selectedIndex = choiceIndex;
                }
                this.address = Config.normalizeAddress(text);
                PromptScreen nameDlg = new PromptScreen(midlet, this);
                String defaultName = midlet.mainView.buddyList.getDisplayName(this.address);
                nameDlg.showTextEntry(
                    Messages.get(1000),
                    Messages.get(26),
                    defaultName,
                    Messages.get(33),
                    0, 20,
                    false, null, 0, false, true);
                nameDlg.show();
            }
        }
        else
        {
            this.listener.refreshView();
        }
    }

    public final boolean beginRun()
    {
        return false;
    }

    /**
     * Keeps the entry form in step when the domain choice changes. The last choice switches the
     * address field's second label to message 71, and any other choice switches it to 1023. A
     * nonempty suffix for the choice rewrites the field as the typed address with its host
     * stripped plus that suffix.
     */
    public final void onChanged(Widget component)
    {
        if (component == this.domainField)
        {
            this.selectedIndex = this.domainField.getSelectedIndex();
            if (this.domainField != null && this.selectedIndex == this.domainField.getChoiceCount() - 1)
            {
                this.addressField.label2 = Messages.get(71);
            }
            else
            {
                this.addressField.label2 = Messages.get(1023);
            }
            if (Config.getDefaultMessage(this.selectedIndex).length() > 0)
            {
                this.address = Config.stripHost(this.addressField.getText());
                this.address = new StringBuffer().append(this.address).append(Config.getDefaultMessage(this.selectedIndex)).toString();
                this.addressField.setTextAndCursor(this.address);
            }
        }
    }
}
