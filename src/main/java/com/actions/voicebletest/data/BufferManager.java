/*
 * Process-wide registry of named queues held in one static map, shared by InputBufferManager and
 * OutputBufferManager. Two shapes live in the map: plain lists of byte[] (the name-only push, pop,
 * get and replace methods) and lists of Object (the Ref methods), while the indexed push and pop
 * treat a queue as a list of slots, each a list of byte[]. init must run first because it creates
 * the map; every method except the two create methods throws IllegalArgumentException for a name
 * never created or already destroyed. No method locks the map or the lists.
 */
package com.actions.voicebletest.data;

import java.util.ArrayList;
import java.util.HashMap;

public class BufferManager {

    private static String TAG = "BufferManager";

    /**
     * Static and created only inside init, so every BufferManager instance reads the same map.
     */
    private static HashMap<String, Object> mapData;

    public class BufferPool {

        BufferPool() {
        }
    }

    private static BufferManager mInstance;


    /**
     * The map is created together with the single instance, so calling any method before init
     * fails on a null map.
     */
    public static BufferManager init() {
        if (mInstance == null) {
            synchronized (BufferManager.class) {
                if (mInstance == null) {
                    mInstance = new BufferManager();
                    mapData = new HashMap<>();
                }
            }
        }
        return mInstance;
    }

    /**
     * Caps both the slot count of indexed queues and the length of Ref queues.
     */
    private static int MAX_BUFFER_SIZE = 10;

    /**
     * push one Object to appointed Array Buffer
     *
     * @param queueName appointed Array Buffer name
     * @param bindex    index of package which push to
     * @param object    package data
     */
    public void pushToQueue(String queueName, int bindex, byte[] object) {
        // Four cases by bindex: an empty store starts slot 0, an existing slot gets the package
        // appended, bindex equal to the slot count opens a new slot, and a larger bindex throws.
        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }
        ArrayList<ArrayList<byte[]>> queue = (ArrayList<ArrayList<byte[]>>) mapData.get(queueName);

        // On an empty store the package always lands in slot 0, whatever bindex is, e.g. bindex 4
        // still creates slot 0.
        if (queue == null || queue.size() <= 0) {
            /**create new queue*/
            ArrayList<ArrayList<byte[]>> bufferData = new ArrayList<>();
            ArrayList<byte[]> packages = new ArrayList<>();
            packages.add(object);
            bufferData.add(packages);
            mapData.put(queueName, bufferData);
            log("pushToQueue new store --" + bufferData.size());

        } else if (queue.size() > bindex) {
            /**seria number less than store size, exchange */
            ArrayList<byte[]> packages = queue.get(bindex);
            packages.add(object);
            // Inserting the same list at bindex and then removing bindex + 1 leaves the slot order
            // unchanged.
            queue.add(bindex, packages);
            /* remove the old entry, now at bindex + 1 */
            queue.remove(bindex + 1);
            // Once bindex reaches 10 the oldest slot is dropped and every later slot's index
            // shifts down by one, e.g. 11 slots after a push to slot 10 become 10.
            if (bindex > MAX_BUFFER_SIZE - 1) {
                /**remove first stored package's queue when exceed buffer size*/
                queue.remove(0);
            }
            mapData.put(queueName, queue);
            log("pushToQueue success -- store size:" + queue.size());

        } else if (queue.size() == bindex) {
            /**seria number equals store size, push one package directly */
            ArrayList<byte[]> packages = new ArrayList<>();
            packages.add(object);
            queue.add(packages);
            /* remove when overflow */
            if (bindex > MAX_BUFFER_SIZE - 1) {
                queue.remove(0);
            }
            mapData.put(queueName, queue);
            log("pushToQueue add success -- store size:" + queue.size());

        } else {
            /* error illegal index */
            log("pushToQueue illegal index -- store size:" + queue.size());
            // An index past the slot count would leave a gap, so it is rejected.
            throw new IllegalArgumentException("BufferManager Illegal store index: " + bindex);
        }
    }

    /**
     * pop the first object at appointed Array Buffer front
     *
     * @param queueName appointed Array Buffer name
     * @param index     index of package which pop from
     */
    public byte[] popFromQueue(String queueName, int index) {

        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }
        // Takes the oldest package from slot index; the slot stays in place even when it becomes
        // empty, so slot indices do not shift.
        ArrayList<ArrayList<byte[]>> queue = (ArrayList<ArrayList<byte[]>>) mapData.get(queueName);
        if (queue != null && queue.size() > 0) {

            // An index at or beyond the slot count, or an emptied slot, returns null instead of
            // throwing.
            if (queue.size() <= index || queue.get(index).size() <= 0) {
                /* notice index overflow*/
                log("popFromQueue -- index overflow");
                return null;
            }
            ArrayList<byte[]> packages = queue.get(index);
            /* get & remove first*/
            byte[] object = packages.get(0);
            packages.remove(0);
            queue.add(index, packages);
            queue.remove(index + 1);

            mapData.put(queueName, queue);
            log("popFromQueue --" + object.length);
            return object;

        } else {
            log("popFromQueue -- empty store");
            return null;
        }
    }

    /**
     * Unlike pushToQueueRef, this append has no size cap.
     */
    public void pushToQueue(String queueName, byte[] object) {
        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }
        ArrayList<byte[]> queue = (ArrayList<byte[]>) mapData.get(queueName);
        queue.add(object);
        mapData.put(queueName, queue);
    }

    /**
     * First-in, first-out; returns null on an empty queue rather than throwing.
     */
    public byte[] popFromQueue(String queueName) {
        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }
        ArrayList<byte[]> queue = (ArrayList<byte[]>) mapData.get(queueName);
        if (queue.size() > 0) {
            byte[] object = queue.get(0);
            queue.remove(0);
            mapData.put(queueName, queue);
            return object;
        }
        return null;
    }

    /**
     * Returns the stored list itself, so callers that change it change the queue.
     */
    public ArrayList<byte[]> getQueue(String queueName) {
        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }
        return (ArrayList<byte[]>) mapData.get(queueName);
    }

    /**
     * The name must already exist; the given list becomes the queue without being copied here.
     */
    public void replaceQueue(String queueName, ArrayList<byte[]> queue) {
        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }
        mapData.put(queueName, queue);
    }

    /**
     * Replaces any queue already stored under the name, discarding its contents, and performs no
     * key check.
     */
    public void createQueue(String queueName) {
        ArrayList<byte[]> queue = new ArrayList<>();
        mapData.put(queueName, queue);
    }

    public void createQueueRef(String queueName) {
        ArrayList<Object> queue = new ArrayList<>();
        mapData.put(queueName, queue);
    }

    public void destroyQueue(String queueName) {
        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }
        // After removal every other method throws for this name until it is created again.
        mapData.remove(queueName);
    }

    public void resetQueue(String queueName) {
        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }

        // Installs a new empty byte[] list even when the name was created as a Ref queue.
        ArrayList<byte[]> queue = new ArrayList<>();
        mapData.put(queueName, queue);
    }

    public void pushToQueueRef(String queueName, Object object) {
        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }
        ArrayList<Object> queue = (ArrayList<Object>) mapData.get(queueName);
        queue.add(object);
        // Keeps at most 10 entries by dropping the oldest, e.g. the 11th push removes the first.
        if (queue.size() > MAX_BUFFER_SIZE) {
            queue.remove(0);
        }
        mapData.put(queueName, queue);
        log("pushToQueueRef -- store size:" + queue.size());

    }

    public Object popFromQueueRef(String queueName) {
        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }
        ArrayList<Object> queue = (ArrayList<Object>) mapData.get(queueName);
        if (queue.size() > 0) {
            Object object = queue.get(0);
            queue.remove(0);
            mapData.put(queueName, queue);
            log("popFromQueueRef success -- store size:" + queue.size());

            return object;
        }
        log("popFromQueueRef failure -- store size:" + queue.size());
        return null;
    }

    /**
     * replace the object at index, or append it when index equals the store size
     *
     * @param queueName appointed Array Buffer name
     * @param index     index of object to replace
     * @param object    new object
     */
    public void replaceObjectAtoQueueRef(String queueName, int index, Object object) {
        if (!mapData.containsKey(queueName)) {
            throw new IllegalArgumentException("BufferManager Illegal queue key: " + queueName);
        }
        ArrayList<Object> queue = (ArrayList<Object>) mapData.get(queueName);


        // Add at index then remove index + 1 acts as a replace; index equal to size appends, and
        // anything larger throws.
        if (index < queue.size()) {
            /* replace */
            queue.add(index, object);
            queue.remove(index + 1);
            mapData.put(queueName, queue);
            log("replaceObjectAtoQueueRef success -- store size:" + queue.size());

        } else if (index == queue.size()) {
            /* add */
            queue.add(object);
            mapData.put(queueName, queue);
            log("replaceObjectAtoQueueRef add success -- store size:" + queue.size());

        } else {
            /* error illegal index */
            log("replaceObjectAtoQueueRef illegal index -- store size:" + queue.size());
            throw new IllegalArgumentException("BufferManager Illegal store index: " + index);
        }
    }


    private void log(String message) {
    }
}
