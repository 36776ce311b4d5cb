/*
 * Runs every test inherited from AudioScreenTest against the Audio568773 screen, with no checks of
 * its own.
 */
package com.mivorio.dev614087.app1008759;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio568773Test extends AudioScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return Audio568773.class;
    }
}
