/*
 * Base for a Runnable that sleeps on its own monitor: waitFor blocks for the given milliseconds,
 * or until notified when the count is zero or less, and signal sets notified and wakes one waiter.
 * joinThread waits for the thread registered with setThread and returns at once when none is set.
 */
package unnamed;

public abstract class WorkerThread implements Runnable
{

    public WorkerThread(int i)
    {
        notified = false;
        waitStart = 0L;
        thread = null;
        delay = i;
    }

    public final void signal()
    {
        notified = true;
        notifyWaiters();
    }

    public final synchronized void notifyWaiters()
    {
        notify();
    }

    public final synchronized void waitFor(int paramInt)
    {
        try
        {
            if(paramInt <= 0)
                wait();
            else
                wait(paramInt);
        }
        catch(InterruptedException _ex) { }
    }

    protected int delay;
    public boolean notified;
    public long waitStart;
    private Thread thread;

    public final void setThread(Thread paramThread)
    {
        thread = paramThread;
    }

    public final void joinThread()
    {
        if(thread == null)
            return;
        try
        {
            thread.join();
        }
        catch(InterruptedException _ex) { }
    }
}
