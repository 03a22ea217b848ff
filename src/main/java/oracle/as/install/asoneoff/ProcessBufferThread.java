package oracle.as.install.asoneoff;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads one output stream of a process to its end into a buffer. The reader that is given a
 * thread to interrupt interrupts it once the process has exited and every reader of that process
 * has reached the end of its stream, so the interrupted thread finds all output in the buffers.
 */
public class ProcessBufferThread extends Thread {

    /**
     * Number of readers of each process that have not yet reached the end of their stream. A
     * reader is counted from its construction, so one that has not started yet is not taken as
     * finished. Also guards the interrupt of the waiting thread.
     */
    private static final Map<Process, Integer> unfinished = new HashMap<Process, Integer>();

    private Process process;
    private int stream;
    private StringBuffer buffer;
    private Thread toInterrupt;

    /**
     * @param process process to read from
     * @param stream 1 for the process's stdout, 2 for its stderr
     * @param buffer receives what is read
     * @param toInterrupt thread to interrupt when the process is done, may be null
     */
    public ProcessBufferThread(Process process, int stream, StringBuffer buffer, Thread toInterrupt) {
        this.process = process;
        this.stream = stream;
        this.buffer = buffer;
        this.toInterrupt = toInterrupt;
        synchronized (unfinished) {
            Integer count = unfinished.get(process);
            unfinished.put(process, count == null ? 1 : count + 1);
        }
    }

    public void run() {
        InputStream in = (stream == 1) ? process.getInputStream() : process.getErrorStream();
        try (Reader reader = new InputStreamReader(in)) {
            char[] chars = new char[4096];
            int n;
            while ((n = reader.read(chars)) != -1) {
                buffer.append(chars, 0, n);
            }
        }
        catch (IOException ex) {
            // The stream was closed; what was read so far stays in the buffer.
        }
        try {
            synchronized (unfinished) {
                int count = unfinished.get(process) - 1;
                if (count == 0) {
                    unfinished.remove(process);
                } else {
                    unfinished.put(process, count);
                }
                unfinished.notifyAll();
                if (toInterrupt == null) {
                    return;
                }
                while (unfinished.containsKey(process)) {
                    unfinished.wait();
                }
            }
            process.waitFor();
            synchronized (unfinished) {
                // Once the waiting thread has interrupted this reader, it waits no more.
                if (!isInterrupted()) {
                    toInterrupt.interrupt();
                }
            }
        }
        catch (InterruptedException ex) {
            // The waiting thread gave up on the process.
        }
    }

    /**
     * Stops this reader from interrupting its waiting thread; after this returns, it never will.
     */
    public void interrupt() {
        synchronized (unfinished) {
            super.interrupt();
        }
    }
}
