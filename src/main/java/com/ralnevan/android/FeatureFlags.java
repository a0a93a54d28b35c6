/*
 * Mutable holder of four public boolean switches, each with a default value.
 */
package com.ralnevan.android;

public final class FeatureFlags
{   
    public boolean showOnLoad = false;
    
    public boolean cacheEnabled = true;
    
    public boolean timeoutEnabled = true;
    
    public boolean timeoutPending = false;    
}
