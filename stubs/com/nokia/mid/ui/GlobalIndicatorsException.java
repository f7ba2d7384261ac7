/*
 * Stand-in for the exception of the phone maker's global status indicators API (see
 * GlobalIndicators); the stand-in never throws it.
 */
package com.nokia.mid.ui;

public class GlobalIndicatorsException extends Exception
{
}
