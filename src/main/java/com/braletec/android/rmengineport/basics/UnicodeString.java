package com.braletec.android.rmengineport.basics;

/**
 * Class to hold java UnicodeString related functionalities.
 */
public class UnicodeString {

    /**
     * Case-insensitive. The result is negative, zero or positive as rhs sorts before, equal to or
     * after lhs.
     */
    public static int icmp(String rhs, String lhs)
    {
        return rhs.compareToIgnoreCase(lhs);
    }
}
