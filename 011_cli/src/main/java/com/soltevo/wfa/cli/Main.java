/*
 * Reads or writes one string entry in a preferences node under the system root. main accepts
 * exactly one argument, -key or -key=value: the bare form calls getKey to print the stored value,
 * and the assigned form calls setKey to store a new one. Any IllegalArgumentException prints its
 * message followed by the usage text.
 */
package com.soltevo.wfa.cli;

import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Command line tool
 * Set and get the key stored in the system preferences
 * */
public class Main {
    //needs to be a non-null, non-empty, array element (Ex: -X or -X="Y")
    private static final Pattern ARGUMENT_MATCHER = Pattern.compile("-(\\D\\w*)(=(.*))?");
    
    static final Preferences PREFERENCES_NODE = Preferences.systemRoot().node("com/soltevo/wfa");
    static final String PREFERENCES_ENTRY_NAME = "passkey";
    
    public static void main(String[] args) {
        try{
            if(args.length != 1)
                throw new IllegalArgumentException("Wrong number of arguments");
            
            Matcher matcher = ARGUMENT_MATCHER.matcher(args[0]);
            if(!matcher.matches())
                throw new IllegalArgumentException("Illegal argument: " + args[0]);
            
            String argName = matcher.group(1);
            // The pattern also accepts names such as "-keys" or "-k1", so only the exact name
            // "key" gets past this check.
            if(!argName.equals("key"))
                throw new IllegalArgumentException("Argument not supported: " + argName);
            
            // Group 2 is null when no "=" follows the name; "-key=" gives group 2 "=" and an empty
            // group 3, which is rejected below.
            if(matcher.group(2) == null){
                getKey();
            }else{
                String newKey = matcher.group(3);
                if(newKey == null || newKey.isEmpty())
                    throw new IllegalArgumentException("Key cannot be null");
                setKey(newKey);
            }        
        }catch(IllegalArgumentException e){
            System.err.println(e.getMessage());
            System.out.println("Usage:");
            System.out.println("    -key        get the current key");
            System.out.println("    -key=<val>  set key to val");
        }
        // Runs after both the success path and the usage path.
        System.out.println();
    }

    private static void setKey(String key) {
        PREFERENCES_NODE.put(PREFERENCES_ENTRY_NAME, key);
        System.out.println("Key was set successfully");
    }

    private static void getKey() {
        // The null default means a missing entry and an empty stored value both print "No key was
        // set".
        String key = PREFERENCES_NODE.get(PREFERENCES_ENTRY_NAME, null);
        if(key == null || key.isEmpty())
            System.err.println("No key was set");
        else
            System.out.println("Key: " + key);
    }

}
