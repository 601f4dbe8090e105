/*
 * Checks that decodeMessage turns a byte message into a pcm file and a wav file in the app's
 * external "audio" directory. Both files are sized from the whole frames the message holds. The
 * decode helper empties the directory first and checks the paths and sizes common to every input.
 * A second test shows that two messages decoded within the same second still get separate files.
 */
package com.actions.voicebletest.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.actions.voicebletest.AppApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioFileManagerTest {

    /** Decodes into an empty audio dir (files are named by the second) and returns the pcm. */
    private static byte[] decode(byte[] audio) throws Exception {
        // Clearing the directory first keeps a file left by an earlier call in the same second
        // from sharing a name with the new one.
        File dir = new File(AppApplication.getContext().getExternalFilesDir(null), "audio");
        File[] old = dir.listFiles();
        for (File f : old == null ? new File[0] : old) {
            assertTrue(f.delete());
        }
        AudioFileManager.AudioFile file = AudioFileManager.decodeMessage(audio);
        File pcm = new File(file.pcmFilePath);
        File wav = new File(file.wavFilePath);
        assertEquals(dir, pcm.getParentFile());
        assertEquals(file.filename + ".wav", wav.getName());
        // 3 whole 20-byte frames (the 5 extra bytes are ignored), 80 samples of 2 bytes each
        assertEquals(3 * 160, pcm.length());
        // The wav holds the same samples behind a 44-byte header: 480 + 44 = 524 bytes here.
        assertEquals(pcm.length() + 44, wav.length());
        return Files.readAllBytes(pcm.toPath());
    }

    @Test
    public void decodesFramesIntoPcmAndWav() throws Exception {
        // Both inputs are 65 bytes, one all zeros and one filled with 0x55, so differing pcm shows
        // the output depends on the frame bytes.
        byte[] quiet = new byte[65];
        byte[] loud = new byte[65];
        Arrays.fill(loud, (byte) 0x55);
        byte[] quietPcm = decode(quiet);
        byte[] loudPcm = decode(loud);
        assertFalse(Arrays.equals(quietPcm, loudPcm));
    }

    @Test
    public void twoMessagesInOneSecondKeepTheirOwnFiles() throws Exception {
        // Waits until the clock is in the first half of a second, so both decodes fall in the same
        // second, the case where names could clash.
        while (System.currentTimeMillis() % 1000 > 500) {
            Thread.sleep(10);
        }
        // 60 bytes is exactly three 20-byte frames, with no remainder.
        AudioFileManager.AudioFile first = AudioFileManager.decodeMessage(new byte[60]);
        AudioFileManager.AudioFile second = AudioFileManager.decodeMessage(new byte[60]);
        assertNotEquals(first.wavFilePath, second.wavFilePath);
        // Full lengths for both files show the second decode neither overwrote nor truncated the
        // first.
        assertEquals(3 * 160, new File(second.pcmFilePath).length());
        assertEquals(3 * 160 + 44, new File(first.wavFilePath).length());
    }
}
