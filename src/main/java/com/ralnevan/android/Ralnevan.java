package com.ralnevan.android;

import com.ralnevan.android.util.Logger;

/** Static class that defines common Ralnevan SDK code */
public final class Ralnevan
{
    /** Ralnevan Service Region */
    public enum Region
    {
        /** United States region. */
        US,
        /** Japan region. */
        JP,
        /** China region. */
        CN,
        /** Korean region. */
        KR;
        
        /**
         * Converts a string to a Region.
         * @param region	String value of region name.
         * @return	Region, or JP if name is unknown.
         */
        public static Region fromString(String region)
        {
            Region ret = JP;
            for (Region r : Region.values())
            {
                if (region.equals(r.toString()))
                {
                    ret = r;
                    break;
                }
            }
            
            if (ret == JP && !region.equals("JP"))
            {
                Logger.error("Ralnevan", "unknown region:" + region);
            }
            
            return ret;
        }

        /**
         * Converts region enum to a string.
         * @return Region name as a string.
         */
        @Override
        public String toString()
        {
            String ret = null;
            switch (this)
            {
                case US:
                    ret = "US";
                    break;
                    
                case JP:
                    ret = "JP";
                    break;
                        
                case CN:
                    ret = "CN";
                    break;
                    
                case KR:
                    ret = "KR";
                    break;
                    
                default:
                    Logger.error("Ralnevan", "unknown region:" + this);
                    ret = "JP";
                    break;
            }
            
            return ret;
        }
        
        /**
         * Converts an int to a Region.
         * @param value Integer value of region.
         * @return Region, or JP if value is unknown.
         */
        public static Region fromInt(int value)
        {
            Region ret = JP;
            for (Region r : Region.values())
            {
                if (value == r.ordinal())
                {
                    ret = r;
                    break;
                }
            }
            
            // 1 is the ordinal of JP
            if (ret == JP && value != 1)
            {
                Logger.error("Ralnevan", "unknown region:" + value);
            }
            
            return ret;
        }        
    }
    
    /** SDK server environment */
    public enum ServerMode
    {
        /** Production environment */
        PRODUCTION_SERVICE,
        /** Production sandbox environment */
        PRODUCTION_SANDBOX,
        /** Production environment without using SSL */
        PRODUCTION_SERVICE_NO_SSL,        
        /** Test environment */
        TESTING_SERVICE,
        /** Test sandbox environment */
        TESTING_SANDBOX,
        /** Staging environment */
        STAGING_SERVICE,
        /** Staging sandbox environment */
        STAGING_SANDBOX, 
        /** Development environment */
        DEVELOPMENT_SERVICE,
        /** Development sandbox environment */
        DEVELOPMENT_SANDBOX,
        /** Unknown environment */
        INVALID,
    }
}
