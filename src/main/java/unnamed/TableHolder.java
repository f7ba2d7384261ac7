/*
 * Declares a type whose constructor accepts a ProtocolStack and a Vector.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class TableHolder
{
	public TableHolder(ProtocolStack tableName, Vector records)
	{
		new Hashtable(5);
		new Hashtable(15);
	}
}
