/*
 * Unit checks, without Android, for the app's byte and model helpers. They cover named queues and
 * ten-slot indexed stores in BufferManager, the input gates of InputBufferManager, and packet
 * chunking in DataManager. They also cover hex and checksum conversion, serialisation of the MQTT
 * and BLE device models, BLEDevice equality, and splitting recorded audio into fixed-size
 * packages. Each queue is created by name before use and read back through the same BufferManager.
 */
package com.actions.voicebletest.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.actions.voicebletest.ble.BLEDevice;
import com.actions.voicebletest.ble.BLEDeviceHelper;
import com.actions.voicebletest.ble.BLEServieTool;
import com.actions.voicebletest.mqtt.MQTTModel;
import com.actions.voicebletest.mqtt.MQTTRecordManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataHelpersTest {
    /**
     * Each test uses queue names of its own, so the contents it asserts come only from its own
     * pushes.
     */
    private final BufferManager buffers = BufferManager.init();

    /**
     * Builds a byte array from ints, truncating each to its low 8 bits, so b(0xAB) holds -85.
     */
    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void plainQueueIsFifoAndMissingKeyThrows() {
        buffers.createQueue("plain");
        buffers.pushToQueue("plain", b(1));
        buffers.pushToQueue("plain", b(2));
        assertArrayEquals(b(1), buffers.popFromQueue("plain"));
        assertArrayEquals(b(2), buffers.popFromQueue("plain"));
        // An empty queue pops null rather than throwing. Only an unknown name throws
        // IllegalArgumentException, for plain and indexed pushes alike.
        assertNull(buffers.popFromQueue("plain"));
        assertThrows(IllegalArgumentException.class, () -> buffers.pushToQueue("missing", b(1)));
        assertThrows(IllegalArgumentException.class, () -> buffers.popFromQueue("missing"));
        assertThrows(IllegalArgumentException.class, () -> buffers.pushToQueue("missing", 0, b(1)));
    }

    @Test
    public void indexedStoreAppendsToSlotAndRejectsGaps() {
        buffers.createQueue("indexed");
        buffers.pushToQueue("indexed", 5, b(1));   // empty store: always slot 0
        buffers.pushToQueue("indexed", 1, b(2));   // index == size: new slot
        buffers.pushToQueue("indexed", 0, b(3));   // existing slot: appended
        // Slots 0 and 1 exist, so index 3 would leave a gap at 2 and is rejected. The pops then
        // show that slot 0 returns its entries in push order.
        assertThrows(IllegalArgumentException.class, () -> buffers.pushToQueue("indexed", 3, b(4)));
        assertArrayEquals(b(1), buffers.popFromQueue("indexed", 0));
        assertArrayEquals(b(3), buffers.popFromQueue("indexed", 0));
        assertArrayEquals(b(2), buffers.popFromQueue("indexed", 1));
        assertNull(buffers.popFromQueue("indexed", 2));
    }

    @Test
    public void indexedStoresKeepTenSlots() {
        buffers.createQueue("slots");
        // Eleven pushes, each to index == size; the eleventh exceeds ten slots. The asserts expect
        // the oldest slot dropped, so slot 0 now holds b(1) and index 10 is empty.
        for (int i = 0; i <= 10; i++) {
            buffers.pushToQueue("slots", i, b(i));
        }
        assertArrayEquals(b(1), buffers.popFromQueue("slots", 0));
        assertNull(buffers.popFromQueue("slots", 10));

        buffers.createQueueRef("refs");
        for (int i = 0; i <= 10; i++) {
            buffers.pushToQueueRef("refs", i);
        }
        // The reference queue behaves the same way: of the values 0..10, the first (0) is gone and
        // 1 pops first.
        assertEquals(1, buffers.popFromQueueRef("refs"));
    }

    @Test
    public void inputGatesDropDataUntilEnabled() {
        // Every gate is closed first, so bytes 1, 2 and 3 must be dropped. Each queue then holds
        // only the value pushed after its gate reopened.
        InputBufferManager input = InputBufferManager.init();
        input.setBufferBleData(false);
        input.setBufferBleTempData(false);
        input.setBufferMqttData(false);
        input.bufferBleData(b(1));
        input.bufferBleTempData(b(2));
        input.bufferMqttData(b(3));
        input.setBufferBleData(true);
        input.setBufferBleTempData(true);
        input.setBufferMqttData(true);
        input.bufferBleData(b(4));
        input.bufferBleTempData(b(5));
        input.bufferMqttData(b(6));
        assertEquals(Arrays.asList(4), firstBytes(BufferConst.BLE));
        assertEquals(Arrays.asList(5), firstBytes(BufferConst.BLE_TEMP));
        assertEquals(Arrays.asList(6), firstBytes(BufferConst.MQTT));
    }

    /**
     * Lists the first byte of each entry of a named queue, in queue order, so whole queue contents
     * compare as a short list.
     */
    private List<Integer> firstBytes(String queue) {
        List<Integer> values = new ArrayList<>();
        for (byte[] data : buffers.getQueue(queue)) {
            values.add((int) data[0]);
        }
        return values;
    }

    @Test
    public void receivedPacketsChunkByHundredThousandAndJoinInOrder() {
        // A null list yields null instead of being filled.
        assertNull(DataManager.addDataToArray(1, b(1), null));
        ArrayList<byte[]> chunks = new ArrayList<>();
        DataManager.addDataToArray(1, b(1, 2), chunks);
        DataManager.addDataToArray(2, b(3), chunks);          // same chunk: concatenated
        DataManager.addDataToArray(100000, b(4), chunks);     // next chunk
        DataManager.addDataToArray(3, b(5), chunks);          // the first chunk keeps its place
        assertEquals(2, chunks.size());
        // Chunks join in chunk order, not arrival order: 1, 2, 3 and the late 5 from chunk 0 come
        // before 4 from chunk 1. An empty list joins to an empty array.
        assertArrayEquals(b(1, 2, 3, 5, 4), DataManager.getDataFromArray(chunks));
        assertEquals(0, DataManager.getDataFromArray(new ArrayList<>()).length);
    }

    @Test
    public void hexConversionAndChecksum() {
        assertEquals("0CAB00", BLEServieTool.byteToHexString(b(0x0C, 0xAB, 0)));
        assertArrayEquals(b(0x0C, 0xAB, 0), BLEServieTool.hexStringToBytes("0cab00"));
        // Parsing accepts lower case and drops a trailing odd nibble, so "0CA" gives one byte; an
        // empty string gives null.
        assertArrayEquals(b(0x0C), BLEServieTool.hexStringToBytes("0CA"));
        assertNull(BLEServieTool.hexStringToBytes(""));
        // Both expected values equal the low 8 bits of the byte sum: 0x0C + 0x02 + 0x00 = 14, and
        // 0xFF + 0x02 = 0x101, which keeps 1.
        assertEquals(14, BLEServieTool.calcCrc8("0C0200"));
        assertEquals(1, BLEServieTool.calcCrc8("FF02"));
    }

    @Test
    public void storedModelsRoundTrip() {
        // Each model is serialised and read back; all five MQTT fields and the BLE name and MAC
        // must survive. An empty string deserialises to null.
        MQTTModel model = MQTTModel.deSerialization(
                MQTTModel.serialize(new MQTTModel("10.0.0.1", 8883, "acc", "pwd", "group_1")));
        assertEquals(Arrays.asList("10.0.0.1", 8883, "acc", "pwd", "group_1"), Arrays.asList(
                model.getIp(), model.getPort(), model.getAcc(), model.getPwd(), model.getGroupName()));

        BLEDevice device = new BLEDevice();
        device.setBleName("Intercom");
        device.setBleMacAddr("AA:BB:CC:DD:EE:FF");
        BLEDevice back = BLEDeviceHelper.deSerialization(BLEDeviceHelper.serialize(device));
        assertEquals("Intercom", back.getBleName());
        assertEquals("AA:BB:CC:DD:EE:FF", back.getBleMacAddr());
        assertNull(BLEDeviceHelper.deSerialization(""));
    }

    @Test
    public void devicesAreEqualByMac() {
        BLEDevice scanned = new BLEDevice();
        scanned.setBleMacAddr("AA:BB:CC:DD:EE:FF");
        scanned.setRssi(-40);
        BLEDevice again = new BLEDevice();
        again.setBleMacAddr("AA:BB:CC:DD:EE:FF");
        again.setRssi(-70);
        BLEDevice other = new BLEDevice();
        other.setBleMacAddr("11:22:33:44:55:66");
        List<BLEDevice> found = Arrays.asList(other, scanned);
        // The two records share a MAC but differ in RSSI. indexOf finding again at index 1 and
        // equal hash codes show that equality ignores RSSI and follows the MAC.
        assertEquals(1, found.indexOf(again));
        assertEquals(scanned.hashCode(), again.hashCode());
        assertNotEquals(scanned, other);
    }

    @Test
    public void audioOverOneSecondSplitsIntoPackagesOfSize() {
        // At 16 kHz and 2 bytes a sample, one second is 32000 bytes. Splitting 40000 bytes into
        // 16000-byte packages gives 16000, 16000 and 8000 real bytes, with the last package
        // zero-padded to full size. That is why index 7999 holds 7 and index 8000 holds 0.
        byte[] pcm = new byte[40000];                         // 1.25 s at 16 kHz, 16 bit
        Arrays.fill(pcm, (byte) 7);
        List<byte[]> packages = MQTTRecordManager.generateAudioPackage(pcm, 16000);
        assertEquals(3, packages.size());
        byte[] last = packages.get(2);
        assertEquals(16000, last.length);
        assertEquals(7, last[7999]);
        assertEquals(0, last[8000]);

        byte[] brief = new byte[20000];                      // 0.625 s
        // For under a second of audio, the test expects the input array itself back as the only
        // package, neither split nor copied.
        List<byte[]> single = MQTTRecordManager.generateAudioPackage(brief, 16000);
        assertEquals(1, single.size());
        assertSame(brief, single.get(0));
    }
}
