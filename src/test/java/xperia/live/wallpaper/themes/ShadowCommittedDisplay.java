/*
 * Robolectric shadow of Display whose getCommittedState returns getState of the same display, so
 * the two states always agree.
 */
package xperia.live.wallpaper.themes;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

/** The committed display state is the display's state, so a wallpaper engine can be shown. */
@Implements(Display.class)
public class ShadowCommittedDisplay extends ShadowDisplay {
    /**
     * Robolectric injects the Display instance being shadowed.
     */
    @RealObject
    private Display display;

    @Implementation
    protected int getCommittedState() {
        return display.getState();
    }
}
