// Stand-in for the YouTube Android Player API, which is not served to this build.
// The activity base class that hosts YouTube player views; here a plain Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
