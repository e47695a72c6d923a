// Stand-in for the YouTube Android Player API, which is not served to this build.
// Reasons a player could not be initialized.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    DEVELOPER_KEY_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    INVALID_APPLICATION_SIGNATURE,
    NETWORK_ERROR,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED
}
