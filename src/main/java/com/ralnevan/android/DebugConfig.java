/*
 * Reads optional debug settings from files at the root of external storage and uses them to switch
 * log levels. loadDebugConfig returns the parsed JSON, or null. applyDebugConfig takes that
 * result. In debug builds the JSON's flags decide both log levels, with a plain flag file as the
 * fallback when there is no JSON. In other builds only the flag file matters, and it can only turn
 * debug logging on.
 */
package com.ralnevan.android;

import android.os.Environment;

import com.ralnevan.android.util.BuildInfo;
import com.ralnevan.android.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DebugConfig
{
    public static JSONObject loadDebugConfig()
    {
        // The JSON file sits at the external storage root; when it is absent the method returns
        // null without reading anything.
        final String INTERNAL_DEBUG_FILENAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug.internal.json";
        JSONObject config = null;
        
        File file = new File(INTERNAL_DEBUG_FILENAME);
        if ( !file.exists() )
        {
            Logger.verbose("DebugUtil","internal config file not found");
        }
        else
        {
            BufferedReader fr = null;
            StringBuffer lines = new StringBuffer();
            try
            {
                fr = new BufferedReader(new FileReader(INTERNAL_DEBUG_FILENAME));
                // Lines are concatenated with no separator, because readLine strips line endings.
                while(fr.ready())
                {
                    lines.append(fr.readLine());
                }
            }
            catch (FileNotFoundException e)
            {
                Logger.verbose("DebugUtil","file read error:",e);
            }
            catch (IOException e)
            {
                Logger.verbose("DebugUtil","file read error:",e);
            }
            finally
            {
                if ( fr != null )
                {
                    
                    try
                    {
                        fr.close();
                    }
                    catch (IOException e)
                    {
                        Logger.verbose("DebugUtil","file read error:",e);
                    }
                }
            }
            
            try
            {
                // After a read failure the buffer may be empty or partial; an empty string fails
                // JSON parsing, so the method logs a warning and returns null.
                config = new JSONObject(lines.toString());
            }
            catch (JSONException e)
            {
                Logger.warn("DebugUtil","json serialize error:",e);
            }
        }
        
        return config;
    }
    
    private static boolean hasDebugFlagFile()
    {
        final String FILENAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug";
        File file = new File(FILENAME);
        return file.exists();
    }
    
    public static void applyDebugConfig(JSONObject config)
    {
        if ( BuildInfo.isDebugBuild() )
        {
            // Without a JSON config only debug logging can change, and only to on when the flag
            // file exists; verbose logging is left as it was.
            if ( config == null )
            {
                // use default value
                if ( hasDebugFlagFile() )
                {
                    Logger.setDebugLogEnabled(true);
                }
            }
            else
            {
                // Both flags default to false, so a config that omits a key turns that log level
                // off.
                Logger.setDebugLogEnabled(config.optBoolean("DebugLogEnabled", false));
                Logger.setVerboseLogEnabled(config.optBoolean("VerboseLogEnabled", false));
            }
        }
        else
        {
            // Release builds never consult the JSON config; the flag file alone can enable debug
            // logging.
            if ( hasDebugFlagFile() )
            {
                Logger.setDebugLogEnabled(true);
            }
        }
    }
}
