package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;
import com.valronix.extractor.java.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Intercept calls to the {@code getTask} method of {@link
 * com.sun.tools.javac.api.JavacTool}, in order to gain access to the command-line
 * arguments, which have already been preprocessed for us.
 */
public class JavacToolInterceptor extends Interceptor {
	// Descriptor prefix of JavacTool.getTask(Writer out, JavaFileManager fileManager,
	//	        DiagnosticListener<? super JavaFileObject> diagnosticListener,
	//	        Iterable<String> options, Iterable<String> classes,
	//	        Iterable<? extends JavaFileObject> compilationUnits, ...)
	private static final String GET_TASK_SIGNATURE_PREFIX = "(Ljava/io/Writer;Ljavax/tools/JavaFileManager;Ljavax/tools/DiagnosticListener;Ljava/lang/Iterable;Ljava/lang/Iterable;Ljava/lang/Iterable;";

	@Override
	public boolean interceptType(String binaryTypeName) {
			// Both the tool and the task types are loaded so that getTask and call/doCall can be
			// hooked, but only when Java extraction is enabled.
			return (isJavacTool(binaryTypeName) || isJavacTask(binaryTypeName)) && javaEnabled();
	}

	private boolean isJavacTool(String binaryTypeName) {
		return binaryTypeName.equals("com/sun/tools/javac/api/JavacTool");
	}

	private boolean isJavacTask(String binaryTypeName) {
		return binaryTypeName.equals("com/sun/source/util/JavacTask") ||
			binaryTypeName.equals("com/sun/tools/javac/api/JavacTaskImpl");
	}

	@Override
	public Interception intercept(String binaryTypeName, Set<String> classMembers,
								  String methodName, String methodDescriptor,
								  boolean before) {
		// Only the after-hooks are installed. Both the getTask hook and the call hook need the
		// return value.
		if (before) {
			// We're only interested in the after call.
			return null;
		}

		// Hook the `call` method in com.sun.source.util.JavacTask
		// after it returns, so that the compilation result is
		// known when the extractor is invoked.
		if (isJavacTask(binaryTypeName) &&
				methodName.equals("call") &&
				methodDescriptor.equals("()Ljava/lang/Boolean;")) {
			info(3, "Instrumenting " + binaryTypeName + "." + methodName + methodDescriptor);
			return new Interception("com/valronix/extractor/java/interceptors/JavacToolInterceptor",
					         "Boolean CompilationTask_call_after(Boolean,Object)",
					         CallWith.THIS);
		}
		if (isJavacTask(binaryTypeName) &&
				methodName.equals("doCall") &&
				methodDescriptor.equals("()Lcom/sun/tools/javac/main/Main$Result;")) {
			info(3, "Instrumenting " + binaryTypeName + "." + methodName + methodDescriptor);
			return new Interception("com/valronix/extractor/java/interceptors/JavacToolInterceptor",
					"void CompilationTask_doCall_after(Object,Object)",
					CallWith.STACK_TOP, CallWith.THIS);
		}

		// Intercept JavacTool.getTask to record the arguments of the task.
		info(3, "Considering " + binaryTypeName + "." + methodName + methodDescriptor);
		if (isJavacTool(binaryTypeName) &&
				methodName.equals("getTask")) {
			// The last arguments are varargs `T...` and there are different numbers
			// of them depending on which getTask() overload is called.
			if (methodDescriptor.startsWith(GET_TASK_SIGNATURE_PREFIX)) {
			        return new Interception("com/valronix/extractor/java/interceptors/JavacToolInterceptor",
		       				"void getTask(Object, Object[])", CallWith.STACK_TOP, CallWith.ALL_ARGS_AS_ARRAY);
			} else {
				info(3, "Not instrumenting getTask method: Signature differs.\n" +
						"\t- wanted:  " + GET_TASK_SIGNATURE_PREFIX + "...\n" +
						"\t- but got: " + methodDescriptor);
			}
		}
		info(3, this + ": Not instrumenting method " + binaryTypeName + "." + methodName + methodDescriptor);
		return null;
	}

	// Maps between javac JavacTask objects and command-line argument arrays.
	// Must be weak, otherwise we keep around compiler data structures.
	private static final Map<Object,ArrayList<String>> task2Args = new WeakHashMap<Object,ArrayList<String>>();

	// Maps between javac JavacTask objects and a boolean indicating whether
	// or not the FileManager passed to JavacTool.getTask was a proxy object.
	private static final Map<Object,Boolean> task2ProxyFm = new WeakHashMap<Object,Boolean>();

	/**
	 * This maps tasks to the Bazel file manager recorded in getTask. It is weak for the same
	 * reason as the maps above.
	 */
	private static final Map<Object, Object> task2Fm = new WeakHashMap<Object, Object>();

	private static boolean looksLikeErrorProne(String path) {
		String pre = "WrappedJavaFileObject[";
		if (path.startsWith(pre)) {
			path = path.substring(pre.length());
		}
		// The optional "WrappedJavaFileObject[" prefix is removed first, so both wrapped and
		// unwrapped forms are recognised.
		return path.startsWith("com.google.errorprone.fixes.SuggestedFixes");
	}

	private static class FoundMethod {
		private boolean wasAccessible;
		public final Method method;
		public FoundMethod(Method method, boolean wasAccessible) {
			this.method = method;
			this.wasAccessible = wasAccessible;
		}
		/**
		 * This only resets accessibility that this lookup turned on, so methods that were already
		 * accessible stay untouched.
		 */
		public void release() {
			if (!wasAccessible) {
				method.setAccessible(false);
			}
		}
	}

	/**
	 * This searches the class, then its superclasses, then its interfaces, depth first, for a
	 * public method. The searched set stops revisits of interfaces reached by more than one route.
	 * The method is returned made accessible, and the caller must call release() to undo that.
	 */
	private static FoundMethod findAccessibleMethod(Class<?> clz, String methodName, Class<?>[] parameterTypes, Set<Class<?>> searched) {
		if (!searched.add(clz)) return null;
		Method m;
		try {
			m = clz.getMethod(methodName, parameterTypes);
		}
		catch(NoSuchMethodException e) {
			m = null;
		}
		if (m != null) {
			boolean wasAccessible = m.isAccessible();
			if (!wasAccessible) {
				try {
					// Public methods of non-public classes can't be invoked reflectively until
					// setAccessible succeeds. If it throws, the search moves on to supertypes,
					// where the same method may be declared in a public type.
					m.setAccessible(true);
				}
				catch (Exception e) {
					m = null;
				}
			}
			if (m != null) {
				return new FoundMethod(m, wasAccessible);
			}
		}
		// try superclass
		Class<?> sc = clz.getSuperclass();
		if (sc != null) {
			FoundMethod scResult = findAccessibleMethod(sc, methodName, parameterTypes, searched);
			if (scResult != null) return scResult;
		}
		// try interfaces
		Class<?> ifs[] = clz.getInterfaces();
		if (ifs != null) {
			for (Class<?> i : ifs) {
				FoundMethod ifResult = findAccessibleMethod(i, methodName, parameterTypes, searched);
				if (ifResult != null) return ifResult;
			}
		}
		return null;
	}

	private static FoundMethod findAccessibleMethod(Class<?> clz, String methodName, Class<?> ...parameterTypes) {
		Set<Class<?>> searched = new LinkedHashSet<Class<?>>();
		return findAccessibleMethod(clz, methodName, parameterTypes, searched);
	}

	private static Path getFilesScratchDir() {
		String scratchDir = System.getenv("CODEQL_EXTRACTOR_JAVA_SCRATCH_DIR");
		if (scratchDir == null) {
			info(1, "CODEQL_EXTRACTOR_JAVA_SCRATCH_DIR not set");
			return null;
		}
		Path result = Paths.get(scratchDir, "agent-javac-tool-source-files");
		result.toFile().mkdirs();
		return result;
	}

	/*
	 * Called after the analyzer completes a `getTask`
	 * call. Records the options and source files of
	 * the returned task.
	 */
	@InterceptionMethod
	public static void getTask(Object task, Object[] arguments) {
		// Only record the first set of arguments for a task.
		if (task2Args.containsKey(task)) return;

		// Is the FileManager object a proxy?
		boolean proxyFileManager = false;
		// The arguments follow getTask's order: index 1 is the file manager, 3 is the options and
		// 5 is the compilation units.
		Object fmArg = arguments[1];
		Class<?> fmClass = fmArg.getClass();
		if (fmClass.getName().equals("com.sun.tools.javac.api.ClientCodeWrapper$WrappedStandardJavaFileManager")) {
			// look deeper into the WrappedStandardJavaFileManager object
			try {
				Field f = fmClass.getSuperclass().getDeclaredField("clientJavaFileManager");
				f.setAccessible(true);
				String fmName = f.get(fmArg).getClass().getName();
				// A proxy file manager is passed to the extractor as a flag when the task
				// completes.
				if (fmName.startsWith("com.sun.proxy.$Proxy")) {
					proxyFileManager = true;
				}
			} catch (NoSuchFieldException e) {
				warn(1, "Could not find 'clientJavaFileManager' field: " + e);
			} catch (IllegalAccessException e) {
				warn(1, "Could not access 'clientJavaFileManager' field: " + e);
			}
		} else if (fmClass.getName().equals("com.google.devtools.build.buildjar.javac.BlazeJavacMain$ClassloaderMaskingFileManager")) {
			// This is a bazel file manager.
			// save the file manager arg
			info(3, "Recording Bazel file manager argument.");
			// The Bazel file manager keeps paths in its locations rather than in options.
			// processFm recovers them after a successful call.
			task2Fm.put(task, fmArg);
		}

		@SuppressWarnings("unchecked")
		Iterable<?> options = (Iterable<?>) arguments[3];
		@SuppressWarnings("unchecked")
		Iterable<?> compilationUnits = (Iterable<?>) arguments[5];

		info(2, "Intercepted JavacTool.getTask: " + options);
		ArrayList<String> args = new ArrayList<String>();
		if (options != null) {
			for (Object option : options) {
				args.add((String)option);
			}
		}
		if (compilationUnits != null) {
			String prefix = "SimpleFileObject[";
			String suffix = "]";
			// FileObject.toUri returns a URI that might be relative to
			// the current working directory.
			URI cwd = new File("").toURI();
			for (Object file : compilationUnits) {
				Class<?> fileObjectClass = file.getClass();
				FoundMethod toUriMethod = null;
				String fileToString = file.toString();
				// One Error-Prone suggested-fix file object marks the whole task. The null entry
				// makes CompilationTask_call_after skip extraction and pass the compiler result
				// through.
				if (fileToString != null && looksLikeErrorProne(fileToString)) {
					info(3, "Ignoring file object " + fileToString + " that looks like it came from an Error-Prone fix evaluation");
					// Mark the task so that it is not extracted later on.
					task2Args.put(task, null);
					return;
				}
				String path = null;

				try {
					toUriMethod = findAccessibleMethod(fileObjectClass, "toUri");
					if (toUriMethod != null) {
						URI uri;
						try {
							uri = (URI) toUriMethod.method.invoke(file);
						} finally {
							toUriMethod.release();
						}
						try {
							// Resolving against the working directory turns a relative URI into an
							// absolute one. new File(URI) then rejects non-file URIs with
							// IllegalArgumentException, and the path stays null.
							path = new File(cwd.resolve(uri)).getPath();
						} catch (IllegalArgumentException e) {
							warn(1, "Failed to convert " + uri + " to file: " + e);
						}
					}
				} catch (Exception e) {}

				if (path == null) {
					warn(1, "Failed to call FileObject.toUri against " + file);

					// Fall back to parsing the path out of the string form
					// of the file object, e.g. SimpleFileObject[path].
					if (fileToString != null && fileToString.startsWith(prefix) && fileToString.endsWith(suffix)) {
						// This strips the wrapper, e.g. "SimpleFileObject[src/A.java]" becomes
						// "src/A.java".
						path = fileToString.substring(prefix.length(), fileToString.length() - suffix.length());
					} else {
						warn(1, "Unable to parse a path out of " + file);
					}
				}

				// This is the last resort when neither toUri nor the string form yields a path.
				// The source text is copied into the scratch directory so the extractor has a real
				// file to read.
				if (path == null && fileToString != null) {
					CharSequence charContent = null;
					try {
						FoundMethod getCharContent = findAccessibleMethod(fileObjectClass, "getCharContent", boolean.class);
						// getCharContent(true) asks for the content while ignoring encoding
						// errors. If no such method is found, the null result ends up in the catch
						// below, so charContent stays null and the file is dropped.
						charContent = (CharSequence) getCharContent.method.invoke(file, true);
					} catch (Exception e) {
						warn(1, "Failed to call FileObject.getCharContent against " + file);
					}
					if (charContent != null) {
						try {
							String guessedFileName = null;
							int lastSlashIdx = fileToString.lastIndexOf("/");
							if (lastSlashIdx != -1) {
								int javaSuffixIdx = fileToString.indexOf(".java", lastSlashIdx);
								if (javaSuffixIdx != -1) {
									// The name runs from just after the last '/' to the end of the
									// first ".java" after it, with 5 being the length of ".java".
									// For example "Foo[/a/b/C.java]" gives "C.java".
									guessedFileName = fileToString.substring(lastSlashIdx + 1, javaSuffixIdx + 5);
								}
							}
							if (guessedFileName != null) {
								// Each file gets its own fresh temporary directory, so two sources
								// with the same simple name cannot overwrite each other. If the
								// scratch variable is unset, the null directory is passed to
								// createTempDirectory.
								Path tempDir = Files.createTempDirectory(getFilesScratchDir(), null);
								Path filePath = tempDir.resolve(guessedFileName);
								try (FileWriter fw = new FileWriter(filePath.toFile());
									 BufferedWriter bufWriter = new BufferedWriter(fw)) {
									// This writes through the FileWriter directly rather than the
									// BufferedWriter. Both are closed by try-with-resources,
									// buffered writer first.
									fw.write(charContent.toString());
								}
								path = filePath.toAbsolutePath().toString();
							} else {
								warn(1, "Failed to guess a filename for " + fileToString);
							}
						} catch (Exception e) {
							warn(1, "Failed to copy contents of " + file + " to a temporary file: " + e.toString());
						}
					}
				}
				if (path != null) {
				    args.add(path);
				}
			}
		}
		task2Args.put(task, args);
		task2ProxyFm.put(task, proxyFileManager);
	}

	private static List<String> processFm(Object fmArg) {
		List<String> fileMgrJavacArgs = new ArrayList<String>();

		try {
			Class<?> fmClass = fmArg.getClass();
			List<Object> locationObjs = new ArrayList<Object>();

			// The field is read two superclasses up. A different class hierarchy makes this throw
			// NoSuchFieldException, which yields an empty list.
			Field f = fmClass.getSuperclass().getSuperclass().getDeclaredField("locations");
			f.setAccessible(true);
			Object locations = f.get(fmArg);

			Field handlerField = locations.getClass().getDeclaredField("handlersForLocation");
			handlerField.setAccessible(true);
			Object handlers = handlerField.get(locations);

			if (handlers instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) handlers;
				for (Object l : map.keySet()) {
					locationObjs.add(l);
				}
			}

			// getLocation is a StandardJavaFileManager method and might be
			// hidden but we have a FileManager
			Method[] methods = fmClass.getSuperclass().getDeclaredMethods();

			for (Method m : methods) {
				if ("getLocation".equals(m.getName())) {
					for (Object sl : locationObjs) {
						String javacOption = convertStandardLocationToJavacOption(sl.toString());
						if (javacOption != null) {
							m.setAccessible(true);
							Object pathIterable = null;
							try {
								pathIterable = m.invoke(fmArg, sl);
								if (pathIterable instanceof Iterable) {
									Iterable<?> paths = (Iterable<?>) pathIterable;
									// The separator also starts the value, so a classpath of /a
									// and /b becomes ":/a:/b:" on Unix, with leading and trailing
									// separators.
									StringBuilder sb = new StringBuilder(File.pathSeparator);
									for (Object p : paths) {
										if (p instanceof File) {
											String absPath = ((File)p).getAbsolutePath();
											sb.append(absPath);
											sb.append(File.pathSeparator);
										} else {
											warn(1, "Expected File instead of: " + p.getClass());
										}
									}
									// Each location becomes an option/value pair, such as
									// "-classpath" followed by the joined paths.
									fileMgrJavacArgs.add(javacOption);
									fileMgrJavacArgs.add(sb.toString());
								} else if (pathIterable != null) {
									warn(1, "Expected Iterable instead of: " + pathIterable.getClass());
								}
							} catch (InvocationTargetException e) {
								warn(1, "File manager method invocation completed abnormally for " + sl + ": " + e);
							}
						} else {
							warn(1, "Ignoring unknown file manager option: " + sl);
						}
					}
				}
			}
			return fileMgrJavacArgs;
		} catch (NoSuchFieldException e) {
			warn(1, "Could not find file manager locations field: " + e);
		} catch (IllegalAccessException e) {
			warn(1, "Could not access file manager field or method: " + e);
		}
		return new ArrayList<String>();
	}

	/**
	 * This matches the toString of a standard location against a fixed name. Unknown names return
	 * null and are skipped with a warning.
	 */
	private static String convertStandardLocationToJavacOption (String standardLocation) {
		if ("CLASS_OUTPUT".equals(standardLocation)) {
			return "-d";
		} else if ("SOURCE_OUTPUT".equals(standardLocation)) {
			return "-s";
		} else if ("NATIVE_HEADER_OUTPUT".equals(standardLocation)) {
			return "-h";
		} else if ("CLASS_PATH".equals(standardLocation)) {
			return "-classpath";
		} else if ("SOURCE_PATH".equals(standardLocation)) {
			return "-sourcepath";
		} else if ("PLATFORM_CLASS_PATH".equals(standardLocation)) {
			return "-bootclasspath";
		} else if ("ANNOTATION_PROCESSOR_PATH".equals(standardLocation)) {
			return "-processorpath";
		} else {
			return null;
		}
	}

        /**
         * Called after CompilationTask.call has run to return the compilation
         * result. We call javac with the commandline arguments previously retrieved
         * in getTask(), using the given result to adjust our exit status.
         */
        @InterceptionMethod
        public static Boolean CompilationTask_call_after(Boolean callResult, Object thiz) {
                ArrayList<String> args = task2Args.get(thiz);
                Boolean proxyFm = task2ProxyFm.get(thiz);
                Object fmArg = task2Fm.get(thiz);

                if (args != null) {
                	// The entry is cleared before extraction, so a second call on the same task
                	// takes the already-handled branch and returns the compiler result unchanged.
                	task2Args.put(thiz, null);

                    // if the compiler reported an error, do not call the extractor since
                    // the file does not compile.
                    if (callResult != null && callResult) {
						if (fmArg != null) {
							// TODO: This might leave out access to
							// certain archives (e.g., src.jar, etc.).
							// The file manager arguments go before the
							// original arguments.
							List<String> fileMgrArgs = processFm(fmArg);
							// File manager options are put first, so the original options appear
							// after them.
							ArrayList<String> newArgs = new ArrayList<String>(fileMgrArgs);
							newArgs.addAll(args);
							args = newArgs;
						}

				// This branch only runs when callResult is true, so the status passed is always 0.
				// The call's return value replaces the compiler result.
				int result = Utils.invokeOdasaJavac(callResult ? 0 : 1, args.toArray(new String[args.size()]), proxyFm != null && proxyFm);
                        		return result == 0;
                    } else {
                        warn(1, "Not invoking Java extractor for failed 'CompilationTask.call'.");
                        return callResult;
                    }
                } else {
                    // The task was either already handled or never seen by getTask: either way the
                    // compiler's result stands.
                    return callResult;
                }
        }

	@InterceptionMethod
	public static void CompilationTask_doCall_after(Object callResult, Object thiz) {
		// The doCall method returns an enum value such as Result.OK, but it is
		// passed as an Object, so we compare its string form.
		CompilationTask_call_after(Objects.toString(callResult).equals("OK"), thiz);
	}
}
