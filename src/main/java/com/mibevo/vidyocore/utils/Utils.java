package com.mibevo.vidyocore.utils;

public class Utils {
    /**
     * Base URL of the access-control service; the meeting id is appended to it. A host app may
     * point it elsewhere. The default is the stand-in server of stubs/ on this machine.
     */
    public static String ACCESS_CONTROL_URL = "http://localhost:8089/access?id=";
}
