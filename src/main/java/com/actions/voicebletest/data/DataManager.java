/*
 * Merges byte chunks into list entries chosen by index / 100000 and flattens the list back into
 * one array.
 */
package com.actions.voicebletest.data;

import java.util.ArrayList;

public class DataManager {

    private static int mqttPackageSize = 100 * 1000;

    public static ArrayList<byte[]> addDataToArray(int index, byte[] object, ArrayList<byte[]> data) {
        if (data == null) {
            return null;
        }
        // e.g. index 250000 gives offset 2; if the list already has three entries the chunk is
        // appended to entry 2, otherwise it becomes a new entry at the end rather than at offset.
        int offset = index / mqttPackageSize;
        if (offset >= data.size()) {
            data.add(object);

        } else {
            byte[] oldData = data.get(offset);
            byte[] newData = new byte[object.length + oldData.length];
            System.arraycopy(oldData, 0, newData, 0, oldData.length);
            System.arraycopy(object, 0, newData, oldData.length, object.length);
            data.set(offset, newData);
        }
        return data;
    }

    public static byte[] getDataFromArray(ArrayList<byte[]> data) {
        // A scratch buffer of 2,000,000 bytes per entry is filled in list order and then trimmed
        // to the bytes actually copied.
        int size = mqttPackageSize * 20 * data.size();
        byte[] datas = new byte[size];
        int length = 0;
        for (int i = 0; i < data.size(); i++) {
            byte[] oldData = data.get(i);
            System.arraycopy(oldData, 0, datas, length, oldData.length);
            length += oldData.length;
        }
        if (size > length) {
            byte[] newDatas = new byte[length];
            System.arraycopy(datas, 0, newDatas, 0, length);
            return newDatas;
        }
        return datas;
    }
}
