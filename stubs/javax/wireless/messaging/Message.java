/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120), which no Maven registry serves:
 * only the members the MIDlets call. See org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message
{
}
