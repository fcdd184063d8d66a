/*
 * Runs one of a few small jobs chosen by an action code, so one Runnable class can be posted for
 * different delayed work; run() switches on the code and reads owner only in the branch that needs
 * it.
 */
package app.bridge;

import ro.nexuserp.phone.MainActivity;

/**
 * Action 0 reads the location again for an ActivityResultHandler's host; action 2 clears the
 * WebView's cache for a JsBridge; every other action does nothing.
 */
public final class DelayedAction implements Runnable {
    public final int action;
    public final Object owner;

    public DelayedAction(int action, Object owner) {
        this.action = action;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            // Casts owner to ActivityResultHandler, so action 0 needs such an owner or run()
            // throws ClassCastException.
            case 0:
                ((ActivityResultHandler) this.owner).host.activity.locationService.startLocation();
                return;
            case 2:
                // Uses the static MainActivity.webView, so owner is not read in this branch.
                MainActivity.webView.clearCache(true);
                return;
            default:
                return;
        }
    }
}
