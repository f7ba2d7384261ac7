/*
 * Keeps a fixed-capacity list of name, label and flag triples in parallel arrays, with a Hashtable
 * from each name to its slot. Every change rewrites the whole list as one string under the key
 * "PBL" in a PersistentStringList, and the constructor reads that string back through add. Each
 * record is written as name, '\n', label, '\n', flags and "\r\n". Slots stay packed from 0 to
 * count-1.
 */
package unnamed;

import java.util.Hashtable;

public final class RecordStore2
{
	private PersistentStringList store;
	private String names[];
	private String labels[];
	private int flags[];
	private int count;
	private Hashtable index;

	/**
	 * The name is "PBL_" followed by string setting 0 and the given name, cut to 32 characters.
	 */
	private static String buildStoreName(String name)
	{
		String recordName = (new StringBuffer()).append("PBL_").append(NetworkConfig.getStringSetting((short)0)).append(name).toString();
		if(recordName.length() > 32)
			recordName = recordName.substring(0, 32);
		return recordName;
	}
	
	/**
	 * Capacity comes from int setting 131. The Hashtable is sized at about 4/3 of it plus one, so
	 * 30 slots give 41.
	 */
	private void allocateSlots()
	{
		int count = NetworkConfig.getIntSetting((short)131);
		names = new String[count];
		labels = new String[count];
		flags = new int[count];
		index = new Hashtable(count + count / 3 + 1);
	}
	
	/**
	 * Null names are skipped, and a null label is written as an empty line. restore turns that
	 * empty line back into null.
	 */
	private void persist()
	{		
		if(names == null || labels == null || flags == null)
			return;
		
		StringBuffer data = new StringBuffer();
		for(int i = 0; i < names.length; i++)
		{
			if(names[i] == null)
				continue;			
		
			data.append((new StringBuffer()).append(names[i]).append('\n').toString());
			data.append((new StringBuffer()).append(labels[i] == null ? "" : labels[i]).append('\n').toString());
			data.append((new StringBuffer()).append(flags[i]).append("\r\n").toString());
		}
		
		store.appendValues("PBL", new String[] {
			data.toString()
		});
		store.close();		
	}
	
	/**
	 * Parsing stops when no further "\r\n" follows, when a record is empty, when a record fails to
	 * parse or when add reports the list is full. Records read before the stop are kept.
	 */
	private void restore()
	{	
		String raw = readFirst("PBL");
		store.close();		
		
		int position = 0;
		for(int marker = raw.indexOf("\r\n", 0); marker > position; marker = raw.indexOf("\r\n", position))
		{
			String entry = raw.substring(position, marker);
			position = marker + 2;
			try
			{
				String fields[] = ChatTextUtil.split(entry, '\n', false);
				int i = 0;
				String name = fields[i++];
				String label = null;
				if(i < fields.length)
					label = fields[i++];
				if(label != null && label.length() == 0)
					label = null;
				String flagStr = null;
				if(i < fields.length)
					flagStr = fields[i++];
				int flags = 0;
				if(flagStr != null)
					flags = Integer.parseInt(flagStr);
				if(add(name, label, flags) == -1)
					break;
			}
			catch(Exception ex)
			{
				break;
			}
		}
		
		return;
	}
	
	private String readFirst(String key)
	{
		String values[] = store.getValues(key);
		if(values.length > 0)
			return values[0];
		else
			return "";
	}
	
	public RecordStore2(String name)
	{
		store = new PersistentStringList(buildStoreName(name), -1, -1, false);
		allocateSlots();
		restore();
	}  
 
	/**
	 * Returns the new slot, or -1 at capacity. A name is not checked for duplicates, so a repeated
	 * name takes a new slot and the index points to the newest one.
	 */
	public final int add(String key, String label, int options)
	{
		int capacity = NetworkConfig.getIntSetting((short)131);
		if(count >= capacity)
			return -1;
		int slot = count;

		names[slot] = key;
		labels[slot] = label;
		flags[slot] = options;
		Integer position = new Integer(slot);
		index.put(key, position);
		count++;		
		persist();
		
		return slot;
	}
	
	/**
	 * Shifts every later slot down one place and updates the index for each moved name, then
	 * clears the last slot. Unknown names are ignored.
	 */
	public final void remove(String name)
	{
		int index = indexOf(name);
		if(index != -1)
		{
			for(int shift = index; shift < names.length - 1; shift++)
			{
				names[shift] = names[shift + 1];
				labels[shift] = labels[shift + 1];
				flags[shift] = flags[shift + 1];
				if(names[shift] != null)
					this.index.put(names[shift], new Integer(shift));
			}
			names[names.length - 1] = null;

			this.index.remove(name);
			count--;			
			persist();
		}
	}
	
	/**
	 * Indexes of -1 or count and above are ignored, as in getLabel and getFlag, which then return
	 * null and 0.
	 */
	public final void update(int index, String label, int flags)
	{
		if(index == -1 || index >= count)
			return;
		
		labels[index] = label;
		this.flags[index] = flags;		
		persist();
	}
	
	public final int indexOf(String name)
	{
		Object index = null;
		if((index = this.index.get(name)) != null)
			return ((Integer)index).intValue();
		else
			return -1;
	}

	public final String getLabel(int index)
	{
		if(index == -1 || index >= count)
			return null;
		else
			return labels[index];
	}
	
	public final int getFlag(int index)
	{
		if(index == -1 || index >= count)
			return 0;
		else
			return flags[index];
	}  
	
}
