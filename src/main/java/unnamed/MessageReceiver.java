/*
 * Runs a background thread, started by the constructor, that loops forever reading SMS-style
 * messages from a MessageConnection and acting on their text or binary payload. An inner loop
 * receives a message, treats any non-empty payload as an account key whose last ping time is reset
 * to 0, and sleeps two seconds. It repeats until the ChatController instance is active and a
 * connection is set. The last payload then picks the action: a WVCI prefix looks up a provider
 * account and queues sequence 33 or shows a notice; WVLR files an account under a UI= key;
 * anything else is shown in a message box. Receive errors call queueInitialPolls and restart the
 * loop.
 */
package unnamed;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class MessageReceiver implements Runnable
{
    private final ProtocolStack messenger;
    private MessageConnection connection;
    private Thread worker;
    private byte state;

    /**
     * connection is assigned before start() so the new thread never sees it null. The thread
     * starts before the constructor returns.
     */
    public MessageReceiver(ProtocolStack messenger, MessageConnection connection)
    {
        this.messenger = messenger;
        worker = new Thread(this);
        state = 1;
        this.connection = connection;
        worker.start();
    }

	public final void run() 
	{
        do
        {
            Message message = null;
            try
            {
                do
                {
                    // receive() blocks until a message arrives.
                    message = connection.receive();
					String target = "";
                    if(message != null)
                    {
                        if(message instanceof TextMessage)
                        {
                        	target = ((TextMessage)message).getPayloadText();
                        } 
                        else if(message instanceof BinaryMessage)
                        {
                            target = new String(((BinaryMessage)message).getPayloadData());
                        }
                        if(!MiscUtil.isEmptyText(target))
                        {
                        	Account account = ProtocolStack.getAccounts(messenger).findItem(target);
                        	if(account != null)
                        	{
                        		account.setLastPingTime(0L);
                        	}
                        }
                    }
                    Thread.sleep(2000L);
                } while(!ChatController.getInstance().active || connection == null);
                // Reached only if the final receive returned null.
                if(message == null)
                {
                    message = connection.receive();
                }
            }
            catch(IOException ioexception)
            {
                new StringBuffer().append("ProtocolStack::MessageProcessor::run IOException- ").append(ioexception.toString()).toString();
                messenger.queueInitialPolls();
                try
                {
                    Thread.sleep(2000L);
                }
                catch(InterruptedException interruptedexception)
                {
                }
                continue;
            }
            catch(SecurityException securityexception)
            {
                new StringBuffer().append("ProtocolStack::MessageProcessor::run SecurityException- ").append(securityexception.toString()).toString();
                messenger.queueInitialPolls();
                continue;
            }
            catch(Exception exception1)
            {
                new StringBuffer().append("ProtocolStack::MessageProcessor::run Exception- ").append(exception1.toString()).toString();
                messenger.queueInitialPolls();
                continue;
            }
            if(message == null)
            {
                continue;
            }
            // Binary payloads are decoded with the platform default charset.
            String text = null;
            if(message instanceof TextMessage)
            {
                text = ((TextMessage)message).getPayloadText();
            }
            else
            {
                if(!(message instanceof BinaryMessage))
                {
                    continue;
                }
                text = new String(((BinaryMessage)message).getPayloadData());
            }
            if(text == null)
            {
                continue;
            }
            String prefix = "WVCI";
            String wvlr = "WVLR";
            // Case-insensitive match on the first four characters, whereas the WVLR test below is
            // case-sensitive.
            if(text.regionMatches(true, 0, prefix, 0, prefix.length()))
            {
                // The provider starts at index 9, so at least nine characters are needed; exactly
                // nine leaves an empty provider. For "WVCI xxx yah", provider is "yah".
                if(text.length() < 9)
                {
                    continue;
                }
                prefix.length();
				text.substring(5, 8);
				String provider = text.substring(9);
                provider = provider.trim();
                if(provider.equals("com"))
                {
                    provider = "cme";
                }
                Account ac = ProtocolStack.getAccounts(messenger).findItem(provider);
                String label = provider;
                // label is what replaces %U in the notice below.
                if("yah".equals(provider))
                {
                    label = "Yahoo";
                }
                if(ac != null)
                {
                    // A bad-version account gets sequence 33 queued on the pending list. If an
                    // exit has been requested, the account is also passed to addItem.
                    if(ac.isBadVersion())
                    {
                        ProtocolTask t = messenger.createSequence(33, ac);
                        t.setAccount(ac);
                        ProtocolStack.getPendingSequences(messenger).addElement(t);
                        if(ChatController.getInstance().exitRequested)
                        {
                            ProtocolStack.getAccounts(messenger).addItem(ac);
                        }
                    } else
                    {
						// Otherwise a notice text keyed by Opcodes.serviceNoticeKey is shown for
						// 3000 ms, and %U is mapped to the label afterwards.
						String popupText = ProtocolStack.getAccounts(messenger).getKeyAt(Opcodes.serviceNoticeKey, ac);
                        MessageBox popup = MessageBox.getInstance();
                        popup.showTextTyped(popupText, 3000L, 600, 0);
                        popup.setReplacements(MiscUtil.pairStrings(new String[] {"%U"}, new String[] {label}));
                    }
                } 
                // A provider with no matching account is ignored.
                continue;
            }
            if(text.startsWith(wvlr))
            {
                // For "WVLR UI=abc CO=yah", ui runs to the next space and is "abc", and co is
                // everything after CO=, here "yah". The account found for "yah" is then stored
                // under "abc".
                int uiPos = text.indexOf("UI=");
                if(uiPos != -1)
                {
                    int endPos = text.indexOf(" ", uiPos);
                    if(endPos == -1)
                    {
                        endPos = text.length();
                    }
                    String ui = text.substring(uiPos + 3, endPos);
                    int coPos = text.indexOf("CO=");
                    if(coPos != -1)
                    {
                        String co = text.substring(coPos + 3);
                        Account accountCO;
                        if((accountCO = ProtocolStack.getAccounts(messenger).findItem(co)) != null)
                        {
                            ProtocolStack.getAccounts(messenger).putItem(ui, accountCO);
                        }
                    }
                }
                continue;
            } 
            // Any other payload is shown unchanged.
            MessageBox.getInstance().showTextTyped(text, 3000L, 200, 0);
        } 
        while(true);
    }
}
