/*
 * Small static string helpers for null-or-empty checks and for joining.
 */
package com.amazon.dp.contacts.utils;

import java.util.Collection;

public class StringUtils {
    
    public static boolean isNullOrEmpty(String string){
        return string==null || string.equals("");
    }
    
    public static boolean isNullOrEmptyAny(String... strings){
        boolean result = false;
        for(String string : strings){
            // Stops at the first null or empty argument; with no arguments the loop never runs and
            // the result is false.
            result = isNullOrEmpty(string);
            if (result==true) {
                break;
            }
        }
        return result;
    }
    
    public static String join(Collection<String> coll, String separator) { 
        StringBuffer b = new StringBuffer(); 
        int i = 0; 
        for ( String s : coll ) { 
            // The separator goes before every element but the first: ["a","b"] with "," gives
            // "a,b", and an empty collection gives an empty string.
            if ( i != 0 ) { 
                b.append(separator); 
            } 
            b.append(s); 
            i++; 
        } 
        return b.toString(); 
    } 
}
