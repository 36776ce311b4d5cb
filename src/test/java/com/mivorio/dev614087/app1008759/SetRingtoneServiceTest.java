/*
 * Starts the ringtone service under Robolectric and hands it an asset audio item that the set is
 * expected to fail on. It then checks, through the shadow content resolver, that the one
 * MediaStore row the service inserted for that item was deleted again.
 */
package com.mivorio.dev614087.app1008759;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void aFailedSetRemovesTheMediaStoreRowItInserted() {
        // create() only runs onCreate, so the intent is delivered through the shared test helper
        // rather than by starting the service.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        PlaylistManagerTest.handle(service, new Intent().putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                new AudioItem("audio/missing.wav", "Missing", "", AudioItem.TrackType.ASSET)));
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Exactly one insert and one delete are expected, so the cleanup removes the inserted row
        // and nothing else.
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(1, resolver.getDeletedUris().size());
        // The deleted URI must lie under the external audio media table, which is where the row
        // was inserted.
        assertTrue(resolver.getDeletedUris().get(0).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
    }
}
