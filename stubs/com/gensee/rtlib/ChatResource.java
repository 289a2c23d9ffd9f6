// Stand-in for the VOD SDK's chat resources (no registry serves the SDK); nothing here uses chat.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
