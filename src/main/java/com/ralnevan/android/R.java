package com.ralnevan.android;

public final class R
{   
    public static final class layout
    {
        public static final int ralnevan_dashboard = 0x7f03000f;
    }
    
    public static final class drawable
    {
        public static final int ralnevan_back =                   0x7f02003b;
        public static final int ralnevan_back_disable =           0x7f02003c;
        public static final int ralnevan_back_normal =            0x7f02003d;
        public static final int ralnevan_back_pressed =           0x7f02003e;
        public static final int ralnevan_back_to_game_icon =      0x7f02003f;
        public static final int ralnevan_back_to_game_icon_normal = 0x7f020040;
        public static final int ralnevan_back_to_game_icon_pressed = 0x7f020041;
        public static final int ralnevan_back_to_game_normal =    0x7f020042;
        public static final int ralnevan_back_to_game_pressed =   0x7f020043;        
        public static final int ralnevan_close_circle =           0x7f020044;
        public static final int ralnevan_reload =                 0x7f020045;
        public static final int ralnevan_reload_normal =          0x7f020046;
        public static final int ralnevan_reload_pressed =         0x7f020047; 
        public static final int ralnevan_spinner_background =     0x7f020048;  
    }
    
    public static final class id
    {
        public static final int ralnevan_dashboard_footer =       0x7f0c0040;
        public static final int ralnevan_footer_back =            0x7f0c0041;
        public static final int ralnevan_footer_reload =          0x7f0c0042;
        public static final int ralnevan_footer_back_to_game_icon = 0x7f0c0043;
        public static final int ralnevan_footer_back_to_game =    0x7f0c0044;
        public static final int ralnevan_dashboard_webview_holder = 0x7f0c0045;
        public static final int ralnevan_dashboard_progress_view = 0x7f0c0046;
    }
}
