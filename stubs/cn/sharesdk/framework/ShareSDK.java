// Stand-in for the ShareSDK share service, written from this app's calls: accepts the call and
// sets nothing up (no share service is reached).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
