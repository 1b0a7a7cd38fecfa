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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class Utils {

	private Utils() {
		// Prevent instantiation
	}

	/**
	 * The output verbosity threshold, see {@link #info(String, int)}.
	 */
	public static int verbosity;

	/**
	 * Flag to determine whether or not complete environment variables should
	 * be logged.
	 */
	private static final boolean logEnvironment = Boolean.valueOf(System.getenv("CODEQL_EXTRACTOR_JAVA_OPTION_LOG_FULL_ENVIRONMENT"));

	private static final boolean inProcess = Boolean.valueOf(System.getenv("ODASA_JAVAC_IN_PROCESS"));

	static {
		// "true" gives level 1, an integer string gives that level, and anything else gives 0.
		String verbose = System.getenv("ODASA_JAVAC_VERBOSE");
		if (verbose == null) {
			verbosity = 0;
		} else if (Boolean.valueOf(verbose)) {
			verbosity = 1;
		} else {
			int tmp = 0;
			try {
				tmp = Integer.valueOf(verbose);
			}
			catch(NumberFormatException e) {
				//Swallow exception
			}
			verbosity = tmp;
		}
	}

	private static String[] extractorJvmArgs;

	static {
		String jvmArgs = System.getenv("VALRONIX_JAVA_EXTRACTOR_JVM_ARGS");
		if (jvmArgs != null && !jvmArgs.trim().isEmpty()) {
			// The value is split on runs of whitespace, so extra spaces produce no empty arguments.
			extractorJvmArgs = jvmArgs.trim().split("\\s+");
		} else {
			extractorJvmArgs = new String[0];
		}
	}

	/**
	 * Load the class with the given name, first by looking in the current JAR
	 * then by searching the tools folder for the JAR instead.
	 */
	private static Class<?> loadClass(String name) {
		// First try to load the class using the expected route
		Class<?> result = null;
		try {
			result = Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Load the class from the extractor JAR in the tools folder instead
			String extractorTools = getExtractorTools();
			if (extractorTools == null) {
				throw new RuntimeException("Failed to find extractor tools", e);
			}
			File extractorJar = new File(extractorTools, "valronix-extractor-java.jar");
			if (!extractorJar.exists() || !extractorJar.canRead()) {
				throw new RuntimeException("Cannot read valronix-extractor-java jar from " + extractorJar + " -- check CODEQL_EXTRACTOR_JAVA_ROOT", e);
			}
			URL url;
			try {
				url = extractorJar.getAbsoluteFile().toURI().toURL();
			} catch (MalformedURLException me) {
				throw new RuntimeException("Failed to convert " + extractorJar + " to URL", me);
			}
			ClassLoader loader = new URLClassLoader(new URL[] { url });
			try {
				result = loader.loadClass(name);
			} catch (ClassNotFoundException cnfe) {
				throw new RuntimeException("Failed to load " + name + " from " + extractorJar + " -- check CODEQL_EXTRACTOR_JAVA_ROOT", cnfe);
			}
		}
		return result;
	}

	/**
	 * Run the given class's method with the given arguments.
	 * @param declaringClass The class whose method shall be invoked.
	 * @param methodName     The name of the method to invoke.
	 * @param argTypes       The types of the arguments corresponding to 'args'.
	 * @param args           The argument to pass to the method.
	 * @return               The return value of the invoked method, or 'null' of
	 *                       the method does not have a return value.
	 */
	public static Object runMethod(Class<?> declaringClass, String methodName, Class<?>[] argTypes, Object ... args) {
		return runMethod(null, declaringClass, methodName, argTypes, args);
	}

	/**
	 * Run the given class's method with the given arguments.
	 * @param receiver       The object to which to send the message. In static method invocation this is ignored (may be 'null')
	 * @param declaringClass The class whose method shall be invoked.
	 * @param methodName     The name of the method to invoke.
	 * @param argTypes       The types of the arguments corresponding to 'args'.
	 * @param args           The argument to pass to the method.
	 * @return               The return value of the invoked method, or 'null' of
	 *                       the method does not have a return value.
	 */
	public static Object runMethod(Object receiver, Class<?> declaringClass,
			String methodName, Class<?>[] argTypes, Object... args) {
		try {
			// A null receiver works only for static methods. Exceptions thrown by the target are
			// wrapped as InvocationTargetException and then in a RuntimeException.
			return declaringClass.getMethod(methodName, argTypes).invoke(receiver, args);
		} catch (SecurityException e) {
			throw new RuntimeException("Security exception while accessing method" + declaringClass + "." + methodName, e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Failed to find method " + declaringClass + "." + methodName + " with argument types " + Arrays.toString(argTypes), e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Error while calling method " + declaringClass + "." + methodName, e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Illegal access while calling method " + declaringClass + "." + methodName, e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("Invalid invocation target while calling method " + declaringClass + "." + methodName, e);
		}
	}

	/**
	 * A wrapper around {@link ProcessBuilder} for simple use cases where we do not need to set up pipes,
	 * but rather just expect the output of the command below.
	 */
	private  static class Builder {
		private final ProcessBuilder builder;
		private final List<String> args;
		private final OutputStream err, out;
		private final long timeout;
		private volatile boolean interrupted = false;

		public Builder(List<String> args, OutputStream out, OutputStream err) {
			this.args = new ArrayList<String>(args);
			builder = new ProcessBuilder(this.args);
			this.out = out;
			this.err = err;
			timeout = 0L;
		}

		public void putEnvVar(String key, String value) {
			builder.environment().put(key, value);
		}

		public void removeEnvVar(String name) {
			builder.environment().remove(name);
		}

		/**
		 * Execute the process under the given command line and environment variables.
		 * Will not return until the process has finished.
		 */
		public int execute() {
			InputStream is = null, es = null;
			Process process = null;
			StreamMuncher esm = null, ism = null;
			Timer timer = null;
			try {
				synchronized (this) {
					if (interrupted)
						throw new InterruptedException();
				}
				process = builder.start();

				// Ensure that the error buffer is being read to prevent process
				// waiting on full buffers.
				es = process.getErrorStream();
				esm = new StreamMuncher(es, err);
				esm.start();

				// Ensure that the standard output buffer is being read.
				is = process.getInputStream();
				ism = new StreamMuncher(is, out);
				ism.start();

				timer = new Timer();
				// The timeout is always 0 in this class, so the interrupting task is never
				// scheduled. The Timer is still created and has to be cancelled.
				if (timeout != 0) {
					final Thread current = Thread.currentThread();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							current.interrupt();
						}
					}, timeout);
				}

				// The timeout interrupts this waiting thread. The check after waitFor also catches
				// an interrupt that arrives just as the process exits, and in that case the
				// process is destroyed.
				int result = process.waitFor();
				synchronized (this) {
					if (Thread.interrupted())
						throw new InterruptedException();
				}
				timer.cancel();
				if (result != 0)
					Logger.error("Process Builder", "Spawned process exited abnormally (code " + result
							+ "; tried to run: " + args);
				return result;
			} catch (IOException e) {
				throw new RuntimeException("IOException while executing process with args: " + args, e);
			} catch (InterruptedException e) {
				if (process != null) {
					process.destroy();
					process = null;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				throw new RuntimeException("InterruptedException while executing process with args: " + args, e);
			} finally {
				// snooze for a while to get all the strings from the
				// input and error streams
				if ((esm != null && esm.isAlive()) || (ism != null && ism.isAlive()))
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				if (is != null) {
					FileUtil.close(is);
					is = null;
				}
				if (es != null) {
					FileUtil.close(es);
					es = null;
				}
			}
		}

		// Delegates to the helper
		public String toString() {
			return commandLineToString(args);
		}

		public static String commandLineToString(List<String> commandLine) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;

			for (String s : commandLine) {
				// Arguments that contain spaces, and empty arguments, are quoted so they stay
				// visible as single arguments. Embedded quotes are always escaped.
				boolean tricky = s.contains(" ") || (s.length() == 0);
				if (!first)
					sb.append(" ");
				first = false;
				if (tricky)
					sb.append("\"");
				sb.append(s.replace("\"", "\\\""));
				if (tricky)
					sb.append("\"");
			}

			return sb.toString();
		}

		/**
		 * I/O helper class to prevent blocking on {@link InputStream InputStreams}.
		 */
		public static class StreamMuncher extends Thread {
			private final InputStream is;
			private PrintStream output;

			public StreamMuncher(InputStream is, OutputStream output) {
				this.is = is;
				if (output != null)
					this.output = new PrintStream(output);
			}

			public void run() {
				InputStreamReader isr = null;
				BufferedReader br = null;
				try {
					isr = new InputStreamReader(is);
					br = new BufferedReader(isr);

					String line = null;
					// The stream is drained even when there is no output target, so the child
					// process never blocks on a full pipe.
					while ((line = br.readLine()) != null) {
						if (output != null) {
							output.println(line);
							output.flush();
						}
					}
				} catch (IOException e) {
					Exceptions
							.ignore(e, "When the process exits, a harmless IOException will occur here");
					return;
				} finally {
					FileUtil.close(br);
					FileUtil.close(isr);
				}
			}
		}
	}

	public static class FileUtil {
		public static void close(Closeable c) {
			if (c != null)
				try {
					c.close();
				} catch (IOException e) {
					Exceptions.ignore(e, "Exception during close.");
				}
		}

		/**
		 * Create a file inside the given baseDirectory that has not been seen before with the given fileName.
		 * If the suggested fileName already exists, then a numeric suffix will be added, preserving extensions,
		 * and starting with a counter of one.
		 *
		 * @param baseDirectory The directory in which this file will be created.
		 * @param fileName      A {@link String} containing the name and the extension of the file.
		 *
		 * @return A new {@link File} that is guaranteed not to have existed before.
		 *
		 * @throws RuntimeException If the file name supplied does not designate a simple file name.
		 */
		public static final File createUniqueFile(File baseDirectory, String fileName) {
			return createUniqueFileImpl(baseDirectory, fileName);
		}


		/**
		 * The private implementation of the method {@link #createUniqueFile(File, String)}.
		 */
		private static final File createUniqueFileImpl(File baseDirectory, String fileName) {
			// Basic paranoid sanity checks.
			if (!baseDirectory.exists())
				throw new IllegalArgumentException("FileUtil.makeUniqueName(" + baseDirectory + ",\"" + fileName + "\"):  directory " + baseDirectory + " does not exist.");
			if (!baseDirectory.isDirectory())
				throw new IllegalArgumentException("FileUtil.makeUniqueName(" + baseDirectory + ",\"" + fileName + "\"):  file " + baseDirectory + " is not a directory.");
			// Only '/' is rejected; other separators are not checked.
			if (fileName.contains("/"))
				throw new IllegalArgumentException("FileUtil.makeUniqueName(" + baseDirectory + ",\"" + fileName + "\"):  file name \"" + fileName + "\" is not a simple file name.");

			// Get the base name and the extension.
			String baseName = fileName;
			String name = baseName;
			File candidateFile = new File(baseDirectory, name);
			String extension = extension(new File(baseName));

			// Attempt to do the creation
			int i = 1;
			try {
				// createNewFile creates the file atomically only if it is absent, so a name
				// another process took first just moves on to the next suffix. For example,
				// "javac.args" becomes "javac-1.args", then "javac-2.args".
				while (!candidateFile.createNewFile()) {
					if (extension.length() > 0)
						name = baseName.substring(0, baseName.length() - extension.length()) + "-" + i + extension;
					else
						name = baseName + "-" + i;
					candidateFile = new File(baseDirectory, name);
					++i;
				}
				return candidateFile;
			} catch (IOException e) {
				throw new RuntimeException("Failed to create a unique file in " + baseDirectory, e);
			}
		}

		/**
		 * <p>Return the extension in the file's name.  If there is
		 * no extension, then an empty string is returned.  An extension
		 * is taken to be any substring beginning with the last full stop
		 * character.</p>
		 *
		 * <p>However, in the case that the extension is 'gz' and is preceded by
		 * a full stop, i.e. '.gz', an extension is returned that includes the
		 * extra component.</p>
		 *
		 * <p>Additionally, the case of the extension '.xml.zip'
		 * has been included.</p>
		 *
		 * @param a {File} whose extension you need.
		 *
		 * @return {String} containing the extension of the file.
		 */
		public static String extension(File f) {
			int i = f.getName().lastIndexOf('.');
			if (i == -1)
				return "";
			String extension = f.getName().substring(i);
			if (extension.equals(".gz")) {
				// A ".gz" extension takes in the preceding component, so "a.tar.gz" gives
				// ".tar.gz" and "Foo.gz" gives ".gz".
				int before = f.getName().lastIndexOf('.', i - 1);
				if (before == -1) // e.g. 'Foo.gz'
					return extension;
				return f.getName().substring(before);
			}

			if (extension.equals(".zip") && f.getName().endsWith(".xml.zip"))
				return ".xml.zip";

			return extension;
		}

		/**
		 * A safe file overwriting method.
		 * If a file already exists with the given name, it is overwritten.
		 *
		 * @param f        The file to write to.
		 * @param contents The string contents to write to it.
		 */
		public static void write(File f, String contents) {
			FileOutputStream fos = null;
			Writer writer = null;
			try {
				fos = new FileOutputStream(f, false);
				writer = new OutputStreamWriter(fos, Charset.forName("UTF-8"));
				writer.append(contents);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				close(writer);
				close(fos);
			}
		}

		/**
		 * Starting at directory, find all the files with a given extension
		 * in the given directory or any sub-directory, adding them to the
		 * list of files provided.
		 *
		 * @param file      Starting directory.
		 * @param extension File extension, without the full stop.
		 * @param result    List of files to add to.
		 */
		public static void recursiveFind(File file, final String extension, List<File> result) {
			if (file.isFile()) {
				if (file.getName().endsWith("." + extension))
					result.add(file);
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					for (File f : files) {
						recursiveFind(f, extension, result);
					}
				}
			}
		}

		/**
		 * <p>Read the contents of a file from disk.  The current implementation is paranoid about
		 * space usage, so it abandons all hope if the length of the file exceeds 1MB.</p>
		 *
		 * <p>Failures are logged and an empty string is returned.</p>
		 *
		 * @param file A file to read.
		 *
		 * @return {String} containing a decoded (UTF-8) version of the read file.
		 */
		public static String read(File file) {
			FileInputStream fis = null;
			long longLength = file.length();
			// Files over 1 MiB are refused, which also guarantees that the narrowing to int on the
			// next line cannot overflow.
			if (longLength > 1024 * 1024) {
				Logger.warn("FileUtil", "Refusing to read " + file + " (of size " + longLength + ").");
				return "";
			}
			int length = (int) longLength;
			try {
				fis = new FileInputStream(file);
				byte[] content = new byte[length];
				// read may return fewer bytes than requested, so the loop continues until the
				// buffer is full. If read returns -1 at end of file, the offset goes backwards.
				for (int read = 0; read < length; read += fis.read(content, read, length - read))
					;
				return new String(content, "UTF-8");
			} catch (IOException e) {
				Logger.warn("FileUtil", "Reading " + file + " failed: " + e);
				return "";
			} catch (RuntimeException e) {
				Logger.warn("FileUtil", "Reading " + file + " failed: " + e);
				return "";
			} finally {
				close(fis);
			}
		}

		/**
		 * Append the contents to an existing file. Create a new file and
		 * write the contents if the file does not exist.
		 */
		public static void append(File file, String content) {
			Writer writer = null;
			try {
				writer = openWriterUTF8(file, false, true);
				writer.write(content);
			} catch (IOException e) {
				throw new ResourceError("Failed to append to file " + file, e);
			} finally {
				close(writer);
			}
		}

		private final static Charset UTF8 = Charset.forName("UTF-8");

		/**
		 * Open the file for writing with UTF-8 encoding.
		 * Create the file if it does not exist. If it does exist and 'append' is set
		 * it is appended to; otherwise, if 'overwrite' is set to 'true' then it will
		 * be overwritten, otherwise an exception will be raised.
		 */
		public static Writer openWriterUTF8(File file, boolean overwrite, boolean append) {
            // Open the new file for writing.
            try {
                FileOutputStream ostream;
                // Append takes precedence over overwrite. Without either, an existing file is an
                // error.
                if(file.exists()) {
                    if(append) {
                        ostream = new FileOutputStream(file, true);
                    } else {
                        if(overwrite) {
                            if(!file.delete()) {
                                // Could occur, e.g., if the file is open in another program
                                throw new ResourceError("Could not delete existing file: " + file);
                            }
                            ostream = new FileOutputStream(file, false);
                        } else {
                            throw new ResourceError("File already exists: " + file);
                        }
                    }
                } else {
                    ostream = new FileOutputStream(file, false);
                }
                return new OutputStreamWriter(ostream, UTF8);
            } catch(SecurityException se) {
                throw new ResourceError("Could not access file "+file, se);
            } catch(IOException ioe) {
                throw new ResourceError("Failed to open FileWriter for "+file, ioe);
            }
        }

        /**
         * Signals failures deemed to be outside of programmer control (e.g., a problem due to the file system rather
         * than a bug in our code).
         */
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
		public static void ignore(Throwable t, String reason) {
			/* no-op */
		}
	}

	private static class Logger {
		private static void warn(String category, String msg) {
			System.out.println("[" + category + "] " + msg);
		}

		private static void error(String category, String msg) {
			System.err.println("[" + category + "] " + msg);
		}
	}

  /**
   * Read the CODEQL_EXTRACTOR_JAVA_ROOT environment variable as
   * the extractor tools location.
   */
	private static String getExtractorTools() {
		String extractorJavaRoot = System.getenv("CODEQL_EXTRACTOR_JAVA_ROOT");
		if (extractorJavaRoot != null)
			return extractorJavaRoot + File.separator + "tools";

		return null;
	}

	public static int invokeOdasaJavac(int compilerExitCode, String[] args) {
		return invokeOdasaJavac(compilerExitCode, args, false);
	}

	public static int invokeOdasaJavac(int compilerExitCode, String[] args, boolean specialSourcepathHandling) {
		return invokeOdasaJavac(compilerExitCode, args, specialSourcepathHandling, new LinkedHashMap<String, String>());
	}

	/**
	 * Returns the value associated with the `--source` or similar command line argument.
	 * Returns `null` if the given argument is not such an argument.
	 */
	public static String tryGetArgumentSourceVersion(List<String> args, int idx) {
		final String arg = args.get(idx);

		if (arg.startsWith("--source=") || arg.startsWith("--release=")) {
			int equalsIdx = arg.indexOf('=');
			return arg.substring(equalsIdx + 1);
		}

		if ("-source".equals(arg) || "--source".equals(arg) || "--release".equals(arg)) {
			if (idx + 1 < args.size()) {
				return args.get(idx + 1);
			}
		}

		return null;
	}

	/**
	 * Returns the value associated with the `--target` or similar command line argument.
	 * Returns `null` if the given argument is not such an argument.
	 */
	public static String tryGetArgumentTargetVersion(List<String> args, int idx) {
		final String arg = args.get(idx);

		if (arg.startsWith("--target=") || arg.startsWith("--release=")) {
			int equalsIdx = arg.indexOf('=');
			return arg.substring(equalsIdx + 1);
		}

		if ("-target".equals(arg) || "--target".equals(arg) || "--release".equals(arg)) {
			if (idx + 1 < args.size()) {
				return args.get(idx + 1);
			}
		}

		return null;
	}

	// Try to parse the passed in argument as a source version
	private static Integer parseSourceVersion(String version) {
		if (version == null) {
			return null;
		}
		try {
			return Integer.parseInt(version);
		} catch (NumberFormatException e) {
			// Might be a version like "1.8" which needs special handling
			if (version.startsWith("1.")) {
				try {
					// Old-style versions such as "1.8" are reduced to their minor number, so "1.8"
					// becomes 8. Something like "1.x" yields null.
					return Integer.parseInt(version.substring(2));
				} catch(NumberFormatException e2) {
					// Ignore
				}
			}
		}
		return null;
	}

	// Given a specified Java version returns the next Java version that supports preview.
 	private static int getPreviewReplacementVersion(int specifiedSourceVersion) {
		// The replacement version steps up by range: 12 or below gives 14, 13 gives 15, 14 gives
		// 16, 15 and 16 give 17, and anything higher gives 21.
		if (specifiedSourceVersion <= 12) {
			return 14;
		}
		if (specifiedSourceVersion <= 13) {
			return 15;
		}
		if (specifiedSourceVersion <= 14) {
			return 16;
		}
		if (specifiedSourceVersion <= 16) {
			return 17;
		}
		return 21;
	}

	private static boolean shouldRemoveEnablePreviewOption(Integer sourceValue) {
		if (sourceValue == null) {
			warn("Have --enable-preview but no valid -source or --release argument");
			return false;
		}
		if (sourceValue >= MAX_VERSION) {
			return false;
		}
		return true;
	}

	/*
	 * Normally we replace javac's `-source` or similar option with the minimum version that is supported.
	 * 
	 * If the `--enable-preview` option is set then we instead need to replace with the minimum
	 * version which supports that option, and `--enable-preview` itself is removed from the arguments.
	 * 
 	 * Note: This function mutates `args` in place.
 	 * This function returns `true` if any changes were made, `false` otherwise.
 	 */
	private static boolean adjustSourceTargetReleaseVersions(List<String> args, String sourceValue, boolean hasEnablePreview) {
		Integer sourceVersion = parseSourceVersion(sourceValue);
        // When '--enable-preview' is present with a parseable version below MAX_VERSION, the
        // version is raised to one that supports preview and the flag is dropped. Otherwise the
        // version is only raised to MIN_VERSION.
        if (hasEnablePreview && shouldRemoveEnablePreviewOption(sourceVersion)) {
			int replacement = getPreviewReplacementVersion(sourceVersion);
			warn("--enable-preview was specified -- upgrading -source / --release to at least " + replacement);
			for (int i = 0; i < args.size(); i++) {
				String arg = args.get(i);
				if ("--enable-preview".equals(arg)) {
					// The flag is blanked in place instead of being removed, so indices stay
					// stable for callers, and the same list can be an Arrays.asList view that does
					// not support removal.
					args.set(i, "");
				}
			}
			return replaceJavaVersion(args, replacement);
        } else {
			return replaceJavaVersion(args, MIN_VERSION);
		}
	}

	/**
	 * Run the Java extractor on the given javac arguments, either in a separate JVM
	 * or in the current process.
	 */
	public static int invokeOdasaJavac(int compilerExitCode, String[] args, boolean specialSourcepathHandling, Map<String, String> addEnv) {
		try {
			String extractorTools = getExtractorTools();
			if (extractorTools == null) {
				info("The extractor tools cannot be found; CODEQL_EXTRACTOR_JAVA_ROOT is not set; skipping extraction.", 1);
				return compilerExitCode;
			}
			String logDir = System.getenv("CODEQL_EXTRACTOR_JAVA_LOG_DIR");
			if (logDir == null) {
				info("CODEQL_EXTRACTOR_JAVA_LOG_DIR is not set; skipping extraction.", 1);
				return compilerExitCode;
			}

			String scratchDir = System.getenv("CODEQL_EXTRACTOR_JAVA_SCRATCH_DIR");
			if (scratchDir == null) {
				info("CODEQL_EXTRACTOR_JAVA_SCRATCH_DIR not set; skipping extraction.", 1);
				return compilerExitCode;
			}

			info("Invoking ODASA javac with args " + Arrays.toString(args), 2);

			// Add original command line args
			List<String> indexArgs = new ArrayList<String>();

			final String addPreferSourceEnvVarName = "CODEQL_EXTRACTOR_JAVA_OPTION_ADD_PREFER_SOURCE";

			final String addPreferSourceEnvVarValue = System.getenv(addPreferSourceEnvVarName);

			// -Xprefer:source is injected unless the variable is set to something other than
			// "true"; an unset variable means it is injected.
			if(addPreferSourceEnvVarValue != null && !Boolean.valueOf(addPreferSourceEnvVarValue)) {
			    info("Environment variable " + addPreferSourceEnvVarName + " is set to false, so not injecting -Xprefer:source", 1);
			} else {
			    indexArgs.add("-Xprefer:source");
			}

            List<String> allArgs = new ArrayList<String>();
            for (String arg: args)
                allArgs.add(arg);

            String originalArgsFileName = null;
            String originalArgsFileContent = null;
            String argsFileArgs[] = null;

            // Check if the last argument is a response file and,
            // if it exists, add its content to the allArgs list
            // to allow for modifying the arguments in it as needed.
            if (args.length > 0) {
                String lastArg = args[args.length - 1];
                if (lastArg.startsWith("@")) {
                    originalArgsFileName = lastArg.substring(1);
                    File javacArgsFile = new File(originalArgsFileName);
                    if (javacArgsFile.isFile()) {
                        originalArgsFileContent = FileUtil.read(javacArgsFile);
                        // The limit of -1 keeps trailing empty strings, so joining the array back
                        // with "\n" reproduces the file's line structure exactly.
                        argsFileArgs = originalArgsFileContent.split("\n", -1);
                        for (String arg: argsFileArgs)
                            allArgs.add(arg);
                    }
                }
            }

			boolean hasJava9args = false;
			boolean hasEnablePreview = false;
			String sourceValue = null;
			String targetValue = null;
			for(int i = 0; i < allArgs.size(); i++) {
				String arg = allArgs.get(i);
				// Any '--' option, or '-m' or '-p', counts as a JDK 9+ command line. This
				// suppresses the pre-9 classpath and version injection below.
				if(arg != null && (arg.startsWith("--") || arg.equals("-m") || arg.equals("-p")))
					hasJava9args = true;
				if ("--enable-preview".equals(arg)) {
					hasEnablePreview = true;
				}
				// Later occurrences overwrite earlier ones, so the last source or target option on
				// the line wins. This matches the order in which the compiler reads them.
				String maybeSourceValue = tryGetArgumentSourceVersion(allArgs, i);
				if (maybeSourceValue != null) {
					sourceValue = maybeSourceValue;
				}
				String maybeTargetValue = tryGetArgumentTargetVersion(allArgs, i);
				if (maybeTargetValue != null) {
					targetValue = maybeTargetValue;
				}
			}
			String javaSpecVersion = System.getProperty("java.specification.version");
			String javaHome = System.getProperty("java.home");
			int specVersion = parseJavaSpecVersion(javaSpecVersion);
			// Before JDK 9, when no module-era options are present, explicit -source and -target
			// values are added. A target-only build gets -source set to its target, and an
			// existing -source is left as it is.
			if(javaSpecVersion != null && javaHome != null && specVersion < 9 && !hasJava9args) {
				if (sourceValue != null) {
					// Respect an existing -source value
				} else if (targetValue == null) {
					indexArgs.addAll(Arrays.asList("-source", javaSpecVersion, "-target", javaSpecVersion));
				} else {
					indexArgs.addAll(Arrays.asList("-source", targetValue));
				}

			}

			// Determine which JRE to use for extractor processes
			Env.OS os = Env.getOS();
			if(os != Env.OS.LINUX && os != Env.OS.WINDOWS && os != Env.OS.MACOS) {
				warn("Unsupported OS: " + os);
				return -1;
			}
			String runExtractorJDK = null;
			// Enable user to specify a trust store
			ArrayList<String> extractorJREOptions = new ArrayList<>();
			String trustStoreOverride = System.getenv("CODEQL_JAVA_EXTRACTOR_TRUST_STORE_PATH");
			boolean trustStoreSet = false;
			if (trustStoreOverride != null && !trustStoreOverride.isEmpty()) {
					extractorJREOptions.add("-Djavax.net.ssl.trustStore=" + trustStoreOverride);
					trustStoreSet = true;
			}
			// A pre-9 intercepted JVM cannot run the extractor, so the bundled platform JDK is
			// used. On 9 and later the intercepted java.home is reused, unless the extractor runs
			// in process.
			if(specVersion < 9) {
				String jdkExtractorJava = extractorTools + File.separator + System.getenv("CODEQL_PLATFORM") + File.separator + "jdk-extractor-java";
				if(!new File(jdkExtractorJava).exists()) {
					warn("Extractor JDK not found: " + jdkExtractorJava);
					return -1;
				}
				runExtractorJDK = jdkExtractorJava;
				
				// If running in buildless mode point SSL certificate store to the
				// cacerts file of the intercepted Java installation.
				
				if (buildlessMode() && !trustStoreSet) {
					Path javaHomePath = Paths.get(System.getProperty("java.home"));

					// Look directly under java.home first
					Path caCertsPath = javaHomePath.resolve("lib").resolve("security").resolve("cacerts");
					if (caCertsPath.toFile().exists()) {
						extractorJREOptions.add("-Djavax.net.ssl.trustStore=" + caCertsPath.toAbsolutePath().toString());
					} else {
						// Fall back to the `jre` directory under java.home
						caCertsPath = javaHomePath.resolve("jre").resolve("lib").resolve("security").resolve("cacerts");
						if (caCertsPath.toFile().exists()) {
							extractorJREOptions.add("-Djavax.net.ssl.trustStore=" + caCertsPath.toAbsolutePath().toString());
						} else {
							// Couldn't find the path so just warn
							warn("cacerts file not found under " + javaHomePath);
						}
					}
				}
			} else {
				if(!inProcess) {
					if(!new File(javaHome).exists()) {
						warn("Intercepted 'java.home' not found: " + javaHome);
						return -1;
					}
					runExtractorJDK = javaHome;
				}
			}

			// The intercepted JVM's class paths are passed explicitly so the extractor sees the
			// same platform classes that the pre-9 compiler used.
			if(specVersion < 9 && !hasJava9args) {
				// ensure '-bootclasspath' is there
				String envClassPath = System.getProperty("env.class.path");
				if (envClassPath != null && envClassPath.trim().length() > 0) {
					indexArgs.add("-cp");
					indexArgs.add(envClassPath);
				}
				else {
					String applicationHome = System.getProperty("application.home");
					if(applicationHome == null) {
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
				if(jvmBootclasspath != null) {
					indexArgs.add("-bootclasspath");
					indexArgs.add(jvmBootclasspath);
				}
			}

			// Original args
			indexArgs.addAll(Arrays.asList(args));

			// Change --source or --target options based on the minimum version we expect to support
			adjustSourceTargetReleaseVersions(indexArgs, sourceValue, hasEnablePreview);

			// Store the original command line arguments, since the command line may have been modified
			createOrigArgsFile(logDir, "javac", Arrays.asList(args));

			String modifiedArgsFileContent = null;
			File replacementArgsFile = null;
			
			if(originalArgsFileContent != null) {
				// We have an args file, so process it and write
				// a new args file for encoding the changed source version number.
				boolean argsFileChanged =
					adjustSourceTargetReleaseVersions(Arrays.asList(argsFileArgs), sourceValue, hasEnablePreview);
				
				if(argsFileChanged) {
					replacementArgsFile = File.createTempFile("replacement-args-file-", "" , new File(scratchDir));
					modifiedArgsFileContent = StringUtils.glue("\n", argsFileArgs);
					FileUtil.write(replacementArgsFile, modifiedArgsFileContent);
					// The response file is known to be the last original argument, and the
					// original args are appended last to indexArgs, so the final entry is that '@'
					// reference.
					indexArgs.set(indexArgs.size() - 1, "@" + replacementArgsFile.getAbsolutePath());
				}
			}
			
			// Capped before the arguments are written, so that the extractor sees the capped versions.
			boolean versionOK = checkMaxJavaVersion(specVersion, hasEnablePreview, indexArgs);
			File argsFile = createArgsFile(logDir, "javac", indexArgs);
			
			// Similarly, store the original args file and its modified version
			if(originalArgsFileContent != null) {
				FileUtil.write(new File(argsFile.getAbsolutePath() + ".aux"),
					originalArgsFileName + "\n" + "\n" + originalArgsFileContent);
				if(modifiedArgsFileContent != null) {
					FileUtil.write(new File(argsFile.getAbsolutePath() + ".aux.modified"),
						replacementArgsFile.getAbsolutePath() + "\n" + "\n" + modifiedArgsFileContent);
				}
			}

			if (logEnvironment) {
				createPropertiesFile(logDir, "javac");
				createEnvFile(logDir, "javac");
			}

			if (!versionOK)
				return -1;

			int exitCode;
			if(!inProcess) {
				info("Running ODASA build out of process...", 1);
				String executable = System.getProperty("os.name", "unknown").contains("Windows") ? "java.exe" : "java";
				executable = runExtractorJDK + File.separator + "bin" + File.separator + executable;

				List<String> cmdLine = new ArrayList<String>(Arrays.asList(executable, encoding(), "-Xms256M","-Xss8M","-Djdk.util.zip.disableZip64ExtraFieldValidation=true", "-Dsun.misc.unsafe.memory.access=allow","--add-opens","java.base/sun.reflect.annotation=ALL-UNNAMED"));
				cmdLine.addAll(extractorJREOptions);
				int ram = 0;
				String ramStr = System.getenv("CODEQL_RAM");
				if (ramStr != null) {
					try {
						ram = Integer.parseInt(ramStr);
					} catch (NumberFormatException e) {
						ram = 0;
						warn("Invalid value for CODEQL_RAM: " + ramStr);
					}
				}
				if (!buildlessMode()) {
					// divide the memory by the number of cores,
					// with a lower bound of 1024 MB
					int nProcs = Runtime.getRuntime().availableProcessors();
					ram = ram / (nProcs + 1);
					ram = Math.max(ram, 1024);
				}
				if (ram > 0)
					cmdLine.add("-Xmx" + ram + "m");

				for (String jvmArg: extractorJvmArgs)
					cmdLine.add(jvmArg);

				String extractorJar = extractorTools + File.separator + "valronix-extractor-java.jar";
				String lombokJar = extractorTools + File.separator +"lombok-javac-extend.jar";
				String classpath  = extractorJar + File.pathSeparator + lombokJar;
				cmdLine.addAll(Arrays.asList("-classpath", classpath, "com.valronix.extractor.java.JavaExtractor"));

				if (specialSourcepathHandling)
					cmdLine.add("--special-sourcepath-handling");

				cmdLine.addAll(Arrays.asList("--jdk-version", String.valueOf(specVersion),
											"--javac-args", "@@@" + argsFile.getAbsolutePath()));

				info("Process command line: " + cmdLine, 3);
				Builder b = new Builder(cmdLine, System.out, System.err);
				// JAVA_TOOL_OPTIONS is removed so the intercepting agent or options of the traced
				// build do not get applied again to the extractor JVM.
				b.removeEnvVar("JAVA_TOOL_OPTIONS");
				for(Map.Entry<String, String> entry : addEnv.entrySet())
					b.putEnvVar(entry.getKey(), entry.getValue());
				exitCode = b.execute();
			} else {
				info("Running ODASA build in process...", 0);
				Class<?> extractor = loadClass("com.valronix.extractor.java.JavaExtractor");
				List<String> cmdLine = new ArrayList<String>(Arrays.asList("--jdk-version", String.valueOf(specVersion),
																				"--javac-args",   "@@@" + argsFile.getAbsolutePath()));
				if (specialSourcepathHandling)
					cmdLine.add(0, "--special-sourcepath-handling");
				// The String[] is wrapped in an Object[], so it reaches main as its single
				// argument instead of being spread as varargs.
				runMethod(extractor, "main", allOf(String[].class), new Object[] { cmdLine.toArray(new String[0]) });
				exitCode = 0;
			}
			if(exitCode != 0)
				warn("Non-zero exit code " + exitCode + " from ODASA javac builder");

			// A failing compiler exit code takes priority. The extractor's exit code is reported
			// only when compilation itself succeeded.
			if (compilerExitCode == 0)
				return exitCode;
			return compilerExitCode;
		} catch (Exception e) {
			warn("Failed to execute ODASA javac builder: " + e);
			if(verbosity > 1)
				e.printStackTrace();
			return -1;
		}
	}

	private static boolean buildlessMode() {
		// Both the buildless flag and the classpath-from-build-files option count as buildless
		// mode, which affects the trust store and the memory sizing.
		boolean buildless = Boolean.parseBoolean(System.getenv("CODEQL_EXTRACTOR_JAVA_OPTION_BUILDLESS"))
				|| Objects.equals(System.getenv("CODEQL_EXTRACTOR_JAVA_BUILD_MODE"), "none");

		String inferDependenciesVar = System.getenv("CODEQL_EXTRACTOR_JAVA_OPTION_BUILDLESS_CLASSPATH_FROM_BUILD_FILES");
		boolean inferDependencies = Boolean.parseBoolean(inferDependenciesVar);

		return buildless || inferDependencies;
	}

	/**
	 * Mutate the provided list of command line arguments `indexArgs` to replace the
	 * '-source', '-target' and similar options if they are present and if their value is below 'newVersion'
	 * 
	 * Returns 'true' if any version was found to be lower than `newVersion` and replaced with `newVersion`.
	 */
	private static boolean replaceJavaVersion(List<String> indexArgs, int newVersion) {
		boolean anyChange = false;
		for (int i = 0; i < indexArgs.size(); i++) {

			// The source check runs first, so "--release" is treated as a source option here and
			// its value is rewritten only once.
			String option = tryGetArgumentSourceVersion(indexArgs, i);
			if (option == null) {
				option = tryGetArgumentTargetVersion(indexArgs, i);
			}

			if (option != null) {
				Integer parsedOption = parseSourceVersion(option);
				// Only versions below newVersion are raised, and values that cannot be parsed are
				// left alone. For example, "1.7" parses as 7 and with newVersion 8 it becomes "8".
				if (parsedOption != null && parsedOption < newVersion) {
					String arg = indexArgs.get(i);

					int equalsIdx = arg.indexOf('=');
					if (equalsIdx != -1) {
						// When the option and value share one argument, such as "--source=7", only
						// the part after '=' is rewritten, giving "--source=8"; otherwise the
						// value sits in the next argument and that one is replaced.
						indexArgs.set(i, arg.substring(0, equalsIdx + 1) + newVersion);
					} else {
						indexArgs.set(i + 1, Integer.toString(newVersion));
					}

					anyChange = true;
				}
			}
		}
		return anyChange;
	}

	/**
	 * Check that the Java specification version and the requested source, target and release
	 * versions are not above the maximum supported version, capping the requested versions to it.
	 * <p>
	 * If '--enable-preview' is set, lower source, target and release versions are raised to the
	 * maximum supported version; otherwise '--enable-preview' is added if the source or release
	 * version is too high.
	 */
	private static boolean checkMaxJavaVersion(int specVersion, boolean hasEnablePreview, List<String> indexArgs) {
		String srcOption = null, tgtOption = null, relOption = null; // for error reporting
		int srcVersion   = -1,   tgtVersion = -1,   relVersion = -1; // for version checking
		int length = indexArgs.size();
		for (int i = 0; i < length; i++) {
			String arg = indexArgs.get(i);
			if ("-source".equals(arg) || "--source".equals(arg)) {
				if(length > i + 1) {
					srcOption  = indexArgs.get(i + 1);
					srcVersion = parseJavaSpecVersion(srcOption);
					if(srcVersion > MAX_VERSION)
						indexArgs.set(i + 1, String.valueOf(MAX_VERSION));
				}
			}
			if ("-target".equals(arg) || "--target".equals(arg)) {
				if(length > i + 1) {
					tgtOption  = indexArgs.get(i + 1);
					tgtVersion = parseJavaSpecVersion(tgtOption);
					if(tgtVersion > MAX_VERSION)
						indexArgs.set(i + 1, String.valueOf(MAX_VERSION));
				}
			}
			// a too high '--release' is replaced by '-source' and '-target'
			if ("--release".equals(arg)) {
				if(length > i + 1) {
					relOption  = indexArgs.get(i + 1);
					relVersion = parseJavaSpecVersion(relOption);
					// A '--release' above the maximum is rewritten in place to "-source
					// MAX_VERSION", and a matching "-target" pair is appended after it.
					if(relVersion > MAX_VERSION) {
						indexArgs.set(i, "-source");
						indexArgs.set(i + 1, String.valueOf(MAX_VERSION));
						// Appending grows the list, but `length` was captured before the loop, so
						// the appended pair is never scanned again.
						indexArgs.add("-target");
						indexArgs.add(String.valueOf(MAX_VERSION));
					}
				}
			}
		}

		boolean checkVersion = true;
		// Only the first version found to be too high is reported. Any of them makes the check
		// fail, and the caller then skips extraction with -1.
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

		// With preview enabled, any version found below MAX_VERSION is overridden by appending a
		// later option at MAX_VERSION. It relies on the later duplicate winning.
		if(hasEnablePreview) {
			if(srcOption != null && srcVersion < MAX_VERSION) {
				indexArgs.add("-source");
				indexArgs.add(String.valueOf(MAX_VERSION));
			}
			if(tgtOption != null && tgtVersion < MAX_VERSION) {
				indexArgs.add("-target");
				indexArgs.add(String.valueOf(MAX_VERSION));
			}
			if(relOption != null && relVersion < MAX_VERSION) {
				indexArgs.add("--release");
				indexArgs.add(String.valueOf(MAX_VERSION));
			}
		} else if (srcVersion > MAX_TOLERATED_VERSION || relVersion > MAX_TOLERATED_VERSION) {
			indexArgs.add("--enable-preview");
		}
		return checkVersion;
	}

	private static int parseJavaSpecVersion(String javaSpecVersion) {
		try {
			// "1.9" and "1.10" are mapped explicitly. Any other non-integer, including "1.8",
			// returns -1, which every version threshold here treats as below the limit.
			if("1.9".equals(javaSpecVersion))
				return 9;
			if("1.10".equals(javaSpecVersion))
				return 10;
			return Integer.parseInt(javaSpecVersion);
		} catch(NumberFormatException e) {
			Exceptions.ignore(e, "Java specification version prior to JDK 9.");
			return -1;
		}
	}

	private static File createEnvFile(String logDir, String compiler) throws FileNotFoundException {
		List<String> env = new ArrayList<String>();
		for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
			String key = entry.getKey();
			// Values are written only for relevant keys, unless verbosity is above 1. Other keys
			// are listed by name only.
			env.add(key + (relevantEnvVar(key) || verbosity > 1 ? "=" + entry.getValue() : ""));
		}
		Collections.sort(env);
		return createFile(logDir, compiler, env, ".env");
	}

	private static File createPropertiesFile(String logDir, String compiler)
			throws FileNotFoundException {
		List<String> properties = new ArrayList<String>();
		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			Object key = entry.getKey();
			properties.add(key + (relevantSysProp(key.toString()) || verbosity > 1 ? "=" + entry.getValue() : ""));
		}
		Collections.sort(properties);
		return createFile(logDir, compiler, properties, ".properties");
	}

	private static File createOrigArgsFile(String logDir, String compiler, List<String> contents) throws FileNotFoundException {
		return createFile(logDir, compiler, contents, ".orig");
	}

	private static File createArgsFile(String logDir, String compiler, List<String> contents) throws FileNotFoundException {
		return createFile(logDir, compiler, contents, ".args");
	}

	private static File createFile(String logDir, String compiler, List<String> contents,
			String extension) throws FileNotFoundException {
		// The 'ext' directory holds files outside of the source tree, e.g.
		// files holding environment variables.
		File extDir = new File(logDir, "ext");
		extDir.mkdirs();

		// A unique name is used so that repeated compiler invocations never overwrite each other's
		// log files.
		File file = FileUtil.createUniqueFile(extDir, compiler + extension).getAbsoluteFile();
		FileOutputStream fileDescriptor = null;
		PrintStream writer = null;
		try {
			fileDescriptor = new FileOutputStream(file);
			writer = new PrintStream(fileDescriptor);
			for (String line : contents)
				writer.println(line.replace("\n", "\\n"));
		} finally {
			FileUtil.close(writer);
			FileUtil.close(fileDescriptor);
		}
		return file;
	}

	private static final Set<String> ENV_KEYS = Collections.unmodifiableSet(
			new LinkedHashSet<String>(Arrays.asList("PATH",
													"PWD"))
	);

	private static final Set<String> ENV_KEY_PREFIXES = Collections.unmodifiableSet(
			new LinkedHashSet<String>(Arrays.asList("ODASA_",
													"VALRONIX_",
													"JAVA_",
													"CODEQL_"))
	);

	private static final Set<String> PROP_KEYS = Collections.unmodifiableSet(
			new LinkedHashSet<String>(Arrays.asList("application.home",
													"line.separator",
													"path.separator",
													"user.dir",
													"user.home"))
	);

	private static final Set<String> PROP_KEY_PREFIXES = Collections.unmodifiableSet(
			new LinkedHashSet<String>(Arrays.asList("file.",
													"java.",
													"jdk.",
													"os.",
													"sun."))
	);

	private static boolean relevantEnvVar(String key) { return relevantKey(key, ENV_KEYS, ENV_KEY_PREFIXES); }

	private static boolean relevantSysProp(String key) { return relevantKey(key, PROP_KEYS, PROP_KEY_PREFIXES); }

	private static boolean relevantKey(String key, Set<String> relevantKeys, Set<String> relevantPrefixes) {
		if (relevantKeys.contains(key))
			return true;
		for (String prefix : relevantPrefixes) {
			if (key.startsWith(prefix))
				return true;
		}
		return false;
	}

	/**
	 * Create an array of classes given as the parameters.
	 * Exists only to simplify the construction of class arrays for invoking reflective methods
	 * by enabling <code>allOf(XX.class, YY.class)</code>.
	 *
	 * @param objects Comma separated list of objects.
	 *
	 * @return An array of all the passed classes.
	 */
	public static Class<?>[] allOf(Class<?>... objects) {
		return objects;
	}

	public static void info(String msg, int level) {
		if (verbosity >= level)
			System.out.println(msg);
	}

	public static void warn(String msg) {
		System.err.println("[ODASA Javac] " + msg);
	}

	public static String encoding() {
		return "-Dfile.encoding="  + Charset.defaultCharset();
	}

	private static class Env {
		public static String getOSName() {
			return System.getProperty("os.name");
		}

		private enum OS { WINDOWS, LINUX, MACOS, UNKNOWN_UNIX, UNKNOWN }

		public static OS getOS() {
			String name = getOSName();

			if(name == null)
				return OS.UNKNOWN;

			if(name.contains("Windows"))
				return OS.WINDOWS;

			if(name.contains("Mac OS X"))
				return OS.MACOS;

			if(name.contains("Linux"))
				return OS.LINUX;

			// Any unrecognized non-null OS name is classed as UNKNOWN_UNIX, which invokeOdasaJavac
			// rejects.
			return OS.UNKNOWN_UNIX;
		}
	}

	/** Accepts files whose name ends with '.jar'. */
	public static final FilenameFilter jarFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			// The match ignores case, so ".JAR" is accepted too.
			return name.toLowerCase().endsWith(".jar");
		}
	};

	/**
	 * Property to indicate that the Java extractor is running inside the Scala extractor.
	 */
	public static final String IN_SCALA_EXTRACTOR_PROPERTY = "valronix.extractor.scala.inextractor";

	// Bounds on the supported Java versions.
    private static final int MAX_TOLERATED_VERSION = 25;
	/**
	 * The supported range runs from MIN_VERSION to MAX_VERSION. Lower versions are raised and
	 * higher ones are capped or rejected via MAX_TOLERATED_VERSION.
	 */
	private static final int MAX_VERSION = 25;
	private static final int MIN_VERSION = 8;
}
