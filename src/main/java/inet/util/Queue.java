/*
 * A blocking first-in, first-out queue that hands items between threads and keeps them across
 * runs. The constructor loads any stored items for its name, then adds the queue to a registry.
 * storeAll later drains every registered queue and writes one file for each name. enqueue,
 * dequeue, size and drainTo all lock on the queue itself. After a store the queues it wrote are
 * left empty.
 */
package inet.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named FIFO queue. dequeue() blocks until an item is there. Every queue is registered so that the
 * contents of all queues can be stored on quit, one file a name, and loaded back when a queue of
 * that name is created again (./queue/NAME.dat).
 */
public class Queue {
    /**
     * This is a relative path, so it is resolved against the working directory of the process.
     */
    private static final String STORE_DIR = "./queue";
    /**
     * A copy-on-write list lets store and show iterate while other threads create queues. No
     * method here removes a queue from it.
     */
    private static final List<Queue> queues = new CopyOnWriteArrayList<Queue>();

    private final String name;
    /**
     * This field is protected so that a subclass can take items without blocking. Any access must
     * hold this queue's monitor.
     */
    protected final LinkedList<Object> items = new LinkedList<Object>();

    public Queue(String name) {
        this(name, queues);
    }

    /** A queue kept in the given registry, for a family of queues stored and shown apart. */
    protected Queue(String name, List<Queue> registry) {
        this.name = name;
        // The items are loaded before the queue is registered, so storeAll cannot drain a queue
        // that is still filling.
        load();
        registry.add(this);
    }

    public String getName() {
        return name;
    }

    public synchronized void enqueue(Object item) {
        items.addLast(item);
        // notifyAll wakes every waiting consumer. Each one rechecks in the loop of dequeue, so
        // only one of them takes the item.
        notifyAll();
    }

    public synchronized Object dequeue() {
        // This is a loop rather than an if, because another consumer may take the item first and
        // wait may return spuriously.
        while (items.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupted consumer gets null instead of an exception, and the thread's
                // interrupt flag is left cleared.
                return null;
            }
        }
        return items.removeFirst();
    }

    public synchronized int size() {
        return items.size();
    }

    private void load() {
        File file = new File(STORE_DIR, name + ".dat");
        if (!file.exists()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The file holds a single serialised Vector, written by storeAll. Its items are
            // appended in order after the current contents.
            Vector stored = (Vector) in.readObject();
            items.addAll(stored);
            System.out.println("   Loaded " + stored.size() + " item(s) into " + name);
        } catch (Exception e) {
            System.out.println("   Could not load " + file + ": " + e.getMessage());
        }
        // The file is deleted after a failed read too, so a file that cannot be read is dropped
        // rather than tried again next time. After a good read, deleting it stops the items from
        // being loaded twice.
        file.delete();
    }

    /**
     * The items are copied and cleared under one lock, so an item enqueued meanwhile is neither
     * lost nor stored twice.
     */
    private synchronized void drainTo(List<Object> stored) {
        stored.addAll(items);
        items.clear();
    }

    public static void storeAllQueueData() {
        storeAll(queues);
    }

    public static String showQueueNotEmpty() {
        return showNotEmpty(queues);
    }

    protected static void storeAll(List<Queue> queues) {
        Map<String, Vector<Object>> byName = new LinkedHashMap<String, Vector<Object>>();
        for (Queue q : queues) {
            // Queues that share a name are merged into one list, in registration order. Otherwise
            // the second write would overwrite the first file.
            if (!byName.containsKey(q.name)) byName.put(q.name, new Vector<Object>());
            q.drainTo(byName.get(q.name));
        }
        for (Map.Entry<String, Vector<Object>> e : byName.entrySet()) {
            // A name with no items writes no file, so its next load finds nothing.
            if (e.getValue().isEmpty()) continue;
            new File(STORE_DIR).mkdirs();
            File file = new File(STORE_DIR, e.getKey() + ".dat");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(e.getValue());
                System.out.println("   Stored " + e.getValue().size() + " item(s) of " + e.getKey());
            } catch (Exception ex) {
                System.out.println("   Could not store " + e.getKey() + ": " + ex.getMessage());
            }
        }
    }

    protected static String showNotEmpty(List<Queue> queues) {
        StringBuffer text = new StringBuffer();
        for (Queue q : queues) {
            // Each line has the form "name: count", for example "XS: 3".
            if (q.size() > 0) text.append(q.getName()).append(": ").append(q.size()).append("\n");
        }
        return text.length() == 0 ? "All queues are empty" : text.toString();
    }
}
