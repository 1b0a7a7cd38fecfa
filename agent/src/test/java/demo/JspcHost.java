package demo;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs Jasper's JspC from a class loader of its own, as a build tool does: the first argument is
 * JspC's class path, the rest are its options.
 */
public class JspcHost {
	public static void main(String[] args) throws Exception {
		List<URL> urls = new ArrayList<>();
		for (String path : args[0].split(File.pathSeparator)) {
			urls.add(new File(path).toURI().toURL());
		}
		// The null parent keeps the application class path out, so JspC loads only from the given
		// paths.
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), null);
		Thread.currentThread().setContextClassLoader(loader);
		Method main = loader.loadClass("org.apache.jasper.JspC").getMethod("main", String[].class);
		// The cast passes the array as JspC's single String[] argument instead of spreading it as
		// varargs.
		main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
