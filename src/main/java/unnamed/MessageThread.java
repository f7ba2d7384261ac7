package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.wireless.messaging.MessageConnection;

public final class MessageThread extends WorkerThread
{
  /** recipient of message */
  public String recipient;
  public String address;
  public Thread worker;

  public int sendCount;
  public int retries;
  public String text;

  DataOutputStream output;

  DataInputStream input;

  /** message connection */
  public MessageConnection connection;
  
  /**
   * Relay this thread works for.
   */
  private final MessageRelay relay;

  public MessageThread(MessageRelay relay, int initialState)
  {
    super(initialState);
    this.relay = relay;

    sendCount = 0;
    connection = null;
  }

  public final void startWorker()
  {
    if (worker != null)
    {
      worker.start();
    }
  }

  /**
   * The state passed to the constructor chooses the task: 10 runs the keep-alive loop, 12 drains
   * the queue, and any other value returns at once.
   */
  public final void run()
  {
    // use state as task indicator
    if (delay == 10)
    {
      relay.keepAliveLoop(this);
    } else if (delay == 12)
    {
      while (relay.monitor != null && !notified)
      {
        // wait while no message is queued
        if (relay.messageCount <= 0)
        {
          // After waking, the count is decremented even when it is still 0, so it can become
          // negative.
          waitFor(0);
        }
        relay.messageCount--;

        // pop entry from queue
        relay.pollEntry(this);
      }
    }
  }
}
