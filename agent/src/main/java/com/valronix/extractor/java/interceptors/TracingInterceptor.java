/*
 * Logs one line for the entry of every method in every type, indented by each thread's current
 * call depth, to standard output or to a log file. intercept hooks each method twice. The before
 * hook gets the class, method name and descriptor, this and all arguments. The after hook only
 * lowers the depth. The output stream is static and shared by all instances and threads. The
 * per-thread looping flag makes a hook return at once when code it calls is itself traced.
 */
package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;
import com.valronix.extractor.java.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class TracingInterceptor extends Interceptor
{
    /**
     * Set while a hook runs; any traced method reached during that time sees true and returns at
     * once instead of recursing.
     */
    private static ThreadLocal<Boolean> looping = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };
    /**
     * Starts as an unbuffered stream on the process's standard output; the two-argument
     * constructor replaces it for every instance.
     */
    private static OutputStream out;
    static {
        out = new FileOutputStream(FileDescriptor.out);
    }

    public TracingInterceptor()
    {
    }

    /**
     * If logDir is not a directory or the file cannot be created, out keeps its previous stream.
     * The gzip stream is built with syncFlush true, so each flush writes out the compressed data
     * buffered so far.
     */
    public TracingInterceptor(File logDir, boolean compress)
    {
        if (logDir.isDirectory()) {
            try {
                File logFile = File.createTempFile("tracer.", compress ? ".txt.gz" : ".txt", logDir);
                FileOutputStream fos = new FileOutputStream(logFile);
                out = compress ? new FlushingGZIPOutputStream(new GZIPOutputStream(fos, true)) : fos;
            } catch(IOException e) {
                Utils.Exceptions.ignore(e, "Trace to stdout instead.");
            }
        }
    }

    /**
     * Per-thread nesting level, raised on entry and lowered on exit.
     */
    private static ThreadLocal<Integer> depth = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    @InterceptionMethod
    public static void interceptBefore(String binaryTypeName, String methodName, String methodDesc, Object thisPointer, Object[] args)
    {
        if (!looping.get()) {
            looping.set(true);
            try {
                long threadId = Thread.currentThread().getId();
                String tid = "[" + Long.toString(threadId) + "]";
                int currentDepth = depth.get();
                depth.set(currentDepth + 1);
                // Depth 3 gives "---", built by replacing the NUL characters of a new char array;
                // a negative depth, from more exits than entries, prints "?".
                String prefix = (currentDepth >= 0) ? (new String(new char[currentDepth])).replace("\0", "-") : "?";
                // Only identity hash codes are logged, so no toString of traced objects runs;
                // getBytes uses the platform default charset.
                out.write((tid + prefix + "Intercepted " + binaryTypeName + " " + methodName + " (" + methodDesc + ") with thisPointer = " + System.identityHashCode(thisPointer) + " and args " + System.identityHashCode(args) + "\n").getBytes());
            } catch(IOException e) {
                // Pretend nothing happened.
            }
            looping.set(false);
        }
    }

    @InterceptionMethod
    public static void interceptAfter()
    {
        // Skipped under the same looping check as interceptBefore, so a nested call skipped on
        // entry is also skipped on exit and depth stays balanced.
        if (!looping.get()) {
            looping.set(true);
            depth.set(depth.get() - 1);
            looping.set(false);
        }
    }

    @Override
    public boolean interceptType(String binaryTypeName)
    {
        return true;
    }

    @Override
    public Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName, String methodDescriptor, boolean before)
    {
        if (before) {
            return new Interception("com/valronix/extractor/java/interceptors/TracingInterceptor",
                                    "void interceptBefore(String, String, String, Object, Object[])",
                                    CallWith.CLASS,
                                    CallWith.METHOD_NAME_AND_DESC,
                                    CallWith.THIS,
                                    CallWith.ALL_ARGS_AS_ARRAY);
        }
        // The after hook takes no arguments, so exits are not logged and only the depth changes.
        return new Interception("com/valronix/extractor/java/interceptors/TracingInterceptor", "void interceptAfter()");
    }

    /**
     * Flushes after every write, so each trace line reaches the file at once. Its methods are
     * synchronized, since traced threads share the one stream and its compressor.
     */
    private static class FlushingGZIPOutputStream extends OutputStream {

        /**
         * close finishes the gzip stream, which also closes the file stream under it.
         */
        private GZIPOutputStream gzip;

        public FlushingGZIPOutputStream(GZIPOutputStream gzip) throws IOException {
            this.gzip = gzip;
        }

        @Override
        public synchronized void close() throws IOException {
            gzip.close();
        }

        @Override
        public synchronized void flush() throws IOException {
            gzip.flush();
        }

        @Override
        public synchronized void write(byte[] b) throws IOException {
            gzip.write(b);
            gzip.flush();
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            gzip.write(b, off, len);
            gzip.flush();
        }

        @Override
        public synchronized void write(int b) throws IOException {
            gzip.write(b);
            gzip.flush();
        }

    }
}
