// Stand-in for the crash-report service's client, written from this app's calls: init accepts
// the activity and report address and sends nothing.
package com.crash.report;

import android.app.Activity;

public class CrashReporter {

    public static void init(Activity activity, String reportUrl) {
    }
}
