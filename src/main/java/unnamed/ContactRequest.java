/*
 * Holds one request as public fields: element converters, a resource source, an opaque tag, a
 * label and a response handler, plus name, type, level, mode, description, a retry count and an
 * attribute table.
 */
package unnamed;

import java.util.Hashtable;

public final class ContactRequest {    
    public short type;
    public short mode;
    public short level;
    public String name;
    public String description;
    public int retries;
    public String label;
    public ResourceSource resource;
    public Hashtable attributes;
    public ResponseHandler handler;
    public ByteConverter[] elements;
    public Object tag;
    
    
    /**
     * Sets retries, type, mode and level to zero and name to an empty string; description and
     * attributes stay null.
     */
    public ContactRequest(ByteConverter[] elements,
                 ResourceSource resource, 
                 Object tag, String label, ResponseHandler handler) {
    	
    		this.retries = 0;
        this.type = this.mode = this.level = 0;
        this.name = "";
        this.handler = handler;
        this.elements = elements;
        this.resource = resource;
        this.tag = tag;
        this.label = label;
    }    
    
    
    /**
     * The restype argument is accepted but not stored.
     */
    public final void setDetails(String name, short type, short level, short mode
                             , short restype , String text) {        
        this.name = name;
        this.type = type;
        this.level = level;
        this.mode = mode;        
        this.description =  text;
    }
    
}
