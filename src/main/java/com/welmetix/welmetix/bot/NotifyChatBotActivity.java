/*
 * An Activity whose onCreate only calls the base class; it holds a log tag and a chat title
 * defaulting to "Chat".
 */
package com.welmetix.welmetix.bot;

import android.app.Activity;
import android.os.Bundle;

public class NotifyChatBotActivity extends Activity {
    public final String logTag = "NV-NCBA";
    public String chatTitle = "Chat";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
