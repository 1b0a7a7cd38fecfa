package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;
import com.valronix.extractor.java.StringUtils;
import com.valronix.extractor.java.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hooks the end of Jasper's JDT-based JSP compilation and replays the generated servlet source
 * through the Java extractor with javac-style arguments.
 */
public class JasperJdtInterceptor extends Interceptor {

	private static final String BINARY_NAME = "com/valronix/extractor/java/interceptors/JasperJdtInterceptor";

	private static final String JASPER_COMPILER_BINARY_NAME = "org/apache/jasper/compiler/Compiler";
	private static final String JASPER_JDT_COMPILER_BINARY_NAME = "org/apache/jasper/compiler/JDTCompiler";

	public boolean interceptType(String binaryTypeName) {
		return interceptJasperType(binaryTypeName);
	}

	private boolean interceptJasperType(String binaryTypeName) {
		return binaryTypeName.equals(JASPER_JDT_COMPILER_BINARY_NAME);
	}

	/**
	 * Only generateClass in either descriptor form matches, and only the after-call hook, so the
	 * servlet source already exists when the extractor runs.
	 */
	public Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName, String methodDescriptor, boolean before) {
		if (interceptJasperType(binaryTypeName))
			if (binaryTypeName.equals(JASPER_JDT_COMPILER_BINARY_NAME) &&
					methodName.equals("generateClass") && ((methodDescriptor.equals("(Ljava/util/Map;)V")
							|| methodDescriptor.equals("([Ljava/lang/String;)V"))) &&
					!before)
				return new Interception(BINARY_NAME, "void invokeJavaExtractor(Object)", Interceptor.CallWith.THIS);
		return null;
	}

	@InterceptionMethod
	public static void invokeJavaExtractor(Object jasperJdt) {
		Map<String, String> addEnv = new LinkedHashMap<String, String>();
		String[] cmdArgs = constructJavacArgs(jasperJdt, addEnv);
		if (cmdArgs != null) {
			info(1, "Intercepted Jasper JDTCompiler. JSP webapp root URI: "
					+ addEnv.get("CODEQL_EXTRACTOR_JAVA_JSP_ROOT_URI") + " -- Compiler arguments: " + StringUtils.glue(" ", cmdArgs));
			Utils.invokeOdasaJavac(0, cmdArgs, false, addEnv);
		} else {
			warn(1, "Could not construct javac arguments for Jasper ECJ interception");
		}
	}

	/**
	 * Given an object introspects it for fields like the absolute Java root and the
	 * classpath, and constructs the corresponding javac arguments. It also records
	 * in `addEnv` environment variables to indicate the root URI and the output
	 * directory.
	 */
	private static String[] constructJavacArgs(Object jasperJdt, Map<String, String> addEnv) {
		List<String> args = new ArrayList<String>();
		Class<?> jasperJdtClass = jasperJdt.getClass();
		try {
			String expectedJasperJdtClassName = JASPER_COMPILER_BINARY_NAME.replaceAll("/", ".");
			// Walk up the class hierarchy to find the Jasper compiler class, which holds
			// the compilation context
			do {
				// The check starts with the object's own class, so an instance of the Compiler
				// class itself is accepted too.
				if (jasperJdtClass.getName().equals(expectedJasperJdtClassName))
					break;
				jasperJdtClass = jasperJdtClass.getSuperclass();
			} while (jasperJdtClass != null);
			if (jasperJdtClass == null) {
				warn(1, "Failed to find Jasper class with qualified name: " + expectedJasperJdtClassName);
				return null;
			} else {
				Field contextField = jasperJdtClass.getDeclaredField("ctxt");
				contextField.setAccessible(true);
				List<URL> allUrls = new ArrayList<URL>();
				try {
					Object objContext = contextField.get(jasperJdt);
					Class<?> objContextClass = objContext.getClass();
					if ("org.apache.jasper.JspCompilationContext".equals(objContext.getClass().getName()))  {
						// It's the compilation context
						Method getOptionsMethod = objContextClass.getMethod("getOptions");
						Object options = getOptionsMethod.invoke(objContext);
						// The public getters are resolved on the runtime options class, which has
						// them itself or from a superclass such as JspC; the uriRoot field is
						// looked up from that class upwards.
						Class<?> optionsClass = options.getClass();
						Method getCompilerSourceVmMethod = optionsClass.getMethod("getCompilerSourceVM");
						Object sourceVM = getCompilerSourceVmMethod.invoke(options);
						Method getCompilerTargetVmMethod = optionsClass.getMethod("getCompilerTargetVM");
						Object targetVM = getCompilerTargetVmMethod.invoke(options);
						Method getJavaEncodingMethod = optionsClass.getMethod("getJavaEncoding");
						Object javaEncoding = getJavaEncodingMethod.invoke(options);
						Method getScratchDirMethod = optionsClass.getMethod("getScratchDir");
						Object outputDir = getScratchDirMethod.invoke(options);
						// The destination and root URI go into addEnv before any argument is
						// built; each is left out when the options have none.
						if (outputDir != null)
							addEnv.put("CODEQL_EXTRACTOR_JAVA_JSP_DEST_DIR", outputDir.toString());
						// Record the webapp web root as the root URI
						Field uriRootField = findDeclaredField(optionsClass, "uriRoot");
						uriRootField.setAccessible(true);
						Object uriRoot = uriRootField.get(options);
						if (uriRoot != null)
							addEnv.put("CODEQL_EXTRACTOR_JAVA_JSP_ROOT_URI", uriRoot.toString());
						// To determine the classpath we need to get the classpath from the classloaders
						// that defined the JSP servlet.
						Method jspLoaderMethod = objContextClass.getMethod("getJspLoader");
						Object clsLoader = jspLoaderMethod.invoke(objContext);
						Class<?> clsLoaderClass = clsLoader.getClass();
						List<URL> urls = null;
						while (clsLoader != null) {
							// Collect the classpath of this loader and its parents; give up if
							// the classpath of a loader cannot be determined.
							urls = getLoaderClasspath(clsLoader);
							if (urls == null) {
								warn(1, "Failed to obtain classpath from class loader for Jasper ECJ compilation");
								return null;
							}
							// Inserting at index 0 puts each parent loader's entries ahead of its
							// child's, so the final classpath runs from the outermost ancestor
							// down to the JSP loader.
							allUrls.addAll(0, urls);
							// The method is looked up on the JSP loader's class, not the current
							// loader's class, so every parent must also expose a public getParent
							// reachable through that class.
							Method getParentMethod = clsLoaderClass.getMethod("getParent");
							clsLoader = getParentMethod.invoke(clsLoader);
						}
						List<String> classpathList = new ArrayList<String>();
						for (URL url : allUrls)
							if ("file".equals(url.getProtocol())) {
								File fileFromURL = getFileFromURL(url);
								// One undecodable file URL abandons the whole interception rather
								// than dropping that entry.
								if (fileFromURL == null)
									return null;
								classpathList.add(fileFromURL.getAbsolutePath());
							} else
								warn(1, "Unexpected URL protocol: " + url.getProtocol());
						Method getServletJavaFileNameMethod = objContextClass.getMethod("getServletJavaFileName");
						String filename = (String) getServletJavaFileNameMethod.invoke(objContext); // use the same
																									// file name as
																									// Jasper ECJ
						if (sourceVM instanceof String) {
							String source = (String) sourceVM;
							if (source.length() > 0) {
								args.add("-source");
								args.add(source);
							}
						}
						if (targetVM instanceof String) {
							String target = (String) targetVM;
							if (target.length() > 0) {
								args.add("-target");
								args.add(target);
							}
						}
						if (javaEncoding instanceof String) {
							String encoding = (String) javaEncoding;
							if (encoding.length() > 0) {
								args.add("-encoding");
								args.add(encoding);
							}
						}
						// The -d flag is added only when the scratch directory is a File, even
						// though its toString is recorded in the environment unconditionally.
						if (outputDir instanceof File) {
							File destDir = (File) outputDir;
							args.add("-d");
							args.add(destDir.getAbsolutePath());
						}
						if (classpathList.size() > 0) {
							args.add("-cp");
							args.add(StringUtils.glue(File.pathSeparator, classpathList));
						}
						if (filename != null) {
							args.add(filename);
						}
						return args.toArray(new String[0]);
					} else {
						warn(1, "Field has unexpected type: " + objContext.getClass());
					}
				} catch (IllegalAccessException e) {
					warn(1, "Illegal access: " + e);
				} catch (NoSuchMethodException e) {
					warn(1, "Non-existing method: " + e);
				} catch (IllegalArgumentException e) {
					warn(1, "Illegal argument: " + e);
				} catch (InvocationTargetException e) {
					warn(1, "Invocation error: " + e);
				} finally {
					try {
						// Accessibility is turned off again whether or not the reflective reads
						// succeeded.
						contextField.setAccessible(false);
					} catch (SecurityException e) {
						warn(1, "Failed to reset field accessibility: " + e);
					}
				}
			}
		} catch (NoSuchFieldException e) {
			warn(1, "Failed to find field: " + e);
		} catch (SecurityException e) {
			warn(1, "Failed to make field accessible: " + e);
		}
		// Reflection failures caught above return null, so the caller does not run the extractor.
		return null;
	}

	/**
	 * Determines a file from a URL. The URL is assumed to have "file" protocol.
	 */
	private static File getFileFromURL(URL url) {
		if ("file".equals(url.getProtocol())) {
			try {
				// File URLs percent-encode characters such as spaces, so the path is decoded
				// before it becomes a File; for example "/a%20b.jar" becomes "/a b.jar". A plus
				// sign is kept as it is, not decoded to a space.
				return new File(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				warn(1, "Unsupported encoding: " + e);
				return null;
			}
		} else {
			warn(1, "Expecting URL with file protocol, got: " + url);
			return null;
		}
	}

	/**
	 * Given a class loader (of JSP servlet) finds the corresponding classpath. For
	 * the moment we know how to extract the classpath from a URLClassLoader and from
	 * a loader that has a `ucp` field.
	 */
	public static List<URL> getLoaderClasspath(Object loader) {
		if (loader instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader) loader).getURLs();
			return Arrays.asList(urls);
		} else {
			Field ucpField = null;
			try {
				// Only fields declared on the loader's own class are found, so a ucp inherited
				// from a superclass leads to the null result.
				ucpField = loader.getClass().getDeclaredField("ucp");
				ucpField.setAccessible(true);
				Object urlClassPath = ucpField.get(loader);
				Method getURLs = urlClassPath.getClass().getDeclaredMethod("getURLs");
				URL[] urls = (URL[]) getURLs.invoke(urlClassPath);
				return Arrays.asList(urls);
			} catch (Exception e) {
				warn(1, "Tried to get classpath from classloader of type: " + loader.getClass() + " " + e);
				return null;
			}
		}
	}

}
