/*
 * Stand-in for the phone's Personal Information Management API (JSR-75 PIM): a phone-book entry
 * and its field numbers.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem
{
    int EMAIL = 103;

    int FORMATTED_NAME = 105;

    int NAME = 106;

    int TEL = 115;

    int NAME_FAMILY = 0;

    int NAME_GIVEN = 1;
}
