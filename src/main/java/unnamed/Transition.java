package unnamed;

/**
 * Plain holder pairing a server request with the next view, a kind code, and zeroed bookkeeping
 * fields.
 */
public class Transition
{
	public int kind;
	public ServerRequest screen;
	public WvView next;

	public short flags=0;
	public long timestamp=0;
	public int count=0;

	public Transition(ServerRequest sc, WvView n, int k, boolean cache)
	{
		screen=sc;
		next=n;
		kind=k;
	}
}
