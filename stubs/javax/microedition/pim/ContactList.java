/*
 * Stand-in for the phone's Personal Information Management API (JSR-75 PIM): an opened list of
 * phone-book contacts.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList
{
}
