/*
 * Builds a javac command line from a Jasper JSP compilation just after its JDT compiler generates
 * a class, then passes it to the Java extractor. `intercept` asks for `invokeJavaExtractor` to
 * run, with the compiler instance, after `JDTCompiler.generateClass` returns. `constructJavacArgs`
 * walks by reflection from that instance to the Jasper compilation context. From it, it reads the
 * compiler options, the class loader chain's URLs and the generated servlet file name, and turns
 * them into javac arguments. It also fills a map of extra environment entries as a side effect.
 * Each failure along the way is logged and yields null, and then no extractor runs.
 */
package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;
import com.valronix.extractor.java.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JasperJdtInterceptor extends Interceptor {
	private static final String BINARY_NAME = "com/valronix/extractor/java/interceptors/JasperJdtInterceptor";
	private static final String JASPER_COMPILER_BINARY_NAME = "org/apache/jasper/compiler/Compiler";
	private static final String JASPER_JDT_COMPILER_BINARY_NAME = "org/apache/jasper/compiler/JDTCompiler";

	@Override
	public boolean interceptType(String binaryTypeName) {
		// Only `JDTCompiler` is matched; its superclass `Compiler` is reached later by reflection,
		// not by interception.
		return interceptJasperType(binaryTypeName);
	}

	private boolean interceptJasperType(String binaryTypeName) {
		return binaryTypeName.equals(JASPER_JDT_COMPILER_BINARY_NAME);
	}

	@Override
	public Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName,
			String methodDescriptor, boolean before) {
		if (interceptJasperType(binaryTypeName)) {
			// JDTCompiler.generateClass(Map) or generateClass(String[]), after the call
			if (binaryTypeName.equals(JASPER_JDT_COMPILER_BINARY_NAME) && methodName.equals("generateClass")
					&& (methodDescriptor.equals("(Ljava/util/Map;)V") || methodDescriptor.equals("([Ljava/lang/String;)V"))
				&& !before)
			{
				// `CallWith.THIS` hands the `JDTCompiler` instance to `invokeJavaExtractor` as its
				// single `Object` argument; the hook runs only when `before` is false, that is,
				// after `generateClass` has finished.
				return new Interception(BINARY_NAME, "void invokeJavaExtractor(Object)", CallWith.THIS);
			}
		}
		return null;
	}

	@InterceptionMethod
	public static void invokeJavaExtractor(Object jasperJdt) {
		// `constructJavacArgs` fills this map with the scratch-directory and uriRoot entries; the
		// `LinkedHashMap` keeps them in insertion order for the extractor call.
		Map<String, String> addEnv = new LinkedHashMap<String, String>();
		String[] javacArgs = constructJavacArgs(jasperJdt, addEnv);
		// Null when the Compiler class, a class loader classpath, a file URL or any reflective
		// lookup inside the context could not be resolved.
		if (javacArgs != null) {
			info(1, "Intercepted Jasper JDTCompiler. JSP webapp root URI: " + addEnv.get("CODEQL_EXTRACTOR_JAVA_JSP_ROOT_URI") + " -- Compiler arguments: " + glue(" ", javacArgs));
			Utils.invokeOdasaJavac(0, javacArgs, false, addEnv);
		}
		else {
			warn(1, "Could not construct javac arguments for Jasper ECJ interception");
		}
	}

	/**
	 * Returns the javac arguments, or null on any failure; `addEnv` may already hold entries even
	 * when null is returned.
	 */
	private static String[] constructJavacArgs(Object jasperJdt, Map<String, String> addEnv) {
		List<String> args = new ArrayList<String>();

		// Use reflection to extract the following arguments by examining 
		//
		// org.apache.jasper.compiler.Compiler.ctxt.options | javac-option
		// org.apache.jasper.compiler.Compiler.ctxt.option.uriRoot | addEnv
		// org.apache.jasper.compiler.Compiler.ctxt.loader.parent.urls | -cp <url>
		// org.apache.jasper.compiler.Compiler.ctxt.servletJavaFileName  | java-file-name

		Class<?> jasperJdtClass = jasperJdt.getClass();
		try {
			// Find Jasper class: keep traveling up the class hierarchy until we find
			// "org.apache.jasper.compiler.Compiler".
			String expectedJasperJdtClassName = JASPER_COMPILER_BINARY_NAME.replaceAll("/", ".");
			// `getDeclaredField` only sees fields declared by the exact class, so the loop climbs
			// from the runtime class to `Compiler`, where `ctxt` is read; for a `JDTCompiler`
			// instance this stops after one step.
			while (true) {
				if (jasperJdtClass.getName().equals(expectedJasperJdtClassName)) {
					break;
				}
				jasperJdtClass = jasperJdtClass.getSuperclass();
				if (jasperJdtClass == null) {
					warn(1, "Failed to find Jasper class with qualified name: " + expectedJasperJdtClassName);
					return null;
				}
			}
			
			Field contextField = jasperJdtClass.getDeclaredField("ctxt");
			contextField.setAccessible(true);
			List<URL> allUrls = new ArrayList<URL>();
			String filename = null;
			try
			{
				Object objContext = contextField.get(jasperJdt);
				Class<?> objContextClass = objContext.getClass();
				// The name is compared exactly, so a subclass of `JspCompilationContext` goes to
				// the warning branch and the method returns null.
				if("org.apache.jasper.JspCompilationContext".equals(objContext.getClass().getName())) {
					Method getOptionsMethod = objContextClass.getMethod("getOptions");
					Object options = getOptionsMethod.invoke(objContext);
					// The public getters are looked up on the runtime options class, which has them
					// itself or from a superclass such as JspC; the uriRoot field is looked up from
					// that class upwards.
					Class<?> optionsClass = options.getClass();

					//
					// options.getJavaEncoding()
					// options.getCompilerTargetVM()
					// options.getCompilerSourceVM()
					// options.getScratchDir()

					Method getCompilerSourceVmMethod = optionsClass.getMethod("getCompilerSourceVM");
					Object sourceVM = getCompilerSourceVmMethod.invoke(options);
					Method getCompilerTargetVmMethod = optionsClass.getMethod("getCompilerTargetVM");
					Object targetVM = getCompilerTargetVmMethod.invoke(options);
					Method getJavaEncodingMethod = optionsClass.getMethod("getJavaEncoding");
					Object javaEncoding = getJavaEncodingMethod.invoke(options);
					Method getScratchDirMethod = optionsClass.getMethod("getScratchDir");
					Object outputDir = getScratchDirMethod.invoke(options);
					// Without a scratch directory or uriRoot, that entry is left out.
					if (outputDir != null)
						addEnv.put("CODEQL_EXTRACTOR_JAVA_JSP_DEST_DIR", outputDir.toString());
					
					Field uriRootField = findDeclaredField(optionsClass, "uriRoot");
					uriRootField.setAccessible(true);
					Object uriRoot = uriRootField.get(options);
					if (uriRoot != null)
						addEnv.put("CODEQL_EXTRACTOR_JAVA_JSP_ROOT_URI", uriRoot.toString());
					
					//
					// ctxt.getJspLoader()
					// get parent
					// getURLs
					Method jspLoaderMethod = objContextClass.getMethod("getJspLoader");
					Object clsLoader = jspLoaderMethod.invoke(objContext);
					List<URL> urls = null;
					Class<?> clsLoaderClass = clsLoader.getClass();

					// Each loader's URLs are prepended, so ancestors come first: a JSP loader with
					// [A], parent [B] and grandparent [C] yields C, B, A. `getParent` is the
					// public `ClassLoader` method, so the `Method` found on the first loader's
					// class also works on every parent.
					while (clsLoader != null) {
						urls = getLoaderClasspath(clsLoader);
						if (urls == null) {
							warn(1, "Failed to obtain classpath from class loader for Jasper ECJ compilation");
							return null;
						}
						allUrls.addAll(0, urls);
						Method getParentMethod = clsLoaderClass.getMethod("getParent");
						clsLoader = getParentMethod.invoke(clsLoader);
					}

					List<String> classpathList = new ArrayList<String>();
					// Non-file URLs are skipped with a warning, but a file URL that cannot become
					// a path aborts the whole construction.
					for (URL url : allUrls)
					{
						if ("file".equals(url.getProtocol()))
						{
							// Convert to file path entry
							File fileFromURL = getFileFromURL(url);
							if (fileFromURL != null) {
								classpathList.add(fileFromURL.getAbsolutePath());
							} else {
								return null;
							}
						}
						else {
							warn(1, "Unexpected URL protocol: " + url.getProtocol());
						}
					}

					Method getServletJavaFileNameMethod = objContextClass.getMethod("getServletJavaFileName");
					filename = (String)getServletJavaFileNameMethod.invoke(objContext);
					// A source, target or encoding that is not a `String`, or is empty, leaves out
					// its option pair entirely.
					if (sourceVM instanceof String) {
						String source = (String)sourceVM;
						if (source.length() > 0) { args.add("-source"); args.add(source); }
					}
					if (targetVM instanceof String) {
						String target = (String)targetVM;
						if (target.length() > 0) { args.add("-target");	args.add(target); }
					}
					if (javaEncoding instanceof String) {
						String encoding = (String)javaEncoding;
						if (encoding.length() > 0) { args.add("-encoding"); args.add(encoding);	}
					}
					
					// Unlike the environment entry, which accepts any non-null value through
					// `toString`, `-d` is added only when the scratch directory is a `File`.
					if (outputDir instanceof File) {
						File destDir = (File)outputDir;
						args.add("-d");	args.add(destDir.getAbsolutePath());
					}

					// With no file URLs, `-cp` is omitted; otherwise entries are joined with the
					// platform separator, for example "/a.jar:/b.jar" on Unix.
					if (classpathList.size() > 0) {
						args.add("-cp");
						args.add(glue(File.pathSeparator, classpathList));
					}

					// The servlet source file is appended last as javac's positional argument,
					// giving for example `-source 1.8 -target 1.8 -encoding UTF-8 -d /tmp/work -cp
					// /a.jar Foo_jsp.java`.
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
				// Runs on every path through the inner try, including the successful return, so
				// `ctxt` does not stay accessible.
				try {
					contextField.setAccessible(false);
				} catch (SecurityException e) {
					warn(1, "Failed to reset field accessibility: " + e);
				}
			}
		} catch (NoSuchFieldException e) {
			warn(1, "Failed to find field: " + e);
		} catch (SecurityException e) {
			warn(1, "Failed to make field accessible: " + e);
		}

		// Reached when the context has an unexpected type or a reflective lookup or call threw one
		// of the caught exceptions.
		return null;
	}

	private static File getFileFromURL(URL url) {
		if (!"file".equals(url.getProtocol())) {
			warn(1, "Expecting URL with file protocol, got: " + url);
			return null;
		}

		try {
			// `URI.getPath` decodes escapes, so a URL path containing "%20" becomes a file path
			// with a space.
			return new File(url.toURI().getPath());
		} catch (URISyntaxException e) {
			warn(1, "Bad URI syntax: " + e);
		}
		return null;
	}

	/**
	 * Returns the URLs of one loader, or null if they cannot be read; a null makes
	 * `constructJavacArgs` give up. A `URLClassLoader` is asked directly. For other loaders, the
	 * private `ucp` field declared on the loader's own runtime class is read, and its `getURLs` is
	 * called. Any exception in that path is logged and turned into null.
	 */
	public static List<URL> getLoaderClasspath(Object loader) {
		if (loader instanceof URLClassLoader) {
			URL urls[] = ((URLClassLoader)loader).getURLs();
			return Arrays.asList(urls);
		}
		Field ucpField = null;
		try {
			ucpField = loader.getClass().getDeclaredField("ucp");
			ucpField.setAccessible(true);
			Object urlClassPath = ucpField.get(loader);
			Method getURLs = urlClassPath.getClass().getDeclaredMethod("getURLs");
			URL urls[] = (URL[]) getURLs.invoke(urlClassPath);
			return Arrays.asList(urls);
		} catch (Exception e) {
			warn(1, "Tried to get classpath from classloader of type: " + loader.getClass() + " " + e);
			return null;
		}
	}

	/** Joins the values with the separator, writing null values as "<null>". */
	public static String glue(String separator, Iterable<?> values) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// For example, `glue(":", [a, null, b])` gives "a:<null>:b"; an empty input gives "".
		for (Object o : values) {
			if (first) {
				first = false;
			}
			else {
				sb.append(separator);
			}
			sb.append(o == null ? "<null>" : o.toString());
		}
		return sb.toString();
	}

	/** Joins the values with the separator, writing null values as "<null>". */
	public static String glue(String separator, Object[] values) {
		return glue(separator, Arrays.asList(values));
	}

	/** Joins the values with the separator, writing null values as "<null>". */
	public static String glue(String separator, String... values) {
		// The cast to `Object[]` selects the array overload rather than this varargs one, so the
		// call does not recurse into itself.
		return glue(separator, (Object[])values);
	}
}
