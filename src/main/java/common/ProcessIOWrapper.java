package common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

import tiny.Concurrent;
import tiny.Encoding;
import tiny.Pair;
import tiny.Strings;

/**
 * A wrapper class for process invocations to make it easier to consume stdout
 * and stderr of a System.Process into some kind of Java stream.
 */
public class ProcessIOWrapper {

    private final Process p;

    // destinations to spool subprocess's stdout and stderr too.
    private OutputStream stdout;
    private OutputStream stderr;

    // Indicates if a process is done and the task checking if its alive should
    // stop.
    private volatile boolean processDone;

    private Integer exitValue;

    private ProcessIOWrapper(Process p) {
        this.p = p;
    }

    /** Spools the subprocess's stdout AND stderr into buffers. */
    public static ProcessIOWrapper buffered(Process p) {
        return new ProcessIOWrapper(p).bufferStdout().bufferStderr();
    }

    /** Pass subprocess's stdout AND stderr into the void. */
    public static ProcessIOWrapper sink(Process p) {
        return new ProcessIOWrapper(p)
                .connectStdout(NULL_OUTPUT_STREAM)
                .connectStderr(NULL_OUTPUT_STREAM);
    }

    /** Spools the subprocess's stdout and stderr into the given files. */
    public static ProcessIOWrapper file(Process p, File stdoutFile,
            File stderrFile) throws FileNotFoundException {
        OutputStream fout = new FileOutputStream(stdoutFile);
        OutputStream ferr = new FileOutputStream(stderrFile);
        return new ProcessIOWrapper(p)
                .connectStdout(fout)
                .connectStderr(ferr);
    }

    /**
     * Discards everything. Close is a no-op, so one shared instance survives each copy thread's
     * close.
     */
    private static final OutputStream NULL_OUTPUT_STREAM = new OutputStream() {
        @Override public void close() throws IOException {
        }
        @Override public void flush() throws IOException {
        }
        @Override public void write(byte[] b, int off, int len) 
                throws IOException {
        }
        @Override public void write(byte[] b) throws IOException {
        }
        @Override public void write(int b) throws IOException {
        }
    };

    /**
     * Must be set before waitFor. A null destination makes the copy thread fail.
     */
    public ProcessIOWrapper connectStdout(OutputStream out) {
        this.stdout = out;
        return this;
    }

    public ProcessIOWrapper connectStderr(OutputStream err) {
        this.stderr = err;
        return this;
    }

    public ProcessIOWrapper bufferStdout() {
        return connectStdout(new ByteArrayOutputStream());
    }

    public ProcessIOWrapper bufferStderr() {
        return connectStderr(new ByteArrayOutputStream());
    }

    /**
     * Waits for the process to terminates and read its I/O as necessary.
     * 
     * <p>Cancellation and alive checking is not supported.
     */
    public ProcessIOWrapper waitFor() throws IOException, 
            ProcessDestroyedException {
        return waitFor(null, null);
    }

    /**
     * Waits for the process to terminates while feeding stdin, also reading 
     * stdout and stderr as necessary.
     * 
     * <p>Cancellation and alive checking is not supported.
     */
    public ProcessIOWrapper waitFor(InputStream stdin) throws IOException, 
            ProcessDestroyedException {
        return waitFor(stdin, null);
    }

    /**
     * Wrappers for {@link #waitFor(InputStream, ProcessAliveChecker)}.
     */
    public ProcessIOWrapper waitFor(ProcessAliveChecker aliveChecker) throws 
            IOException, ProcessDestroyedException {
        return waitFor(null, aliveChecker);
    }

    /** Method to wait for the process. See instances for details. */
    public ProcessIOWrapper waitFor(InputStream stdin, 
            ProcessAliveChecker aliveChecker) throws
            ProcessDestroyedException, IOException {

        // Both copy threads start before stdin is fed. Otherwise a process that fills its output
        // pipe while reading input would block forever.
        StreamCopyThread stdoutThread = new StreamCopyThread(p.getInputStream(), 
                stdout);
        StreamCopyThread stderrThread = new StreamCopyThread(p.getErrorStream(), 
                stderr);
        stdoutThread.start();
        stderrThread.start();
        
        Future<?> aliveCheckerTask = null;
        try {
            if (stdin != null) {
                IO.copyAndCloseBoth(stdin, p.getOutputStream());
            }
            if (aliveChecker != null) {
                aliveCheckerTask = 
                    startAliveCheckerTask(aliveChecker, Thread.currentThread());
            }
            try {
                // blocks until the process exits or the alive checker
                // interrupts this thread.
                this.exitValue = p.waitFor();
            } catch (InterruptedException ie) {
                // Marked before destroy so the IOExceptions from the broken pipes are not logged
                // as errors.
                stdoutThread.processDestroyed();
                stderrThread.processDestroyed();
                p.destroy();
                // Clear the interrupted flag.
                Thread.interrupted();
                throw new ProcessDestroyedException();
            }
        } finally {
            // Set before cancelling, so a check still running won't interrupt this thread after
            // the wait has ended.
            processDone = true;
            if (aliveCheckerTask != null) {
                aliveCheckerTask.cancel(true);
            }
            waitForThread(stdoutThread);
            waitForThread(stderrThread);
        }
        return this;
    }

    /**
     * An interrupt ends the wait early, so the copy may still be running when waitFor returns.
     */
    private void waitForThread(Thread t) {
        try {
            t.join();
        } catch (InterruptedException e) {
            // stop waiting for the copy thread.
        }
    }

    /**
     * Starts a background task that checks if our process is still alive.
     */
    private Future<?> startAliveCheckerTask(
            final ProcessAliveChecker aliveChecker, 
            final Thread processThread) {
        // Runs first after one minute, then every minute, on one thread shared by all wrappers. A
        // dead process is noticed up to a minute late.
        return executor.scheduleAtFixedRate(
                new Runnable() {
                    @Override public void run() {
                        if (!processDone && !aliveChecker.isProcessAlive()) {
                            // interrupt the waiting thread so that it
                            // destroys the process.
                            processThread.interrupt();
                        }
                    }
                },
                1, 1, TimeUnit.MINUTES);
    }

    public interface ProcessAliveChecker {
        boolean isProcessAlive();
    }

    /** The task was (correctly or incorrectly) killed while operating. */
    public static class ProcessDestroyedException extends Exception {
    }

    /** Runs the periodic alive checks. */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1,
                    Concurrent.daemonThreadFactory("ProcessAliveChecker"));

    public String getBufferedStdoutString() {
        return getBufferedString(stdout);
    }

    public String getBufferedStderrString() {
        return getBufferedString(stderr);
    }

    public Pair<String, String> getBufferedBoth() {
        return Pair.cons(getBufferedStdoutString(), getBufferedStderrString());
    }

    private String getBufferedString(OutputStream out) {
        return getBufferedString(out, Encoding.CHARSET_UTF8);
    }

    private String getBufferedString(OutputStream out, Charset cs) {
        return Strings.fromBytes(getBufferedBytes(out), cs);
    }

    /**
     * Works only for buffered destinations. A stream from sink, file or connectStdout throws
     * ClassCastException here.
     */
    private byte[] getBufferedBytes(OutputStream out) {
        return ((ByteArrayOutputStream) out).toByteArray();
    }

    /**
     * Valid only after waitFor returned normally. Before that exitValue is null and unboxing
     * throws NullPointerException.
     */
    public int exitValue() {
        return exitValue;
    }

    /**
     * Class to help wrap stdout and stderr of a stream.
     */
    public static class StreamCopyThread extends Thread {

        private final InputStream in;
        private final OutputStream out;

        private volatile boolean processDestroyed = false;
        
        public StreamCopyThread(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        public StreamCopyThread processDestroyed() {
            processDestroyed = true;
            return this;
        }
        
        @Override public void run() {
            try {
                try {
                    IOUtils.copy(in, out);
                } finally {
                    // Every other destination is closed here, so connected streams belong to the
                    // wrapper once waitFor runs. System.out and System.err are only flushed so
                    // they stay usable.
                    if (out == System.out || out == System.err) {
                        out.flush();
                    } else {
                        IOUtils.closeQuietly(out);
                    }
                }
            } catch (IOException t) {
                if (!processDestroyed) {
                    Common.getLog().error("Failed to copy stream", t);
                }
            }
        }
    }
}
