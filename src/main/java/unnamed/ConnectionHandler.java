/*
 * Tracks media invitations (file offers and incoming images) in a Hashtable keyed by media id,
 * moving each Invitation through numeric states as service callbacks and user commands arrive.
 * Offers start in sendInvitation, get their request key confirmed in onResponse, are started by
 * handleAuthResponse via startTransfer and can be failed later by checkTimeout. Incoming images
 * enter through receiveMedia, and addMedia records offers that are answered through handleCommand
 * and addCommand. Each state change refreshes the attached ListItem with describe(). The list is
 * written to one settings string by save() and rebuilt by load() in the constructor, and remote
 * keys are matched back to invitations by findIdByKey.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class ConnectionHandler implements ResultCallback, CommandHandler
{
    /**
     * Negative means unseeded: generateId seeds it from the clock on first use, and load() sets it
     * to one above the largest stored id.
     */
    private int nextId = -1;

    /**
     * Flushed after most actions and used as the parent of alerts, so it must be assigned before
     * those paths run.
     */
    public BaseScreen displayable;
    private final ImSession service;
    private ImMidlet midlet;
    private Command acceptCommand;
    private Command rejectCommand;
    private Command openCommand;
    private Command removeCommand;
    private Command retryCommand;
    /**
     * Invitations by mediaId; every lookup, save() and load() goes through this map.
     */
    private Hashtable invitations;
    private DisplayableWrapper parentScreen;
    /**
     * Options listed by setLocalUser; the index picked on screen 115 selects the entry opened in
     * open().
     */
    private Vector mediaItems;
    /**
     * Invitation the current dialog or list screen acts on; set by handleCommand, showDetails and
     * showMenu, and read by addCommand and open(), which expect it to be set.
     */
    private Invitation selected;
    /**
     * Recipient chosen in setLocalUser; sendInvitation reads it, so it must be set first.
     */
    private String localUser;

    // time (in millis) after which a started transfer is treated as failed
    public long timeout;
    /**
     * Set by showMenu so the next addCommand call saves settings once before handling the command.
     */
    private boolean pendingUpdate;

    static
    {
        String[] mimeTypes = {"image/jpeg", "image/png", "image/gif"};
    }

    /**
     * The invitations map is built before load() fills it, so restored invitations exist before
     * any callback arrives; the commands get their localized labels afterwards.
     */
    public ConnectionHandler(ImSession serv, ImMidlet mid)
    {
        new Hashtable();
        new Vector();
        invitations = new Hashtable();
        // Five minutes; checkTimeout compares elapsed time against this.
        timeout = 300000L;
        pendingUpdate = false;
        service = serv;
        midlet = mid;

        Settings.getInstance();
        initList();
        // Restores invitations stored under settings key 20 and moves nextId above their ids.
        load();
        acceptCommand = new Command(Localizer.getString(32), Localizer.getString(227), Command.SCREEN, 1);
        rejectCommand = new Command(Localizer.getString(87), Localizer.getString(228), Command.BACK, 2);
        openCommand = new Command(Localizer.getString(36), Localizer.getString(229), Command.BACK, 2);
        removeCommand = new Command(Localizer.getString(82), Localizer.getString(233), Command.SCREEN, 1);
        retryCommand = new Command(Localizer.getString(88), Localizer.getString(234), Command.SCREEN, 1);
    }

    public final void reset()
    {
    }

    /**
     * Always throws, so callers must not ask this handler for a screen.
     */
    public final Screen getItem()
    {
        throw new RuntimeException();
    }

    /**
     * Records an offer for file s1 under remote key s2 with direction 0 and state 8, which
     * getMenuCommands answers with accept and reject commands. It posts a bookmark entry and
     * refreshes the session if one exists. The new entry is not written out until the next save().
     */
    public final void addMedia(String s1, String s2)
    {
        Invitation invitation = new Invitation(this, generateId(), 0, (short)8);
        invitation.remoteId = s2;
        invitation.fileName = s1;
        invitations.put(invitation.mediaId, invitation);
        // The bookmark text is a marker character followed by the media id; receiveMedia and
        // sendInvitation build the same form with a different marker.
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append('\ue007');
        stringbuffer.append(invitation.mediaId);
        BookmarkList.addEntryTyped(s1, stringbuffer.toString(), null, (short)5);
        PageController controller = ImMidlet.instance.pageController;
        Localizer.getFormattedString(144, new String[] {
            s1
        });
        controller.showInfoMessage();
        if(midlet.session != null)
            midlet.session.refresh();
    }

    /**
     * Finds the invitation whose remoteId is s1, sets its state and refreshes its list item;
     * returns its file name, or null when s1 is null or nothing matches.
     */
    public final String setStatus(String s1, short status)
    {
        String s2;
        Invitation invitation;
        if(s1 != null && (s2 = findIdByKey(s1)) != null && (invitation = getInvitation(s2)) != null)
        {
            invitation.state = status;
            if(invitation.listener != null)
                invitation.listener.showAlert(describe(invitation.mediaId));
            return invitation.fileName;
        }
        return null;
    }

    /**
     * Handles the remote answer to an offer waiting in state 1. AC equal to "T" moves it to 2,
     * then to 5 if startTransfer succeeds or 6 if not; any other answer sets 3. Unknown keys and
     * other states are ignored, and the result is always true. Shares its lock with the
     * request-type branches of onResponse.
     */
    public final boolean handleAuthResponse(MarkupDocument response, String s1)
    {
        String s3;
        synchronized (this)
        {
            // invitation not in list
            if((s3 = findIdByKey(s1)) == null)
                return true;
            Invitation invitation = (Invitation) invitations.get(s3);
            if(invitation.state != 1)
                return true;
            // AC must be present, because equals() is called on it directly.
            String s4 = (String)response.getAttribute("AC");
            // accept request to transmit file
            if(s4.equals("T"))
            {
                // State 2 is set before startTransfer, so unsynchronized readers such as
                // getMediaStatus see the offer as in progress while the file is read and sent.
                invitation.state = 2;
                if(startTransfer(invitation))
                {
                    // State 5 is the one checkTimeout watches, using the timestamp startTransfer
                    // just set.
                    invitation.state = 5;
                    if(invitation.listener != null)
                        invitation.listener.showNotice(describe(invitation.mediaId));
                } else
                {
                    invitation.state = 6;
                    if(invitation.listener != null)
                        invitation.listener.showAlert(describe(invitation.mediaId));
                    PageController controller = ImMidlet.instance.pageController;
                    Localizer.getString(147);
                    controller.showInfoMessage();
                }
            } else
            {
                invitation.state = 3;
                if(invitation.listener != null)
                    invitation.listener.showAlert(describe(invitation.mediaId));
            }
        }
        return true;
    }

    /**
     * Returns a bookmark text for an incoming attachment. It returns null when the encoding isn't
     * Base64, the decoded data exceeds the size setting, or memory is short. It returns an empty
     * string when the image is only saved to the gallery because its pixel count is too large.
     * Otherwise it returns a marker character plus the id of a new invitation, which is saved.
     */
    public final String receiveMedia(MessageSource attachment, String sourceNumber)
    {
        byte[] imageData;
        MarkupDocument packet = (MarkupDocument)attachment;
        String mime = (String)packet.getAttribute("ContentType");
        String tprefs = (String)packet.getAttribute("ContentEncoding");
        // only Base64 encoded content is handled
        if(tprefs == null || !"Base64".toLowerCase().equals(tprefs.toLowerCase()))
            return null;

        String mediaID;
        Invitation invitation;
        // If the packet's II attribute matches a pending remoteId, that invitation is marked state
        // 12 before decoding starts.
        if((mediaID = findIdByKey((String)packet.getAttribute("II"))) != null && (invitation = getInvitation(mediaID)) != null)
        {
            invitation.state = 12;
            if(invitation.listener != null)
                invitation.listener.showAlert(describe(mediaID));
        }
        // get encoded data
        try
        {
            imageData = Base64.decode((String)packet.getAttribute("MC"));
        }
        catch(Error _ex)
        {
            // An Error from the first decode, such as running out of memory, triggers a garbage
            // collection and a single retry; a second Error propagates.
            Misc.collectGarbage();
            imageData = Base64.decode((String)packet.getAttribute("MC"));
        }
        // ? decoded data size exceeds file size limit
        if(imageData.length > Settings.getInt((short)22))
            return null;

        // get image headers
        PhotoGallery.detectImageType(imageData);
        // Reads the size for the type that detectImageType just stored in PhotoGallery.imageType,
        // so the two calls must stay in this order.
        int dimensions[] = PhotoGallery.readImageSize(imageData, imageData.length, PhotoGallery.imageType);
        // Pixel count; for example, 640 x 480 gives 307200.
        long temp = dimensions[0] * dimensions[1];
        System.gc();

        // ? image size exceeds the allowed dimensions: only save it to the gallery
        if(temp > Settings.getInt((short)23) * Settings.getInt((short)24))
        {
            String s6;
            String savedName;
            // The cap is the product of settings 23 and 24: with 320 and 240 it is 76800, so a 640
            // x 480 image takes this branch. The name returned by saveImageWithFlag decides
            // success, and an empty name takes the error branch.
            if(!Misc.isEmpty(savedName = PhotoGallery.saveImageWithFlag(s6 = ConnectionHandler.uniqueName(sourceNumber), imageData, true)))
            {
                BookmarkList.addEntryTyped(sourceNumber, Localizer.getFormattedString(155, new String[] {
                    s6 + PhotoGallery.imageType
                }), "", (short)5);
                ImMidlet.instance.pageController.showTitledMessage(sourceNumber, sourceNumber);
            } else
            {
                BookmarkList.addEntryTyped(sourceNumber, Localizer.getString(148), "", (short)5);
                PageController controller = ImMidlet.instance.pageController;
                Localizer.getFormattedString(146, new String[] {
                    sourceNumber
                });
                controller.showInfoMessage();
                // display user error alert
                if(MidletApp.app.isIdleEnabled())
                    TextScreen.showAlert(null, Localizer.getString(156), AlertType.ERROR, -2, displayable);
            }
            return "";
        }

        // The pixel count is compared directly against free heap bytes; if it doesn't fit, one
        // collection is forced and the test is repeated.
        if(temp >= Runtime.getRuntime().freeMemory())
            Misc.collectGarbage();
        // ? still not enough heap space to open the image: only save it to the gallery
        if(temp >= Runtime.getRuntime().freeMemory())
        {
            String s6;
            String savedName;
            if(!Misc.isEmpty(savedName = PhotoGallery.saveImageWithFlag(s6 = ConnectionHandler.uniqueName(sourceNumber), imageData, true)))
            {
                BookmarkList.addEntryTyped(sourceNumber, Localizer.getFormattedString(155, new String[] {
                    s6 + PhotoGallery.imageType
                }), "", (short)5);
                ImMidlet.instance.pageController.showTitledMessage(sourceNumber, sourceNumber);
            } else
            {
                BookmarkList.addEntryTyped(sourceNumber, Localizer.getString(148), "", (short)5);
                PageController controller = ImMidlet.instance.pageController;
                Localizer.getFormattedString(146, new String[] {
                    sourceNumber
                });
                controller.showInfoMessage();
                if(MidletApp.app.isIdleEnabled())
                    TextScreen.showAlert(null, Localizer.getString(156), AlertType.ERROR, -2, displayable);
            }
            // Unlike the size-limit branch, this branch returns null even when the gallery save
            // worked.
            return null;
        }
        // save a small preview of the image
        String cacheName = PhotoGallery.nextCacheName();
        // Returns the stored preview's path, or null if it couldn't be stored.
        String sourceNumberReplacement = PhotoGallery.saveThumbnail(cacheName, imageData);
        if(sourceNumberReplacement != null)
        {
            // A stored preview becomes an invitation with direction 1 and state 13, the content
            // type in sessionId and the sender number as fileName; cleanup() later deletes this
            // preview file.
            invitation = new Invitation(this, generateId(), 1, (short)-1, mime);
            invitation.filePath = sourceNumberReplacement;
            invitation.fileName = sourceNumber;
            invitation.state = 13;
            invitations.put(invitation.mediaId, invitation);
        } else
        {
            // Without a preview the entry gets direction 0 and state 16, which describe() shows
            // with string 149, the same text open() shows when a rename fails.
            invitation = new Invitation(this, generateId(), 0, (short)16);
            invitation.fileName = sourceNumber;
            invitations.put(invitation.mediaId, invitation);
        }
        StringBuffer stringbuffer1 = new StringBuffer();
        stringbuffer1.append('\ue006');
        stringbuffer1.append(invitation.mediaId);
        // Persisted at once, so the new entry survives a restart.
        save();
        return stringbuffer1.toString();
    }

    /**
     * Linear scan for the invitation whose remoteId equals s1; returns its mediaId or null. If
     * several share a remoteId, Hashtable enumeration order decides which one is returned.
     */
    private String findIdByKey(String s1)
    {
        Enumeration enumeration;
        if((enumeration = invitations.elements()) != null)
        {
            while(enumeration.hasMoreElements()) 
            {
                Invitation invitation;
                if((invitation = (Invitation)enumeration.nextElement()) != null && invitation.remoteId != null && invitation.remoteId.equals(s1))
                    return invitation.mediaId;
            }
        }
        return null;
    }

    // reads the media file and hands it to the service for sending
    private boolean startTransfer(Invitation invite)
    {
        System.gc();
        try 
        {
            String encodedData;
            // readFile returns Base64 text. A null result, or any Throwable below, gives false,
            // which handleAuthResponse turns into state 6.
            if((encodedData = ConnectionHandler.readFile(invite.filePath)) == null)
                return false;
            String bookmarkName = Settings.getString((short)101);
            boolean encryption = Settings.getBoolean((short)173);
            // sessionId, which sendInvitation fills with the content type, is passed along; 16386
            // is the request type that onResponse handles in its second branch.
            int localID = service.sendFile(bookmarkName, invite.fileName, encodedData, invite.sessionId, "BASE64", encryption, 16386);
            // request sent, mark time of transmission start
            invite.remoteId = Integer.toString(localID);
            // Because remoteId now holds the new request id, later responses for this transfer are
            // matched by that id, not the earlier one.
            invite.timestamp = System.currentTimeMillis();
        } catch (Throwable e) 
        {
            return false;
        }
        return true;
    }

    /**
     * Matches a service response to an invitation and updates its state. The key is the response's
     * display name, or the amount by which result exceeds 200202 when there is no response. The
     * lookup uses the decimal hashCode of that key. Request type 16384, sendInvitation's message,
     * yields state 1 or 0; 16386, startTransfer's file, yields 14 or 6.
     */
    public final void onResponse(int result, MessageSource attachment, Object userObject)    	
    {
        MarkupDocument response = (MarkupDocument)attachment;
        int requestType = ((Integer)userObject).intValue();
        String key = null;

        if(response != null) 
            key = response.getDisplayName();
        // without a response the request key is carried in the result code
        else if(result > 200202) 
        {
            // Example: result 200207 with no response gives key "5", and result is reset to 200202
            // so the failure branch runs; the lookup then uses "5".hashCode(), which is 53.
            key = Integer.toString(result - 200202);
            result = 200202;
        }
        // A null response with result at or below 200202 leaves key null and is ignored.
        if(Misc.isEmpty(key))
            return;
        String mediaId;
        if(Misc.isEmpty(mediaId = findIdByKey(Integer.toString(key.hashCode()))))
            return;
        Invitation invitation;
        if((invitation = (Invitation)invitations.get(mediaId)) == null)
            return;
        // request failed
        if(result == 200202) 
        {
            invitation.state = 6;
            if (invitation.listener != null) invitation.listener.showAlert(describe(invitation.mediaId));
            PageController controller = ImMidlet.instance.pageController;
            Localizer.getString(147);
            controller.showInfoMessage();
            return;
        }
        // Every no-response case has returned by now, so response is non-null here and
        // getStringValue can be called on it.
        if(requestType == 16384)
        {
            synchronized(this)
            {
                if(result == 0)
                {
                    // remoteId switches to the display name, which handleAuthResponse and
                    // setStatus later look up directly.
                    invitation.remoteId = key;
                    String response2;
                    // A valid body keeps the offer waiting for an answer in state 1; anything else
                    // drops it to 0.
                    if(Settings.isValid(response2 = response.getStringValue()))
                        invitation.state = 1;
                    else
                    {
                        invitation.state = 0;
                        if(invitation.listener != null)
                            invitation.listener.showAlert(describe(invitation.mediaId));
                    }
                } else
                {
                    invitation.state = 0;
                    if(invitation.listener != null)
                        invitation.listener.showAlert(describe(invitation.mediaId));
                }
            }
        } else
        if(requestType == 16386)
        {
            synchronized(this)
            {
                if(result == 0)
                {
                    invitation.remoteId = key;
                    String response2;
                    if(Settings.isValid(response2 = response.getStringValue()))
                    {
                        // On success the state becomes 14 and direction flips to 1, which lets
                        // getMenuCommands and open() treat the entry like a received file; the
                        // list item gets showError with the file path.
                        invitation.state = 14;
                        invitation.direction = 1;
                        if (invitation.listener != null) invitation.listener.showError(invitation.filePath);
                    }
                    else
                    {
                        invitation.state = 6;
                        if(invitation.listener != null)
                            invitation.listener.showAlert(describe(invitation.mediaId));
                    }
                } else
                {
                    invitation.state = 6;
                    if(invitation.listener != null)
                        invitation.listener.showAlert(describe(invitation.mediaId));
                }
                // Both failure routes above end in state 6, so this single check shows the message
                // for either.
                if(invitation.state == 6)
                {
                    PageController controller = ImMidlet.instance.pageController;
                    Localizer.getString(147);
                    controller.showInfoMessage();
                }
            }
            return;
        }
    }

    /**
     * Result callback for the screens this class opens, told apart by screenId. 115 comes from
     * setLocalUser's option list, where index inviteId picks a MediaItem to open. 118 comes from
     * showDetails' name field, where itemName renames the selected file. A false state means the
     * screen was dismissed, and the display is flushed once more at the end in that case.
     */
    public final void open(String itemName, int inviteId, int screenId, boolean state)
    {
        if(screenId == 115)
        {
            if(state)
            {
                // Indexes line up with mediaItems because setLocalUser lists their titles in the
                // same order.
                MediaItem mediaItem = (MediaItem)mediaItems.elementAt(inviteId);
                ServiceHandler browser = new ServiceHandler(this, mediaItem.key, mediaItem.type, null);
                browser.reset();
                return;
            }
            displayable.flush();
        } else
            if(screenId == 118)
            {
                if(state && itemName != null)
                {
                    // Only direction 1 entries, previews and completed transfers, can be renamed;
                    // other entries are left as they are.
                    if(selected.direction == 1)
                    {
                        if(PhotoGallery.renameWithExtension(selected.filePath, itemName))
                        {
                            // Keeps the directory part of the old path and swaps in the new name:
                            // "/photos/old.jpg" renamed to "pic" becomes "/photos/" + "pic" +
                            // imageType.
                            int lastSep = selected.filePath.lastIndexOf('/');
                            String newPath = selected.filePath.substring(0, lastSep + 1);
                            newPath = newPath + itemName + PhotoGallery.imageType;
                            selected.filePath = newPath;
                            // State 15 also keeps cleanup() from deleting the file, since it only
                            // deletes state 13 previews.
                            selected.state = 15;
                            if(selected.listener != null)
                            {
                                ((BaseItem) (selected.listener)).imageFile = newPath;
                                selected.listener.redraw();
                                selected.listener.hasBadge = true;
                            }
                            TextScreen.showAlert(Localizer.getFormattedString(132, new String[] {
                                PhotoGallery.getFolderName(0)
                            }), AlertType.CONFIRMATION, displayable);
                        } else
                        {
                            TextScreen.showAlert(Localizer.getString(149), AlertType.ERROR, displayable);
                        }
                    }
                } else
                {
                    displayable.flush();
                }
            } else
                if(screenId == 116)
                    displayable.flush();
        if(state)
            return;
        else
            displayable.flush();
    }

    /**
     * Seeds nextId from the hash of the current time on first use, then pre-increments it, so ids
     * are consecutive decimal strings; for example, after load() sets nextId to 13, the next id is
     * "14".
     */
    private String generateId()
    {
        if(nextId < 0)
            nextId = (new Long(System.currentTimeMillis())).hashCode();
        return Integer.toString(++nextId);
    }

    /**
     * Reorders the chooser's arguments for open(): i1 is the screen id, j1 the chosen index, and
     * an index of -1 counts as dismissed.
     */
    public final void onChoice(String s1, int i1, int j1)
    {
        open(s1, j1, i1, j1 != -1);
    }

    /**
     * Any Throwable from the read reaches startTransfer's catch-all, which returns false.
     */
    private static String readFile(String s1) throws Throwable
    {
        return PhotoGallery.readFileAsBase64(s1);
    }

    /**
     * Handles commands from the list and dialog screens opened here, after first saving settings
     * if showMenu left an update pending. removeCommand, acceptCommand and rejectCommand all act
     * on selected, so the handler that opened the screen must have set it.
     */
    public final void addCommand(Command _cmd, Item _item, ItemListScreen listScreen)
    {
        if(pendingUpdate)
        {
            Settings.getInstance().save();
            pendingUpdate = false;
        }
        // BACK command
        if(_cmd == ItemListScreen.cmdCancel)
        {
            MidletApp.app.setCurrent(parentScreen);
            return;
        }
        // HELP command
        if(_cmd == ItemListScreen.cmdHelp)
        {
            displayable.flush();
            return;
        }
        if(_cmd == removeCommand)
        {
            showDetails(selected.mediaId);
            return;
        }
        if(_cmd == acceptCommand)
        {
            // acceptCommand sends through sendMedia, which sets state 9 and delivers with
            // keepAlive true.
            sendMedia(selected.mediaId);
            displayable.flush();
            return;
        }
        if(_cmd == rejectCommand)
        {
            // rejectCommand goes to accept(), which sets state 10 and delivers with keepAlive
            // false.
            accept(selected.mediaId);
            displayable.flush();
        }
    }

    public final Command[] getCommands(Item _item, ItemListScreen listScreen)
    {
        return new Command[0];
    }

    public final void onShow(Item _item)
    {
    }

    private Invitation getInvitation(String s1)
    {
        return (Invitation)invitations.get(s1);
    }

    public final boolean hasInvitation(String s1)
    {
        return invitations.containsKey(s1);
    }

    /**
     * Unknown ids and direction 1 entries both give false.
     */
    public final boolean isIncoming(String s1)
    {
        Invitation invitation;
        if((invitation = getInvitation(s1)) != null && invitation.direction == 0)
            return true;
        return false;
    }

    /**
     * Fails a transfer in state 5 whose start was more than timeout ms ago. With the default
     * 300000, a transfer started at 1000 is failed by a call at 301001 but not at 301000. Other
     * states and unknown ids are left alone.
     */
    public final void checkTimeout(String s1)
    {
        Invitation invite;
        if((invite = getInvitation(s1)) != null && invite.state == 5)
        {
            if(System.currentTimeMillis() - invite.timestamp > timeout)
            {
                invite.state = 6;
                if(invite.listener != null)
                    invite.listener.showAlert(describe(s1));
                PageController controller = ImMidlet.instance.pageController;
                Localizer.getString(147);
                controller.showInfoMessage();
            }
        }
    }

    /**
     * Collapses states into three codes: 1 and 8 give 0; 2, 5 and 9 give 1; every other state, or
     * an unknown id, gives 2.
     */
    public final int getMediaStatus(String s1)
    {
        Invitation inInviteQueue;
        if((inInviteQueue = getInvitation(s1)) == null)
            return 2;
        switch(inInviteQueue.state)
        {
        case 1: 
        case 8: 
            return 0;

        case 2: 
        case 5: 
        case 9: 
            return 1;

        default:
            return 2;
        }
    }

    /**
     * Unknown ids get a fixed literal; states without a case, such as 13, 14 and 15, fall through
     * to string 143.
     */
    public final String describe(String s1)
    {
        Invitation inInviteQueue;
        if((inInviteQueue = getInvitation(s1)) == null)
            return "[MEDIA INVITATION]";
        switch(inInviteQueue.state)
        {
        case 0: 
            return Localizer.getFormattedString(140, new String[] {
                inInviteQueue.fileName
            });

        case 1: 
            return Localizer.getString(139);

        case 2: 
        case 5: 
            return Localizer.getString(138);

        case 3: 
        case 10: 
            return Localizer.getString(136);

        case 4: 
        case 11: 
            return Localizer.getString(135);

        case 6: 
            return Localizer.getString(141);

        case 7: 
        case 12: 
            return Localizer.getString(142);

        case 8: 
            return Localizer.getString(137);

        case 9: 
            return Localizer.getString(134);

        case 16: 
            return Localizer.getString(149);

        }
        return Localizer.getString(143);

    }

    /**
     * Returns an empty string, not null, for an unknown id.
     */
    public final String getFilePath(String s1)
    {
        Invitation invitation;
        if((invitation = getInvitation(s1)) != null)
            return invitation.filePath;
        else
            return "";
    }

    /**
     * Attaches the list item that later state changes refresh. Unknown ids are ignored, so call
     * this only after the invitation exists.
     */
    public final void setListener(String s, ListItem listItem)
    {
        Invitation invitation;
        if((invitation = getInvitation(s)) != null)
            invitation.listener = listItem;
    }

    /**
     * Maps list-item menu commands to actions on the invitation named by the item's groupKey.
     * acceptCommand opens a confirmation dialog, rejectCommand goes to accept(), openCommand to
     * reject(), retryCommand to showMenu and removeCommand to showDetails. Returns false only for
     * commands it doesn't own.
     */
    public final boolean handleCommand(Command command, ListItem listItem)
    {
        if(command == acceptCommand)
        {
            // Kept in selected, which addCommand reads when acceptCommand or rejectCommand arrives
            // there.
            selected = getInvitation(listItem.groupKey);
            if(selected != null)
            {
                MidletApp.app.setScreen((Screen) TextScreen.showDialog(Localizer.getString(137), Localizer.getFormattedString(153, new String[] {
                    selected.fileName
                }), acceptCommand, rejectCommand, this));
            }
            return true;
        }
        if(command == rejectCommand)
        {
            accept(listItem.groupKey);
            return true;
        }
        if(command == openCommand)
        {
            reject(listItem.groupKey);
            return true;
        }
        if(command == retryCommand)
        {
            showMenu(listItem.groupKey);
            return true;
        }
        if(command == removeCommand)
        {
            showDetails(listItem.groupKey);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Marks the invitation state 4, refreshes its item and sends a request to the service with the
     * file name as its argument.
     */
    private void reject(String s1)
    {
        Invitation invitation;
        if((invitation = getInvitation(s1)) != null)
        {
            invitation.state = 4;
            if(invitation.listener != null)
                invitation.listener.showAlert(describe(s1));
            service.sendRequest(s1, "", new String[] {
                invitation.fileName
            }, -1);
        }
    }

    /**
     * Unknown ids are ignored; otherwise it sets state 10 and sends a file request with keepAlive
     * false.
     */
    private void accept(String s1)
    {
        Invitation invitation;
        if((invitation = getInvitation(s1)) == null)
            return;
        invitation.state = 10;
        if(invitation.listener != null)
            invitation.listener.showAlert(describe(s1));
        deliver(invitation, false);
    }

    private void sendMedia(String s1)
    {
        // Unknown ids are ignored; otherwise it sets state 9 and sends a file request with
        // keepAlive true.
        Invitation invitation;
        if((invitation = getInvitation(s1)) != null)
        {
            invitation.state = 9;
            if(invitation.listener != null)
                invitation.listener.showNotice(describe(s1));
            deliver(invitation, true);
        }
    }

    // passes file request to service
    private void deliver(Invitation invite, boolean keepAlive)
    {
        String interestGroup = Settings.getString((short)101);
        // Addresses the request by the invitation's remoteId, with request type 16388.
        service.sendFileRequest(null, invite.remoteId, invite.fileName, interestGroup, keepAlive, 16388);
    }

    /**
     * Opens a name field prefilled with the next free uniqueName for the file; its answer comes
     * back to open() as screen 118.
     */
    private void showDetails(String s1)
    {
        selected = getInvitation(s1);
        if(selected == null)
            return;
        
        TextScreen nameScreen = new TextScreen(midlet, this);
        nameScreen.showFormFields(Localizer.getString(131), "", uniqueName(selected.fileName), Localizer.getString(43), 0, 30, false, null, 118, false, true, Localizer.getString(36));
        nameScreen.show();
    }

    // first "<name>_<n>" that does not exist yet
    private static String uniqueName(String s1)
    {
        // Tries suffixes 1 to 1999 in order; if "bob_1" exists and "bob_2" doesn't, the result is
        // "bob_2". An empty string means every suffix was taken.
        for(int i1 = 1; i1 < 2000; i1++)
            if(!PhotoGallery.fileExists(s1 + "_" + Integer.toString(i1)))
                return (s1 + "_" + Integer.toString(i1));
        return "";
    }

    /**
     * Opens an item list for the selected file, focusing removeCommand for state 13 previews, and
     * sets pendingUpdate so addCommand saves settings on the next command.
     */
    private void showMenu(String s1)
    {
        selected = getInvitation(s1);
        if(selected == null)
            return;
        ItemListScreen listScreen = (new HomeScreen()).openScreen(this, selected.filePath, selected.fileName);
        if(selected.state == 13)
            listScreen.setFocusItemSilently(removeCommand);
        listScreen.appendItem(ItemListScreen.cmdHelp);
        MidletApp.app.setScreen((Screen) listScreen);
        pendingUpdate = true;
    }

    /**
     * Stores the recipient and offers the mediaItems titles as options under screen id 115, which
     * open() handles.
     */
    public final void setLocalUser(String s1)
    {
        localUser = s1;
        String as[] = new String[mediaItems.size()];
        for(int i1 = 0; i1 < as.length; i1++)
            as[i1] = ((MediaItem)mediaItems.elementAt(i1)).title;
        TextScreen jSelectScreen = new TextScreen(midlet, this);
        jSelectScreen.showOptions(Localizer.getString(86), as, null, 0, false, 115, false, (short)-1);
        jSelectScreen.show();
    }

    /**
     * Kind 7001 offers openCommand in state 1, and acceptCommand plus rejectCommand in state 8.
     * Kind 7002 offers retryCommand and removeCommand in state 13, and retryCommand alone in 14 or
     * 15. Any other combination, including an unknown id, gets an empty array.
     */
    public final Command[] getMenuCommands(ListItem listItem)
    {
        Invitation invitation;
        if((invitation = getInvitation(listItem.groupKey)) != null)
        {
            if(((Item) (listItem)).itemKind == 7001)
            {
                switch(invitation.state)
                {
                case 1: 
                    return (new Command[] {
                        openCommand
                    });

                case 8: 
                    return (new Command[] {
                        acceptCommand, rejectCommand
                    });
                }
                return (new Command[0]);
            }
            if(((Item) (listItem)).itemKind == 7002)
            {
                switch(invitation.state)
                { 
                    case 13:
                        return (new Command[] {
                            retryCommand, removeCommand
                        });

                    case 14:
                    case 15:
                        return (new Command[] {
                            retryCommand
                        });
                }
                return (new Command[0]);
            }
        } 
        return (new Command[0]);
    }

    /**
     * Creates an invitation in state 1 with direction 0, the recipient as fileName and the content
     * type in sessionId. It posts a bookmark entry and stores the service's message id as remoteId
     * for onResponse to match. An empty filePath only flushes the display, and the new entry is
     * not saved here.
     */
    public final void sendInvitation(String filePath, String contentType)
    {
        if(localUser.equals(Settings.getString((short)101)))
            // declining attempt to send a media message to self
            BookmarkList.addEntryTyped(localUser, Localizer.getString(133), null, (short)3);
        else
        if(!Misc.isEmpty(filePath))
        {
            Invitation invitation = new Invitation(this, generateId(), 0, (short)1, contentType);
            invitation.filePath = filePath;
            invitation.fileName = localUser;
            invitations.put(invitation.mediaId, invitation);
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append('\ue006');
            stringbuffer.append(invitation.mediaId);
            BookmarkList.addEntryTyped(invitation.fileName, stringbuffer.toString(), null, (short)4);
            invitation.remoteId = Integer.toString(service.sendMessage("IM", null, Localizer.getString(130), new String[] {
                invitation.fileName
            }, null, 16384));
        }
        displayable.flush();
    }

    public final void openConversation(String s1)
    {
        // Creates the session's connection from the setting 101 name when it is missing, then
        // passes s1 on if the displayable is a FileListener.
        if(midlet.session.connection == null)
            midlet.session.connection = new BuddyInfo(Settings.getString((short)101));
        if(displayable instanceof FileListener)
            ((FileListener)displayable).onFileSelected(s1);
        displayable.flush();
    }

    public final void refresh()
    {
        displayable.flush();
    }

    /**
     * Removes every invitation whose fileName equals s1, deleting preview files through cleanup,
     * and saves only if something was removed.
     */
    public final void removeMedia(String s1)
    {
        boolean flag = false;
        for(Enumeration enumeration = invitations.elements(); enumeration.hasMoreElements();)
        {
            Invitation z;
            if((z = (Invitation)enumeration.nextElement()).fileName.equals(s1))
            {
                ConnectionHandler.cleanup(z);
                invitations.remove(z.mediaId);
                flag = true;
            }
        }

        if(flag)
            save();
        Misc.collectGarbage();
    }

    public final void clearAll()
    {
        // Deletes preview files, empties the map and blanks the stored list under the same
        // settings key that save() writes.
        cancelAll();
        invitations.clear();
        Settings.setString((short)20, "");
        Misc.collectGarbage();
    }

    private void cancelAll()
    {
        for(Enumeration enumeration = invitations.elements(); enumeration.hasMoreElements();)
        {
            Invitation invitation;
            cleanup(invitation = (Invitation)enumeration.nextElement());
        }
    }

    // deletes the stored preview of a received image
    private static void cleanup(Invitation invitation)
    {
        // Only previews still in state 13 have a file deleted; renamed files (state 15) and other
        // entries keep theirs.
        if(invitation.direction == 1 && invitation.state == 13)
            PhotoGallery.deleteFile(invitation.filePath);
    }

    /**
     * Writes each invitation as seven comma-separated values, in the order load() reads them:
     * mediaId, direction, state, sessionId, fileName, filePath, remoteId. A null field is written
     * as the text "null" and read back as that text. Records are joined with Misc.appendField and
     * flushed to settings at once.
     */
    public final void save()
    {
        StringBuffer stringbuffer = new StringBuffer();
        Enumeration enumeration = invitations.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            Invitation z = (Invitation)enumeration.nextElement();
            StringBuffer stringbuffer1 = new StringBuffer();
            stringbuffer1.append(z.mediaId);
            stringbuffer1.append(",");
            stringbuffer1.append(z.direction);
            stringbuffer1.append(",");
            stringbuffer1.append(z.state);
            stringbuffer1.append(",");
            stringbuffer1.append(z.sessionId);
            stringbuffer1.append(",");
            stringbuffer1.append(z.fileName);
            stringbuffer1.append(",");
            stringbuffer1.append(z.filePath);
            stringbuffer1.append(",");
            stringbuffer1.append(z.remoteId);
            Misc.appendField(stringbuffer, stringbuffer1.toString(), false);
        } while(true);
        Settings.setString((short)20, stringbuffer.toString());
        Settings.flush();
    }

    private void load()
    {
        String s3 = Settings.getString((short)20);
        String as[];
        if((as = Misc.splitSemicolon(s3)) == null)
            return;
        for(int i1 = 0; i1 < as.length; i1++)
        {
            String as1[];
            // Records that split into fewer than seven values are skipped; extra values come from
            // commas in fileName and are joined back into it. A non-numeric id,
            // direction or state throws out of load() and so out of the constructor.
            if((as1 = Misc.splitString(as[i1], ',', false)).length < 7)
                continue;
            Invitation z = new Invitation(this, as1[0], Integer.parseInt(as1[1]), Short.parseShort(as1[2]), as1[3]);
            z.fileName = as1[4];
            for(int j1 = 5; j1 < as1.length - 2; j1++)
                z.fileName = z.fileName + "," + as1[j1];
            z.filePath = as1[as1.length - 2];
            z.remoteId = as1[as1.length - 1];
            invitations.put(z.mediaId, z);
            // Keeps nextId above every restored id; ids 10 and 12 leave it at 13.
            if(Integer.parseInt(z.mediaId) >= nextId)
                nextId = Integer.parseInt(z.mediaId) + 1;
        }

    }

    private void initList()
    {
        mediaItems = new Vector();
    }

    public final boolean isFinished()
    {
        return false;
    }

    /**
     * Returns -1 for an unknown id, otherwise the raw state.
     */
    public final short getStatus(String s1)
    {
        Invitation inInviteQueue;
        if((inInviteQueue = getInvitation(s1)) != null)
            return inInviteQueue.state;
        else
            return -1;
    }

    /**
     * Shows fileName and errorMessage as an error alert over displayable.
     */
    public final void showError(String fileName, String errorMessage)
    {
        TextScreen jErrorScreen = new TextScreen(ImMidlet.instance, this);
        jErrorScreen.showAlert(fileName, errorMessage, (short)-1, AlertType.ERROR, -2, displayable);
        jErrorScreen.show();
    }

}
