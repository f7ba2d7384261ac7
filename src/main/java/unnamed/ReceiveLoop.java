/*
 * Loops calling SmsSyncClient.runReceive for the owner, waiting on this object's monitor while
 * count is zero, until the owner stops listening or stop is called.
 */
package unnamed;

class ReceiveLoop
  implements Runnable
{

  private SmsSyncClient owner;
  private int count;
  private boolean stopped;



  public void run()
  {
    do
    {
      if(!SmsSyncClient.isSmsListening(owner) || stopped)
        break;
      synchronized(this)
      {
        if(count == 0)
          try
          {
            wait();
          } catch(Exception exception)
          {
            continue;
          }
      }
      // Rechecked after waking, because stop notifies the waiting thread and the owner may have
      // stopped listening meanwhile.
      if(SmsSyncClient.isSmsListening(owner) && !stopped)
      {
        count--;
        SmsSyncClient.runReceive(owner);
      }
    } while(true);
  }



  public synchronized void stop()
  {
    stopped = true;
    notify();
  }
}
