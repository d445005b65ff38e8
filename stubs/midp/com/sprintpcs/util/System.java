/*
 * Stand-in for Sprint's handset API com.sprintpcs.util.System, which no
 * registry serves. Only the member the bundle calls: setExitURI, which on a
 * Sprint phone opens the given URI once the MIDlet has exited. Here it only
 * remembers the URI.
 */
package com.sprintpcs.util;

public class System
{
    public static String exitURI;

    public static void setExitURI(String uri)
    {
        exitURI = uri;
    }
}
