/*
 * Abstract base for items carrying a name, a short state, text fields, a code and a small property
 * map held as parallel key and value Vectors. parse decodes bytes to a String and always returns
 * an ArgParser. Status and detail are read from the "ST" property, which may hold a String or a
 * Vector.
 */
package unnamed;

import java.util.Vector;

public abstract class Item2 
{
  public boolean readOnly = false;
  
  public String subtitle, text, code;
    
  public short state = 0;
  
  public String name;
  
  /**
   * Same index in both Vectors forms a pair; setProperty appends without checking for duplicates,
   * and getProperty uses indexOf, so the earliest value for a key wins.
   */
  public Vector keys, values;

  // CONSTRUCTOR
  private Item2() { }

  public Item2(String name, short state) {
    this.name = name;
    this.state = state;
    keys   = new Vector(5);
    values = new Vector(5);
  }
  
  /**
   * The decoded text must have at least three characters, otherwise substring throws.
   */
  public static final Item2 parse(byte[] payload) 
  {
    String msg = Config.fromBytes(payload);
    String prefix = msg.substring(0, 3).toUpperCase();

    return new ArgParser(msg);
  } // .. end of parse(..)


  
  /**
   * Only state 0 counts as active.
   */
  public final boolean isActive() {
      if(this.state==0){ 
          return true;
      }else{
          return false;
      }
  }
  
  public abstract String getKey();

  public abstract String getDisplayName();

  public final String getStatus() {
      // A String is returned as is, a Vector gives its first element, and anything else gives
      // null.
      Object prop = getProperty("ST");
      if (prop instanceof String) { 
            return (String) prop;
      } else if (prop instanceof Vector) {
            return (String) ((Vector) prop).elementAt(0);
      }
      return null;
  }   
  
  public final String getDetail() {
      Object prop = getProperty("ST");
      // Returns the second element only when the Vector holds more than one entry.
      if ((prop instanceof Vector)) {
            Vector d2 = (Vector) prop;
            if (d2.size()>1) {
                String subip = (String) d2.elementAt(1);
                return subip;
            }
      } else {
            return null;
      }
      return null;
    
  }  
  
  public final Object getProperty(String key) {
      int idx = keys.indexOf(key);
      if (idx!=-1) {
        return values.elementAt(idx);
      } 
      return null;
  }
  
  public final void setProperty(String key, Object value) {
      keys.addElement(key);
      values.addElement(value);
  }

  /**
   * code must be non-null. "DI" counts as known only when extended is true; every other listed
   * code is known either way.
   */
  public final boolean isKnownCode(boolean extended) {
        boolean rightCode = true;
        if ((code.equals("PN") == false)&&(code.equals("NM") == false)
                &&((extended) ? (code.equals("DI") == false) : true)
                &&(code.equals("IU") == false)&&(code.equals("GG") == false)
                &&(code.equals("RI") == false)&&(code.equals("IR") == false)
                &&(code.equals("PO") == false)&&(code.equals("PR") == false)
                &&(code.equals("UL") == false)) 
        {
            rightCode = false;
        }
        return rightCode;
  }

  // OVERRIDDEN BY SUBCLASSES
  public boolean isGroup() { return false; }
  public int getParentId() { return -1; }
  public int getGroupId() { return -1; }

  /**
   * No-op by default; subclasses may override.
   */
  public void attach(Item2 myItem, boolean isNS_or_GR_ID) { }

  public abstract void load();

  public abstract Item2 copy();
  
} // .. end of Item2
