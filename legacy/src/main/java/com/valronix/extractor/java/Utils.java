/*
 * Wraps a javac invocation so that the same arguments are replayed to a Java extractor, either in
 * a child JVM or by reflection in this JVM. invokeOdasaJavac is the entry point: it finds the
 * extractor tools and log directory from environment variables, then builds an adjusted argument
 * list from the original javac arguments and the running JVM's properties. It writes that list and
 * snapshots of the environment and system properties into the log directory, then launches the
 * extractor with a pointer to the argument file. Static state read once at class load (verbosity,
 * the in-process switch and extra JVM arguments) decides how much is logged and how the launch
 * happens.
 */
package com.valronix.extractor.java;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class Utils {
  /**
   * Threshold compared by info(); set once in the static block below and read again when deciding
   * whether env and property values are logged in full and whether stack traces are printed.
   */
  public static int verbosity;
  /** Whether to run the extractor in-process. */
  private static final boolean inProcess =
      Boolean.valueOf(System.getenv("ODASA_JAVAC_IN_PROCESS"));

  /**
   * Extra arguments inserted into the child JVM command line after the fixed memory and add-opens
   * options and before -classpath; never null after class initialisation.
   */
  private static String[] extractorJvmArgs;

  static {
    // Possible outcomes: unset gives 0; "true" in any case gives 1; a plain integer such as "3"
    // gives 3; any other text, for example "false" or "yes", gives 0.
    String verbose = System.getenv("ODASA_JAVAC_VERBOSE");
    if (verbose == null) {
      verbosity = 0;
    } else if (Boolean.valueOf(verbose)) {
      verbosity = 1;
    } else {
      int tmp = 0;
      try {
        // A NumberFormatException leaves tmp at 0, so unparseable text silently disables logging.
        tmp = Integer.valueOf(verbose);
      } catch (NumberFormatException e) {
        // Ignore
      }
      verbosity = tmp;
    }
    // Splitting the trimmed value on "\\s+" means "a  b" yields "a", "b". A variable that is empty
    // or blank yields no arguments.
    String jvmArgs = System.getenv("VALRONIX_JAVA_EXTRACTOR_JVM_ARGS");
    if(jvmArgs != null && !jvmArgs.trim().isEmpty()) {
        extractorJvmArgs = jvmArgs.trim().split("\\s+");
    }
    else {
        extractorJvmArgs = new String[0];
    }
  }

  /**
   * The system property Scala uses to communicate that it is running inside an extractor process.
   */
  public static final String IN_SCALA_EXTRACTOR_PROPERTY = "valronix.extractor.scala.inextractor";

  /** Accepts file names ending in ".jar", ignoring case. */
  public static final FilenameFilter jarFilter =
      new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          // Lower-casing first makes "LIB.JAR" and "lib.Jar" both match.
          return name.toLowerCase().endsWith(".jar");
        }
      };

  /** Highest Java version accepted at all; anything above makes extraction fail. */
  private static final int MAX_TOLERATED_VERSION = 17;

  /** Highest Java version passed on to the extractor; higher versions are capped to this. */
  private static final int MAX_VERSION = 16;

  /** Version that older -source and -target values are raised to. */
  private static final String MIN_VERSION = "7";

  private Utils() {}

  /**
   * Tries the current class loader first, then falls back to valronix-extractor-java.jar in the
   * extractor tools directory. A new URLClassLoader is created on every fallback, and it is never
   * closed.
   */
  private static Class<?> loadClass(String name) {
    // Both branches below either assign result or throw, so it is always set on return.
    Class<?> result;

    try {
      // Class.forName uses the loader of Utils, so this succeeds when the extractor jar is already
      // on the caller's classpath.
      result = Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Try loading the class from the extractor jars
      String extractorTools = getExtractorTools();
      // getExtractorTools returns null only when none of the four environment variables it checks
      // is set.
      if (extractorTools == null)
        throw new RuntimeException("Failed to determine VALRONIX_DIST", e);
      File extractorJar = new File(extractorTools, "valronix-extractor-java.jar");
      if (!extractorJar.exists() || !extractorJar.canRead())
        throw new RuntimeException(
            "Cannot read valronix-extractor-java jar from " + extractorJar + " -- check VALRONIX_DIST",
            e);

      URL url;
      try {
        url = extractorJar.getAbsoluteFile().toURI().toURL();
      } catch (MalformedURLException me) {
        throw new RuntimeException("Failed to convert " + extractorJar + " to URL", me);
      }

      // The parent loader is the system class loader, so the extractor classes can still see
      // classes visible to the application.
      ClassLoader loader = new URLClassLoader(new URL[] {url});

      try {
        result = loader.loadClass(name);
      } catch (ClassNotFoundException cnfe) {
        throw new RuntimeException(
            "Failed to load " + name + " from " + extractorJar + " -- check VALRONIX_DIST", cnfe);
      }
    }
    return result;
  }

  // CHECKSTYLE:OFF
  public static Object runMethod(
          Class<?> declaringClass,
          String methodName,
          Class<?>[] argTypes,
          Object... args) {
    // A null receiver makes invoke call a static method, which is how JavaExtractor.main is run in
    // process.
    return runMethod(null, declaringClass, methodName, argTypes, args);
  }

  public static Object runMethod(
          Object receiver,
          Class<?> declaringClass,
          String methodName,
          Class<?>[] argTypes,
          Object... args) {
    try {
      // getMethod finds public methods only, including inherited ones, and argTypes must match the
      // declared parameter types exactly.
      return declaringClass.getMethod(methodName, argTypes).invoke(receiver, args);
    } catch (SecurityException e) {
      throw new RuntimeException(
          "Security exception while accessing method" + declaringClass + "." + methodName, e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(
          "Failed to find method "
              + declaringClass
              + "."
              + methodName
              + " with argument types "
              + Arrays.toString(argTypes),
          e);
    } catch (IllegalArgumentException e) {
      throw new RuntimeException(
          "Error while calling method " + declaringClass + "." + methodName, e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(
          "Illegal access while calling method " + declaringClass + "." + methodName, e);
    } catch (InvocationTargetException e) {
      // The cause of this exception holds the exception thrown inside the invoked method itself,
      // so callers must unwrap getCause to see it.
      throw new RuntimeException(
          "Invalid invocation target while calling method " + declaringClass + "." + methodName, e);
    }
  }
  // CHECKSTYLE:ON

  /** Convenience for constructing method-argument type arrays. */
  public static Class<?>[] allOf(Class<?>... objects) {
    // Relies on varargs: allOf(String[].class) returns a one-element array holding String[].class.
    return objects;
  }

  /**
   * Runs one external command, feeding its stdout and stderr line by line into the given streams
   * on background threads while the calling thread waits for the exit code.
   */
  private static class Builder {
    public Builder(List<String> args, OutputStream out, OutputStream err) {
      // The list is copied before ProcessBuilder receives it, so later changes to the caller's
      // list do not alter the command that runs.
      this.args = new ArrayList<>(args);
      this.builder = new ProcessBuilder(this.args);
      this.out = out;
      this.err = err;
      this.timeout = 0;
    }

    public void putEnvVar(String key, String value) {
      // Changes apply only to the child environment; this JVM's environment is untouched.
      builder.environment().put(key, value);
    }

    public void removeEnvVar(String name) {
      builder.environment().remove(name);
    }

    public int execute() {
      InputStream errorStream = null;
      InputStream inputStream = null;
      Process process = null;
      StreamMuncher errMuncher = null, inMuncher = null;
      Timer timer = null;
      try {
        synchronized (this) {
          // Checked under the lock before start so a request to stop that is already recorded
          // prevents the process from being spawned at all.
          if (interrupted) throw new InterruptedException();
        }
        process = builder.start();
        errorStream = process.getErrorStream();
        // Both streams are drained on their own threads because a child that fills an undrained
        // pipe buffer blocks, and waitFor would then never return.
        errMuncher = new StreamMuncher(errorStream, err);
        errMuncher.start();
        inputStream = process.getInputStream();
        inMuncher = new StreamMuncher(inputStream, out);
        inMuncher.start();
        // The timer is always created so that the cancel calls below need no null check on the
        // normal path.
        timer = new Timer();
        if (timeout != 0) {
          final Thread current = Thread.currentThread();
          timer.schedule(
              new TimerTask() {
                @Override
                public void run() {
                  current.interrupt();
                }
              },
              timeout);
        }
        int result = process.waitFor();
        synchronized (this) {
          // Thread.interrupted clears the flag while testing it, so an interrupt raised by the
          // timer after the child has exited still turns into an InterruptedException here.
          if (Thread.interrupted()) throw new InterruptedException();
        }
        timer.cancel();
        if (result != 0)
          Logger.error(
              "Process Builder",
              "Spawned process exited abnormally (code " + result + "; tried to run: " + args);
        return result;
      } catch (IOException e) {
        throw new RuntimeException("IOException while executing process with args: " + args, e);
      } catch (InterruptedException e) {
        if (process != null) {
          // Kills the child so that an interrupted wait does not leave the extractor running in
          // the background.
          process.destroy();
          process = null;
        }
        if (timer != null) {
          timer.cancel();
          timer = null;
        }
        throw new RuntimeException(
            "InterruptedException while executing process with args: " + args, e);
      } finally {
        // Gives the drain threads one 100 ms grace period to copy remaining output before the
        // streams are closed under them; there is no join, so output written after that may be
        // lost.
        if ((errMuncher != null && errMuncher.isAlive())
            || (inMuncher != null && inMuncher.isAlive())) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            // Nothing to do
          }
        }
        if (inputStream != null) {
          FileUtil.close(inputStream);
          inputStream = null;
        }
        if (errorStream != null) {
          FileUtil.close(errorStream);
          errorStream = null;
        }
      }
    }

    private final ProcessBuilder builder;
    private final List<String> args;
    private final OutputStream err;
    private final OutputStream out;
    private final long timeout;

    private volatile boolean interrupted = false;

    /**
     * A thread that copies an input stream to an output line by line; with a null output the
     * stream is still read to the end and the lines are dropped.
     */
    public static class StreamMuncher extends Thread {
      private final InputStream is;
      private PrintStream output;

      public StreamMuncher(InputStream is, OutputStream output) {
        this.is = is;
        // The PrintStream wrapper is never closed here, so the wrapped stream, such as System.out,
        // stays open.
        if (output != null) this.output = new PrintStream(output);
      }

      @Override
      public void run() {
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
          // Decodes with the platform default charset; each line is re-emitted with the platform
          // line separator rather than the original one.
          isr = new InputStreamReader(is);
          br = new BufferedReader(isr);

          String line = null;
          while ((line = br.readLine()) != null) {
            if (output != null) {
              output.println(line);
              // Flushing after each line keeps child output interleaved promptly with this JVM's
              // own messages.
              output.flush();
            }
          }
        } catch (IOException e) {
          // Closing the stream from execute while this thread is still reading surfaces as an
          // IOException, which ends the loop.
          Exceptions.ignore(e, "When the process exits, a harmless IOException will occur here");
        } finally {
          FileUtil.close(br);
          FileUtil.close(isr);
        }
      }
    }

    @Override
    public String toString() {
      return commandLineToString(args);
    }

    /**
     * Convert commandLine to a single string. Arguments that contain a space or are empty are
     * wrapped in double quotes, and double quotes inside arguments are escaped with a backslash.
     */
    public static String commandLineToString(List<String> commandLine) {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      for (String s : commandLine) {
        // Example: ["javac", "My File.java", ""] becomes javac "My File.java" "". Only a plain
        // space triggers quoting; tabs and other whitespace do not.
        boolean tricky = s.contains(" ") || s.length() == 0;
        if (!first) sb.append(" ");
        first = false;
        if (tricky) sb.append("\"");
        // Quotes are escaped whether or not the argument is wrapped, so say"hi" becomes say\"hi\".
        sb.append(s.replace("\"", "\\\""));
        if (tricky) sb.append("\"");
      }
      return sb.toString();
    }
  }

  public static class FileUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Creates the file if it is absent, otherwise appends; content is encoded as UTF-8.
     */
    public static void append(File file, String content) {
      Writer writer = null;
      try {
        writer = openWriterUTF8(file, false, true);
        writer.write(content);
      } catch (IOException e) {
        throw new ResourceError("Failed to append to file " + file, e);
      } finally {
        // Closing the writer flushes its buffer; without it the appended text could stay
        // unwritten.
        close(writer);
      }
    }

    /**
     * Accepts null so callers can close in finally blocks without checking whether opening got
     * that far.
     */
    public static void close(Closeable c) {
      if (c != null) {
        try {
          c.close();
        } catch (IOException e) {
          Exceptions.ignore(e, "Exception during close.");
        }
      }
    }

    public static final File createUniqueFile(File baseDirectory, String fileName) {
      return createUniqueFileImpl(baseDirectory, fileName);
    }

    /**
     * Creates a new empty file whose name does not clash with an existing one and returns it; the
     * directory must already exist.
     */
    private static final File createUniqueFileImpl(File baseDirectory, String fileName) {
      if (!baseDirectory.exists()) {
        throw new IllegalArgumentException(
            "FileUtil.makeUniqueName("
                + baseDirectory
                + ",\""
                + fileName
                + "\"):  directory "
                + baseDirectory
                + " does not exist.");
      }
      if (!baseDirectory.isDirectory()) {
        throw new IllegalArgumentException(
            "FileUtil.makeUniqueName("
                + baseDirectory
                + ",\""
                + fileName
                + "\"):  file "
                + baseDirectory
                + " is not a directory.");
      }
      // Only forward slashes are rejected, so the name is otherwise placed directly under
      // baseDirectory.
      if (fileName.contains("/")) {
        throw new IllegalArgumentException(
            "FileUtil.makeUniqueName("
                + baseDirectory
                + ",\""
                + fileName
                + "\"):  file name \""
                + fileName
                + "\" is not a simple file name.");
      }
      String baseName = fileName;
      String name = baseName;
      File candidateFile = new File(baseDirectory, name);
      // Computed once from the original name, so each retry inserts the counter before the same
      // extension.
      String extension = extension(new File(baseName));
      int i = 1;

      try {
        // createNewFile is atomic and returns false when the name is taken, so concurrent writers
        // cannot both receive the same file. Example: with javac.args and javac-1.args present,
        // the loop tries javac-1.args, then returns javac-2.args.
        while (!candidateFile.createNewFile()) {
          if (extension.length() > 0) {
            // Example: for "log.tar.gz" the extension is ".tar.gz", so retries produce
            // log-1.tar.gz, log-2.tar.gz and so on.
            name = baseName.substring(0, baseName.length() - extension.length()) + "-" + i + extension;
          } else {
            name = baseName + "-" + i;
          }
          candidateFile = new File(baseDirectory, name);
          i++;
        }
        return candidateFile;
      } catch (IOException e) {
        throw new RuntimeException("Failed to create a unique file in " + baseDirectory, e);
      }
    }

    /**
     * Returns the suffix from the last dot, including the dot, or "" without one. Example:
     * "A.java" gives ".java", "x.tar.gz" gives ".tar.gz", "x.gz" gives ".gz", "r.xml.zip" gives
     * ".xml.zip", "Makefile" gives "".
     */
    public static String extension(File f) {
      int i = f.getName().lastIndexOf('.');
      if (i == -1) return "";
      String extension = f.getName().substring(i);
      if (extension.equals(".gz")) {
        // Searches again from just before the ".gz" dot to take in one more suffix.
        int before = f.getName().lastIndexOf('.', i - 1);
        if (before == -1) return extension;
        return f.getName().substring(before);
      }
      if (extension.equals(".zip") && f.getName().endsWith(".xml.zip")) return ".xml.zip";
      return extension;
    }

    public static void write(File f, String contents) {
      FileOutputStream fos = null;
      Writer writer = null;
      try {
        // Opening with append false truncates any existing file first.
        fos = new FileOutputStream(f, false);
        writer = new OutputStreamWriter(fos, Charset.forName("UTF-8"));
        writer.append(contents);
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        // The writer is closed first so its buffered characters are flushed into the stream; the
        // second close then finds the stream already closed.
        close(writer);
        close(fos);
      }
    }

    /**
     * Collects into result, in directory-listing order, every regular file below file whose name
     * ends in "." plus extension; extension is given without the dot, so "java" matches "A.java"
     * but not "Ajava". The match is case-sensitive.
     */
    public static void recursiveFind(File file, String extension, List<File> result) {
      if (file.isFile()) {
        if (file.getName().endsWith("." + extension)) {
          result.add(file);
        }
      } else {
        if (file.isDirectory()) {
          File files[] = file.listFiles();
          // listFiles returns null when the directory cannot be read, in which case that subtree
          // is skipped without error.
          if (files != null) {
            for (File f : files) {
              recursiveFind(f, extension, result);
            }
          }
        }
      }
    }

    public static String read(File file) {
      FileInputStream fis = null;
      final long longLength = file.length();
      // The limit is 1 MiB, 1048576 bytes; larger files yield "" plus a warning, so callers cannot
      // tell this apart from an empty file.
      if (longLength > 1024 * 1024) {
        Logger.warn(
                "FileUtil",
                "Refusing to read " + file + " (of size " + longLength + ").");
        return "";
      }
      // The cast is safe because the size has just been bounded to 1 MiB.
      final int length = (int) longLength;
      try {
        fis = new FileInputStream(file);
        byte[] content = new byte[length];
        int read = 0;
        // A single read may return fewer bytes than asked, so the loop keeps reading until the
        // whole length is filled.
        while (read < length) {
          read += fis.read(content, read, length - read);
        }
        // Bytes are decoded as UTF-8 regardless of the platform charset.
        return new String(content, "UTF-8");
      } catch (IOException e) {
        Logger.warn("FileUtil", "Reading " + file + " failed: " + e);
      } catch (RuntimeException e) {
        Logger.warn("FileUtil", "Reading " + file + " failed: " + e);
      } finally {
        close(fis);
      }
      return "";
    }

    /**
     * Outcomes for an existing file: append true appends, regardless of overwrite; append false
     * with overwrite true deletes and recreates; both false throws. A missing file is simply
     * created.
     */
    public static Writer openWriterUTF8(File file, boolean overwrite, boolean append) {
      try {
        FileOutputStream ostream;
        if (file.exists()) {
          if (append) {
            ostream = new FileOutputStream(file, true);
          } else {
            if (overwrite) {
              // The file is deleted before a new stream is opened, so a failed open afterwards
              // leaves no file at all.
              if (!file.delete())
                throw new ResourceError("Could not delete existing file: " + file);
              ostream = new FileOutputStream(file, false);
            } else {
              throw new ResourceError("File already exists: " + file);
            }
          }
        } else {
          ostream = new FileOutputStream(file, false);
        }

        return new OutputStreamWriter(ostream, UTF8);
      } catch (SecurityException se) {
        throw new ResourceError("Could not access file " + file, se);
      } catch (IOException ioe) {
        throw new ResourceError("Failed to open FileWriter for " + file, ioe);
      }
    }

    private static class ResourceError extends RuntimeException {
      public ResourceError(String s) {
        super(s);
      }

      public ResourceError(String s, Throwable t) {
        super(s, t);
      }
    }
  }

  public static class Exceptions {
    /**
     * Does nothing; calls to it mark the places where an exception is swallowed on purpose and say
     * why.
     */
    public static void ignore(Throwable t, String msg) {}
  }

  private static class Logger {
    private static void warn(String category, String msg) {
      // Warnings go to stdout here, unlike Utils.warn which writes to stderr.
      System.out.println("[" + category + "] " + msg);
    }

    private static void error(String category, String msg) {
      System.err.println("[" + category + "] " + msg);
    }
  }

  private static String getExtractorTools() {
    String extractorJavaRoot = System.getenv("CODEQL_EXTRACTOR_JAVA_ROOT");
    if (extractorJavaRoot != null) {
      return extractorJavaRoot + File.separator + "tools";
    }
    String valronixDist = System.getenv("VALRONIX_DIST");
    if (valronixDist != null) {
      return valronixDist + File.separator + "tools";
    }
    String odasaHome = System.getenv("ODASA_HOME");
    if (odasaHome != null) {
      info(
          "Warning: Consider setting VALRONIX_DIST instead of the deprecated ODASA_HOME !", 1);
      return odasaHome + File.separator + "tools";
    }
    return System.getenv("ODASA_TOOLS");
  }

  /**
   * Invokes the extractor javac in the ODASA distribution.
   *
   * <p>If the extractor tools or the log directory are not found, this method returns the value of
   * {@code compilerExitCode}. If any errors occur, it returns -1.
   *
   * @param compilerExitCode The accumulated exit code of other compilation phases.
   *
   * @return The value of {@code compilerExitCode} if it is non-zero, otherwise the exit code from
   *     the ODASA javac. That way, if the regular compiler already determined that compilation
   *     failed, a success code from the ODASA javac won't make the compilation spuriously succeed.
   */
  public static int invokeOdasaJavac(int compilerExitCode, String[] args) {
    // Uses the default of no special source-path handling and no extra environment variables.
    return invokeOdasaJavac(compilerExitCode, args, false);
  }

  public static int invokeOdasaJavac(
      int compilerExitCode, String[] args, boolean specialSourcepathHandling) {
    return invokeOdasaJavac(
        compilerExitCode, args, specialSourcepathHandling, new LinkedHashMap<>());
  }

  // CHECKSTYLE:OFF
  public static int invokeOdasaJavac(
      int compilerExitCode,
      String[] args,
      boolean specialSourcepathHandling,
      Map<String, String> addEnv) {
    try {
      String extractorTools = getExtractorTools();
      if (extractorTools == null) {
        info("The extractor tools cannot be found; neither CODEQL_EXTRACTOR_JAVA_ROOT nor VALRONIX_DIST are set; skipping extraction.", 1);
        // Returning the compiler's own code means a missing extractor set-up never fails a build
        // that compiled.
        return compilerExitCode;
      }
      String logDir = System.getenv("CODEQL_EXTRACTOR_JAVA_LOG_DIR");
      if (logDir == null) {
        // Fall back to ODASA_SNAPSHOT/log
        String snapshot = System.getenv("ODASA_SNAPSHOT");
        if (snapshot == null) {
          info("Neither CODEQL_EXTRACTOR_JAVA_LOG_DIR nor ODASA_SNAPSHOT are set; skipping extraction.", 1);
          return compilerExitCode;
        }
        // Example: ODASA_SNAPSHOT=/snap gives /snap/log on Unix-like systems.
        logDir = snapshot + File.separator + "log";
      }
      info("Invoking ODASA javac with args " + Arrays.toString(args), 2);
      List<String> indexArgs = new ArrayList<>();
      // Makes sure to prefer sources over class files, regardless of which is newer:
      indexArgs.add("-Xprefer:source");
      boolean hasJava9args = false;
      boolean hasEnablePreview = false;

      for (String arg : args) {
        if (arg != null) {
          // Any argument beginning with "--", or exactly -m or -p, counts as module-era syntax;
          // this suppresses the pre-9 defaults and classpath forwarding added below.
          if ((arg.startsWith("--")) || arg.equals("-m") || arg.equals("-p")) {
            hasJava9args = true;
          }
          if ("--enable-preview".equals(arg)) {
            hasEnablePreview = true;
          }
        }
      }

      String javaSpecVersion = System.getProperty("java.specification.version");
      String javaHome = System.getProperty("java.home");
      // A pre-9 value such as "1.8" does not parse as an integer, so specVersion becomes -1, which
      // is below 9 in every check that follows.
      int specVersion = parseJavaSpecVersion(javaSpecVersion);

      if (javaSpecVersion != null && javaHome != null && specVersion < 9 && !hasJava9args) {
        int srcIndex = -1, tgtIndex = -1;
        String tgtValue = javaSpecVersion;
        for (int i = 0; i < args.length; i++) {
          // An option counts only when a value follows it, so a trailing "-source" is ignored.
          if ("-source".equals(args[i]) && args.length > i + 1) {
            srcIndex = i;
          }
          if ("-target".equals(args[i]) && args.length > i + 1) {
            tgtIndex = i;
            tgtValue = args[i + 1];
          }
        }
        if (srcIndex < 0) {
          if (tgtIndex < 0) {
            // Example: on a Java 8 JVM with neither option given, "-source 1.8 -target 1.8" is
            // added ahead of the user's arguments.
            indexArgs.addAll(Arrays.asList("-source", javaSpecVersion, "-target", javaSpecVersion));
          } else {
            // Example: with only "-target 1.7" given, "-source 1.7" is added so the source level
            // matches the target.
            indexArgs.addAll(Arrays.asList("-source", tgtValue));
          }
        }
      }

      Env.OS os = Env.getOS();
      if (os != Env.OS.LINUX && os != Env.OS.WINDOWS && os != Env.OS.MACOS) {
        warn("Unsupported OS: " + os);
        // Unrecognised operating systems get -1 even when compilation succeeded, because no
        // platform-specific extractor JDK can be chosen.
        return -1;
      }

      String osName = os.name().toLowerCase();
      String runExtractorJDK = null;
      if (specVersion < 9) {
        String jdkExtractorJava =
            extractorTools
                + File.separator
                + osName
                + File.separator
                + "jdk-extractor-java";
        if (!new File(jdkExtractorJava).exists()) {
          warn("Extractor JDK not found: " + jdkExtractorJava);
          return -1;
        }
        // On a pre-9 JVM the extractor runs on the JDK bundled under
        // tools/<os>/jdk-extractor-java, not on the intercepted JVM.
        runExtractorJDK = jdkExtractorJava;
      } else if (!inProcess) {
        if (!new File(javaHome).exists()) {
          warn("Intercepted 'java.home' not found: " + javaHome);
          return -1;
        }
        // For 9 and later out of process, the extractor runs on the same Java installation as the
        // intercepted compiler; in process, runExtractorJDK stays null and is not used.
        runExtractorJDK = javaHome;
      }

      // On pre-9 JVMs without module options, the classpath, extension, endorsed and boot
      // directories of the running JVM are forwarded so the extractor resolves classes as this
      // compiler did.
      if (specVersion < 9 && !hasJava9args) {
        String envClassPath = System.getProperty("env.class.path");
        if (envClassPath != null && envClassPath.trim().length() > 0) {
          // Use env.class.path as the classpath when it is set
          indexArgs.add("-cp");
          indexArgs.add(envClassPath);
        } else {
          // Otherwise use java.class.path, unless application.home is set
          String applicationHome = System.getProperty("application.home");
          // When application.home is set, no classpath is forwarded, so the user's arguments alone
          // decide it.
          if (applicationHome == null) {
            String classpathProperty = System.getProperty("java.class.path");
            if (classpathProperty != null && classpathProperty.trim().length() > 0) {
              indexArgs.add("-classpath");
              indexArgs.add(classpathProperty);
            }
          }
        }
        String extDirs = System.getProperty("java.ext.dirs");
        if (extDirs != null && extDirs.trim().length() > 0) {
          indexArgs.add("-extdirs");
          indexArgs.add(extDirs);
        }
        String endorsedDirs = System.getProperty("java.endorsed.dirs");
        if (endorsedDirs != null && endorsedDirs.trim().length() > 0) {
          indexArgs.add("-endorseddirs");
          indexArgs.add(endorsedDirs);
        }
        String jvmBootclasspath = System.getProperty("sun.boot.class.path");
        if (jvmBootclasspath != null) {
          indexArgs.add("-bootclasspath");
          indexArgs.add(jvmBootclasspath);
        }
      }
      // The user's arguments follow every inserted option, so the version rewrites below see both
      // the defaults and the user's own values.
      indexArgs.addAll(Arrays.asList(args));
      replaceMinJavaVersion(indexArgs);
      boolean versionOK = checkMaxJavaVersion(specVersion, hasEnablePreview, indexArgs);

      // The .orig file records the arguments exactly as received, before any defaults or rewrites.
      createOrigArgsFile(logDir, "javac", Arrays.asList(args));
      // This file is the one the extractor reads, through the @@@ argument built below.
      File argsFile = createArgsFile(logDir, "javac", indexArgs);

      if (args.length > 0) {
        String lastArg = args[args.length - 1];
        // Only the last argument is checked; an @file placed elsewhere is passed through but its
        // contents are not copied to the log.
        if (lastArg.startsWith("@")) {
          File javacArgsFile = new File(lastArg.substring(1));
          // The .aux copy holds the file's path, a blank line and then its contents, so the log
          // keeps the arguments even if the original file is later removed.
          if (javacArgsFile.isFile()) {
            // Copy content of javac args file next to the args file.
            FileUtil.write(
                new File(argsFile.getAbsolutePath() + ".aux"),
                javacArgsFile + "\n\n" + FileUtil.read(javacArgsFile));
          }
        }
      }
      createPropertiesFile(logDir, "javac");
      createEnvFile(logDir, "javac");

      // Checked only after the log files are written, so an unsupported version still leaves a
      // full record of the attempt.
      if (!versionOK)
        return -1;

      int exitCode;
      if (!inProcess) {
        info("Running ODASA build out of process...", 1);
        // Uses os.name directly rather than Env, with "unknown" as the fallback when the property
        // is absent.
        String executable =
            System.getProperty("os.name", "unknown").contains("Windows")
                ? "java.exe"
                : "java";
        executable = runExtractorJDK + File.separator + "bin" + File.separator + executable;
        List<String> cmdLine =
            new ArrayList<String>(
                Arrays.asList(
                    executable,
                    encoding(),
                    "-Xmx1024M",
                    "-Xms256M",
                    "--add-opens",
                    "java.base/sun.reflect.annotation=ALL-UNNAMED"));
        // These come from VALRONIX_JAVA_EXTRACTOR_JVM_ARGS split on single whitespace characters.
        // Consecutive spaces therefore yield empty arguments.
        for (String jvmArg : extractorJvmArgs) {
          // Each entry is a non-empty token of the trimmed variable split on runs of whitespace,
          // so "-Xss4m  -ea" yields two arguments.
          cmdLine.add(jvmArg);
        }
        cmdLine.addAll(
            Arrays.asList(
                "-classpath",
                extractorTools + File.separator + "valronix-extractor-java.jar",
                "com.valronix.extractor.java.JavaExtractor"));
        if (specialSourcepathHandling) {
          // Placed before --jdk-version, the same relative order the in-process branch produces by
          // inserting it at index 0.
          cmdLine.add("--special-sourcepath-handling");
        }
        cmdLine.addAll(
            Arrays.asList(
                "--jdk-version",
                String.valueOf(specVersion),
                "--javac-args",
                "@@@" + argsFile.getAbsolutePath()));
        info("Process command line: " + cmdLine, 3);
        Builder b = new Builder(cmdLine, System.out, System.err);
        // Removing JAVA_TOOL_OPTIONS keeps options meant for the intercepted JVM from being
        // applied to the extractor JVM; entries from addEnv are applied afterwards and can set it
        // again.
        b.removeEnvVar("JAVA_TOOL_OPTIONS");
        for (Map.Entry<String, String> entry : addEnv.entrySet()) b.putEnvVar(entry.getKey(), entry.getValue());
        // execute throws on start failure or interrupt; the outer catch turns that into -1.
        exitCode = b.execute();
      } else {
        info("Running ODASA build in process...", 0);
        // Loads from the current classpath if possible, otherwise from the extractor jar in the
        // tools directory.
        Class<?> extractor = loadClass("com.valronix.extractor.java.JavaExtractor");
        List<String> cmdLine =
            new ArrayList<String>(
                Arrays.asList(
                    "--jdk-version",
                    String.valueOf(specVersion),
                    "--javac-args",
                    "@@@" + argsFile.getAbsolutePath()));
        if (specialSourcepathHandling) {
          cmdLine.add(0, "--special-sourcepath-handling");
        }
        runMethod(
            extractor,
            "main",
            allOf(String[].class),
            new Object[] {cmdLine.toArray(new String[0])});
        // main returns nothing, so success is assumed unless it throws; any exception from it
        // reaches the outer catch and gives -1.
        exitCode = 0;
      }
      if (exitCode != 0) {
        warn("Non-zero exit code " + exitCode + " from ODASA javac builder");
      }
      // Example: compiler code 2 and extractor code 0 give 2; compiler code 0 and extractor code 1
      // give 1.
      return compilerExitCode == 0 ? exitCode : compilerExitCode;
    } catch (Exception e) {
      warn("Failed to execute ODASA javac builder: " + e);
      if (verbosity > 1) {
        e.printStackTrace();
      }
      return -1;
    }
  }

  /**
   * Upgrades Java versions 5 and 6 given to -source and -target to version 7.
   */
  private static void replaceMinJavaVersion(List<String> indexArgs) {
    // Only these exact spellings are raised; "1.7" or "8" are left as they are.
    Set<String> oldVersions = new LinkedHashSet<String>();
    oldVersions.addAll(Arrays.asList("1.5", "5", "1.6", "6"));
    String srcOption = null, tgtOption = null;
    for (int i = 0; i < indexArgs.size(); i++) {
      if ("-source".equals(indexArgs.get(i)) && indexArgs.size() > i + 1) {
        srcOption = indexArgs.get(i + 1);
        // Example: "-source 1.6 -target 5" becomes "-source 7 -target 7".
        if (srcOption != null && oldVersions.contains(srcOption)) {
          indexArgs.set(i + 1, MIN_VERSION);
        }
      }
      if ("-target".equals(indexArgs.get(i)) && indexArgs.size() > i + 1) {
        tgtOption = indexArgs.get(i + 1);
        if (tgtOption != null && oldVersions.contains(tgtOption)) {
          indexArgs.set(i + 1, MIN_VERSION);
        }
      }
    }
  }

  /**
   * Caps -source, -target and --release values above MAX_VERSION, adds preview options, and
   * returns false when the JVM or any requested version exceeds MAX_TOLERATED_VERSION.
   */
  private static boolean checkMaxJavaVersion(int specVersion, boolean hasEnablePreview, List<String> indexArgs) {
    String srcOption = null, tgtOption = null, relOption = null;
    int srcVersion = -1, tgtVersion = -1, relVersion = -1;

    // The length is fixed before the loop, so pairs appended while replacing --release are not
    // scanned again.
    final int length = indexArgs.size();
    for (int i = 0; i < length; i++) {
      String arg = indexArgs.get(i);
      if (("-source".equals(arg) || "--source".equals(arg)) && length > i + 1) {
        srcOption = indexArgs.get(i + 1);
        // When an option appears more than once, the last occurrence determines the recorded
        // version; values like "1.8" parse as -1 and are never capped.
        srcVersion = parseJavaSpecVersion(srcOption);
        if (srcVersion > MAX_VERSION) {
          indexArgs.set(i + 1, String.valueOf(MAX_VERSION));
        }
      }
      if (("-target".equals(arg) || "--target".equals(arg)) && length > i + 1) {
        tgtOption = indexArgs.get(i + 1);
        tgtVersion = parseJavaSpecVersion(tgtOption);
        if (tgtVersion > MAX_VERSION) {
          indexArgs.set(i + 1, String.valueOf(MAX_VERSION));
        }
      }
      if ("--release".equals(arg) && length > i + 1) {
        relOption = indexArgs.get(i + 1);
        relVersion = parseJavaSpecVersion(relOption);
        if (relVersion > MAX_VERSION) {
          // Replace --release with -source and -target, capped at the maximum version.
          indexArgs.set(i, "-source");
          indexArgs.set(i + 1, String.valueOf(MAX_VERSION));
          indexArgs.add("-target");
          indexArgs.add(String.valueOf(MAX_VERSION));
        }
      }
    }

    boolean checkVersion = true;
    // Only the first failing check is reported; the JVM's own version is tested before the
    // requested ones.
    if (specVersion > MAX_TOLERATED_VERSION) {
      warn("Unsupported Java specification version " + specVersion);
      checkVersion = false;
    } else if (srcVersion > MAX_TOLERATED_VERSION) {
      warn("Unsupported source Java version " + srcOption);
      checkVersion = false;
    } else if (tgtVersion > MAX_TOLERATED_VERSION) {
      warn("Unsupported target Java version " + tgtOption);
      checkVersion = false;
    } else if (relVersion > MAX_TOLERATED_VERSION) {
      warn("Unsupported release Java version " + relOption);
      checkVersion = false;
    }
    // Example with --enable-preview and "-source 11": srcVersion 11 is below 16, so "-source 16"
    // is appended after the existing pair. A "1.8" value parses as -1 and is also raised this way.
    if (hasEnablePreview) {
      // With --enable-preview, raise lower versions to the maximum version:
      if (srcOption != null && srcVersion < MAX_VERSION) {
        indexArgs.add("-source");
        indexArgs.add(String.valueOf(MAX_VERSION));
      }
      if (tgtOption != null && tgtVersion < MAX_VERSION) {
        indexArgs.add("-target");
        indexArgs.add(String.valueOf(MAX_VERSION));
      }
      if (relOption != null && relVersion < MAX_VERSION) {
        indexArgs.add("--release");
        indexArgs.add(String.valueOf(MAX_VERSION));
      }
    } else {
      // Versions above the maximum are extracted with --enable-preview
      if (srcVersion > MAX_VERSION || relVersion > MAX_VERSION)
        indexArgs.add("--enable-preview");
    }
    return checkVersion;
  }

  /**
   * Returns 9 for "1.9", 10 for "1.10", the integer for plain numbers such as "17", and -1 for
   * "1.8", other non-numeric text or null, since parseInt(null) also throws NumberFormatException.
   */
  private static int parseJavaSpecVersion(String javaSpecVersion) {
    try {
      if ("1.9".equals(javaSpecVersion)) {
        return 9;
      } else if ("1.10".equals(javaSpecVersion)) {
        return 10;
      } else {
        return Integer.parseInt(javaSpecVersion);
      }
    } catch (NumberFormatException nfe) {
      // Java specification version prior to JDK 9.
      Exceptions.ignore(nfe, "Java specification version prior to JDK 9.");
      return -1;
    }
  }

  private static File createEnvFile(String logDir, String compiler)
      throws FileNotFoundException {
    List<String> env = new ArrayList<>();
    for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
      String key = entry.getKey();
      // Keys are always listed; values appear only for relevant keys or at verbosity 2 and above.
      // Example: "JAVA_HOME=/opt/jdk" but just "HOME".
      env.add(key + (relevantEnvVar(key) || verbosity > 1 ? "=" + entry.getValue() : ""));
    }
    // Sorting makes the file order independent of the map's iteration order, so logs from
    // different runs compare line by line.
    Collections.sort(env);
    return createFile(logDir, compiler, env, ".env");
  }

  private static File createPropertiesFile(String logDir, String compiler)
      throws FileNotFoundException {
    List<String> properties = new ArrayList<>();
    for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
      Object key = entry.getKey();
      // Property keys are Objects, so toString is used for the relevance check while the key
      // itself is concatenated into the line.
      properties.add(key + (relevantSysProp(key.toString()) || verbosity > 1 ? "=" + entry.getValue() : ""));
    }
    Collections.sort(properties);
    return createFile(logDir, compiler, properties, ".properties");
  }

  private static File createOrigArgsFile(String logDir, String compiler, List<String> contents)
      throws FileNotFoundException {
    return createFile(logDir, compiler, contents, ".orig");
  }

  private static File createArgsFile(String logDir, String compiler, List<String> contents)
      throws FileNotFoundException {
    return createFile(logDir, compiler, contents, ".args");
  }

  /**
   * Writes one entry per line to a unique file in logDir/ext named after compiler and extension,
   * for example javac.args or javac-1.args, and returns its absolute path.
   */
  private static File createFile(String logDir, String compiler, List<String> contents, String extension)
      throws FileNotFoundException {
    File extDir = new File(logDir, "ext");
    // The result is not checked; if the directory still does not exist, createUniqueFile throws
    // IllegalArgumentException.
    extDir.mkdirs();
    File file =
        FileUtil.createUniqueFile(extDir, compiler + extension)
            .getAbsoluteFile();
    FileOutputStream fileDescriptor = null;
    PrintStream writer = null;
    try {
      fileDescriptor = new FileOutputStream(file);
      writer = new PrintStream(fileDescriptor);
      for (String line : contents) {
        // Embedded newlines become a literal backslash-n so each list entry stays on exactly one
        // line of the file.
        writer.println(line.replace("\n", "\\n"));
      }
    } finally {
      FileUtil.close(writer);
      FileUtil.close(fileDescriptor);
    }
    return file;
  }

  /**
   * These are the names of environment variables we extract when {@code ODASA_JAVAC_VERBOSE <= 1}:
   */
  private static final Set<String> ENV_KEYS;

  static {
    Set<String> envKeys = new LinkedHashSet<>();
    envKeys.addAll(Arrays.asList("PATH", "PWD", "SOURCE_ARCHIVE", "TRAP_FOLDER"));
    ENV_KEYS = Collections.unmodifiableSet(envKeys);
  }

  /**
   * These are the prefixes of environment variables we extract when {@code ODASA_JAVAC_VERBOSE <=
   * 1}:
   */
  private static final Set<String> ENV_KEY_PREFIXES =
      Collections.unmodifiableSet(
          new LinkedHashSet<>(Arrays.asList("ODASA_", "VALRONIX_", "JAVA_", "CODEQL_")));

  /**
   * These are the names of system properties we extract when {@code ODASA_JAVAC_VERBOSE <= 1}:
   */
  private static final Set<String> PROP_KEYS =
      Collections.unmodifiableSet(
          new LinkedHashSet<>(
              Arrays.asList(
                  "application.home",
                  "line.separator",
                  "path.separator",
                  "user.dir",
                  "user.home")));

  /**
   * These are the prefixes of system properties we extract when {@code ODASA_JAVAC_VERBOSE <= 1}:
   */
  private static final Set<String> PROP_KEY_PREFIXES =
      Collections.unmodifiableSet(
          new LinkedHashSet<>(Arrays.asList("file.", "java.", "jdk.", "os.", "sun.")));

  private static boolean relevantEnvVar(String key) {
    return relevantKey(key, ENV_KEYS, ENV_KEY_PREFIXES);
  }

  private static boolean relevantSysProp(String key) {
    return relevantKey(key, PROP_KEYS, PROP_KEY_PREFIXES);
  }

  /**
   * A key matches on an exact name or a case-sensitive prefix. Example: "JAVA_HOME" matches the
   * "JAVA_" prefix, and "java.version" matches "java.", but "Path" matches neither set.
   */
  private static boolean relevantKey(
      String key, Set<String> relevantKeys, Set<String> relevantPrefixes) {
    if (relevantKeys.contains(key)) return true;
    for (String prefix : relevantPrefixes) {
      if (key.startsWith(prefix)) return true;
    }
    return false;
  }

  /**
   * Prints a message provided verbosity &gt;= level
   */
  public static void info(String msg, int level) {
    // Level 0 messages print whenever verbosity is non-negative, which includes the default of 0.
    if (verbosity >= level) {
      System.out.println(msg);
    }
  }

  /**
   * Print a warning to stderr
   */
  public static void warn(String msg) {
    System.err.println("[ODASA Javac] " + msg);
  }

  /**
   * Returns the command line argument that sets the file encoding of the extractor JVM to the
   * default character set.
   */
  public static String encoding() {
    // Example: a JVM whose default charset is UTF-8 yields "-Dfile.encoding=UTF-8", so the child
    // extractor decodes sources as the intercepted compiler did.
    return "-Dfile.encoding=" + Charset.defaultCharset();
  }

  private static class Env {
    public static String getOSName() {
      return System.getProperty("os.name");
    }

    /**
     * The operating systems that are told apart; Unixes other than Linux and macOS are combined.
     */
    private enum OS {
      WINDOWS,
      LINUX,
      MACOS,
      UNKNOWN_UNIX,
      UNKNOWN
    }

    /**
     * Returns UNKNOWN only when os.name is absent; any name that is not matched, including
     * non-Unix ones, maps to UNKNOWN_UNIX.
     */
    public static OS getOS() {
      String name = getOSName();

      if (name == null) {
        return OS.UNKNOWN;
      }

      // Checked in this order and by substring, so a name such as "Windows 10" or "Mac OS X" is
      // enough to match.
      if (name.contains("Windows")) {
        return OS.WINDOWS;
      } else if (name.contains("Mac OS X")) {
        return OS.MACOS;
      } else if (name.contains("Linux")) {
        return OS.LINUX;
      } else {
        return OS.UNKNOWN_UNIX;
      }
    }
  }
}
// CHECKSTYLE:ON
