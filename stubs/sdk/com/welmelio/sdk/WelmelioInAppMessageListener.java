// Stand-in for the Welmelio SDK's WelmelioInAppMessageListener (com.welmelio.sdk): receives in-app
// messages on the main thread while registered with Welmelio.
package com.welmelio.sdk;

import android.os.Bundle;

public interface WelmelioInAppMessageListener {

    void onInAppMessageReceived(String message, Bundle extras);
}
