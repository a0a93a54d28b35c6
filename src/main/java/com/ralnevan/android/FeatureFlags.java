package com.ralnevan.android;

public final class FeatureFlags
{   
    public boolean debugLogEnabled = false;
    
    public boolean cacheEnabled = true;
    
    public boolean sslEnabled = true;
    
    public boolean testMode = false;    
}
