/*
 * Supported script languages, each with a file extension. Static helpers convert to and from the
 * upper-case constant names and to readable labels. Lookup from a string is case-sensitive, and an
 * unknown string yields null.
 */
package com.soltevo.wfa.common.entity;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum 
public enum ScriptLanguage 
{
    POWER_SHELL(".ps1"),
    PERL(".pl");
   
    private String extension;
    
    private static final String POWERSHELL_STRING = "POWER_SHELL";
    private static final String PERL_STRING = "PERL";
    private static final String POWERSHELL_READABLE_STRING = "PowerShell";
    private static final String PERL_READABLE_STRING = "Perl";
    
    private ScriptLanguage(String extension) {
        this.extension = extension;
    }
    
    public String getExtension() {
        return extension;
    }

    /**
     * Only the exact strings "POWER_SHELL" and "PERL" match; "perl" returns null, and a null
     * argument throws NullPointerException because Java switches on String that way.
     */
    public static ScriptLanguage getScriptLanguageFromString(String language) {
        
        switch(language)
        {
        case(POWERSHELL_STRING) : return POWER_SHELL; 
        case(PERL_STRING): return PERL; 
        default : return null;
        }
    }
    
    /**
     * Returns the same text as name(); a null argument throws NullPointerException from the enum
     * switch.
     */
    public static String getStringFromScriptLanguage(ScriptLanguage language) {
        
        switch(language)
        {
        case POWER_SHELL : return POWERSHELL_STRING; 
        case PERL : return PERL_STRING; 
        default : return null;
        }
    }
    
    /**
     * Gives display labels, e.g. POWER_SHELL becomes "PowerShell".
     */
    public static String getReadableStringFromScriptLanguage(ScriptLanguage language) {
        
        switch(language)
        {
        case POWER_SHELL : return POWERSHELL_READABLE_STRING; 
        case PERL : return PERL_READABLE_STRING; 
        default : return null;
        }
    }
}
