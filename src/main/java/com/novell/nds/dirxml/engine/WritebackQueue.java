package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.sun.java.util.collections.LinkedList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * A FIFO queue for events being sent to the subscriber. The queue is
 * backed by a LinkedList but will store a persistent image of the contents
 * on disk if a filname is provided in the constructor.
 */
class WritebackQueue {

    // class to hold queue entries
    static class QueueEntry {
        /**
         * File offset of the entry's length field, or -1 when the entry was never written to disk.
         */
        int pos;
        int length;
        int flags;
        Document doc;
    }

    private LinkedList list;
    private RandomAccessFile persistFile;
    private String filename;
    /** Set by cleanup, after which getWork no longer waits. */
    private boolean closed;
    /**
     * Offset where the next entry is appended. 0 means the file holds nothing, not even the 4-byte
     * header that points at the head entry.
     */
    int pos;

    private RandomAccessFile queueFile;

    // Flags on documents
    public static final int APPLY_COMMAND_TRANSFORMATION = 1;
    /**
     * Flag values are single bits so they can be combined.
     */
    public static final int RAW = 1 << 1;

    /** Ctor
     * @param filename The pathname to a file to store the persistent queue
     */
    WritebackQueue(String filename) {
        this.filename = filename;
        
        try {
            list = new LinkedList();
            
            // Mode "rw" creates the file if it is missing, and existing entries are loaded back
            // into the list. If opening fails, persistFile stays null and the queue is
            // memory-only.
            persistFile = new RandomAccessFile (filename, "rw");
            loadPersistentQueue();
        } catch (IOException e) {
            StatusLog.log("error", "Unable to open persistent writeback queue: " + e.toString());
        }
    }

    /* Add work item to the tail of the queue */
    synchronized void addWork(XmlDocument doc, int flags) {
        // Serialized once to UTF-8 for both the length and the disk image; a null or empty result
        // is dropped without queuing anything.
        byte[] data = doc.getDocumentBytes("UTF-8");
        if (data == null || data.length <= 0) {
            return;
        }
        // add to queue
        QueueEntry qe = new QueueEntry();
        qe.pos = -1;
        qe.length = data.length;
        qe.flags = flags;
        qe.doc = doc.getDocument();
        list.addLast(qe);
        // Only the change from empty wakes a waiter, because getWork waits only when the list is
        // empty.
        if (list.size() == 1) {
            notify();
        }

        // add to persistent store
        if (persistFile != null) {
            try {
                // First entry: a 4-byte header at 0 holds the head offset. A 10-byte document then
                // occupies 4..21 (length, flags, data), and pos becomes 22.
                if (pos == 0) {
                    pos = 4;
                    persistFile.seek(0);
                    // first item...write pos of first item
                    persistFile.writeInt(pos);
                } else {
                    persistFile.seek(pos);
                }

                // set pos of item for removal if necessary
                qe.pos = pos;

                // This field order must match what loadPersistentQueue reads back.
                persistFile.writeInt(qe.length);
                persistFile.writeInt(qe.flags);
                persistFile.write(data);
                
                pos = (int) persistFile.getFilePointer();

                flush();
            } catch (IOException e) {
                // fall back to non-persistent writebacks
                try {
                    // Persistence is switched off for the rest of this object's life. The entry is
                    // already in memory, so it is still delivered.
                    persistFile.close();
                    new File(filename).delete();
                } catch (IOException ex) {
                    // do nothing
                }
                StatusLog.log("error", "Unable to write persistent writeback queue: " + e.toString());
                persistFile = null;
            }
        }
    }

    /** same as addWork(XmlDocument, int) */
    void addWork(Document doc, int flags) {
        addWork(new XmlDocument(doc), flags);
    }

    /** Free resources associated with this object. */
    synchronized void cleanup() {
        // free resources for queue
        pos = 0;
        list.clear();
        
        // close out persistent store
        if (persistFile != null) {
            try {
                persistFile.close();
            } catch (IOException e) {
                StatusLog.log("error", "Unable to close persistent writeback queue: " + e.toString());
            }
            persistFile = null;
        }

        // notify getWork so that it terminates; one that enters later sees closed and returns
        closed = true;
        notify();
    }

    /**
     * Called after each persistent write; it does nothing in this class.
     */
    void flush() {
        // not used by the memory queue
    }

    /** get the next item in the queue. This method will block
        if the queue is empty. The item is NOT removed from the queue.
        The flags for the item are output in the flags[] parameter. 
    */
    synchronized Document getWork(int[] flags) {
        Document doc = null;
        if (list.size() != 0) {
            QueueEntry qe = (QueueEntry) list.getFirst();
            doc = qe.doc;
            flags[0] = qe.flags;
        } else {
            try {
                // Waits only once, and not after cleanup. If woken by cleanup or an interrupt while
                // the list is empty, this returns null, which ends the consumer loops in main.
                if (!closed) {
                    wait();
                }
            } catch (InterruptedException e) {
                // do nothing
            }   
            if (list.size() != 0) {
                QueueEntry qe = (QueueEntry) list.getFirst();
                doc = qe.doc;
                flags[0] = qe.flags;
            }
        }
        
        return doc;
    }

    private void loadPersistentQueue() {
        try {
            int fileSize = (int) persistFile.length();
            if (fileSize > 0) {
                // load queue
                persistFile.seek(0);
                // The header gives the head offset; bytes before it belong to entries already
                // removed.
                pos = persistFile.readInt();
                persistFile.seek(pos);
                while (pos < fileSize) {
                    QueueEntry qe = new QueueEntry();
                    qe.pos = pos;
                    qe.length = persistFile.readInt();
                    qe.flags = persistFile.readInt();
                    byte[] buf = new byte[qe.length];
                    persistFile.readFully(buf);
                    XmlDocument docWrap = new XmlDocument(buf);
                    qe.doc = docWrap.getDocument();
                    // An entry that fails to parse discards the whole persisted queue through the
                    // catch below.
                    if (qe.doc == null) {
                        Vector errorList = docWrap.getParserErrorMsgs();
                        StringBuffer sb = new StringBuffer();
                        for (int i=0; i<errorList.size(); i++) {
                            sb.append((String)errorList.elementAt(i));
                            sb.append('\n');
                        }
                        throw new VRDException(sb.toString());
                    }

                    list.addLast(qe);
                    
                    // Matches the addWork layout: an entry at 4 with length 10 puts the next entry
                    // at 4 + 10 + 8 = 22.
                    pos = pos + qe.length + (2*4); // leave room for length & flags
                }
            } 
        } catch (Throwable t) {
            // Any failure while loading empties the queue and recreates an empty file, so a
            // partial load is never kept.
            StatusLog.log("error", "Unable to read persistent writeback queue: " + t.toString());
            
            // clear queue
            list.clear();
            pos = 0;
            resetPersistFile();
        }
    }

    /**
     * Manual test harness using the file "testq". Argument "1" queues <a/> through <z/>, "2"
     * drains and prints them, and "3" produces and consumes on two threads.
     */
    public static void main(String[] args) {
        // pass in parameters to test persist queue
        WritebackQueue queue = new WritebackQueue("testq");
        
        if (args.length > 0) {
            if (args[0].equals("1")) {
                // queue alphabet
                for (char ch = 'a'; ch <= 'z'; ch++) {
                    XmlDocument doc = new XmlDocument(
                        "<"  + ch + "/>");
                    queue.addWork(doc.getDocument(), 0);
                }
            } else if (args[0].equals("2")) {
                int[] flags = new int[1];
                Document doc;
                while ((doc = queue.peekWork(flags)) != null) {
                    System.out.println(new XmlDocument(doc).getDocumentString());
                    queue.removeWork();
                }
            } else if (args[0].equals("3")) {
                new Thread() {
                    public void run() {
                        int[] flags = new int[1];
                        Document doc;
                        while ((doc = queue.getWork(flags)) != null) {
                            System.out.println(new XmlDocument(doc).getDocumentString());
                            queue.removeWork();
                        }
                    }
                }.start();

                // queue alphabet
                for (char ch = 'a'; ch <= 'z'; ch++) {
                    XmlDocument doc = new XmlDocument(
                        "<"  + ch + "/>");
                    queue.addWork(doc.getDocument(), 0);
                }
                int[] flags = new int[1];
                // Polls every 100 ms until the consumer has removed everything; cleanup then wakes
                // the consumer blocked in getWork.
                while (queue.peekWork(flags) != null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
        queue.cleanup();
    }

    /* Get the doc of the head of the queue. Null is returned when
    queue is empty. Flags are set in the flags[] parameter. The
    doc is NOT removed from the queue. */
    synchronized Document peekWork(int[] flags) {
        Document doc = null;
        if (list.size() != 0) {
            QueueEntry qe = (QueueEntry) list.getFirst();
            doc = qe.doc;
            flags[0] = qe.flags;
        }
        return doc;
    }

    /* Remove the head of the queue */
    synchronized void removeWork() {
        if (list.size() != 0) {
            list.removeFirst();
            if (persistFile != null) {
                try {
                    // When the last entry is removed, the file is deleted and recreated empty with
                    // pos 0, so the next add writes a fresh header.
                    if (list.size() == 0) {
                        pos = 0;
                        resetPersistFile();
                    } else {
                        // set first item
                        QueueEntry qe = (QueueEntry) list.getFirst();
                        persistFile.seek(0);
                        // Only the header moves to the new head. The removed entry's bytes stay in
                        // the file until the queue empties.
                        persistFile.writeInt (qe.pos);
                    }
                    
                    flush();
                } catch (IOException e) {
                    // fall back to non-persistent writebacks
                    try {
                        persistFile.close();
                        new File(filename).delete();
                    } catch (IOException ex) {
                        // do nothing
                    }
                    StatusLog.log("error", "Unable to write persistent writeback queue: " + e.toString());
                    persistFile = null;
                }
             }
        }
    }

    /**
     * Deletes and recreates the file empty. If recreating fails, persistence is switched off and
     * the queue continues in memory only.
     */
    void resetPersistFile () {
        if (persistFile != null) {
            try {
                persistFile.close();
                new File(filename).delete();
                
                persistFile = new RandomAccessFile (filename, "rw");
            } catch (IOException e) {
                persistFile = null;
                StatusLog.log("error", "Unable to reset persistent writeback queue: " + e.toString());
            }
        }
    }
}
