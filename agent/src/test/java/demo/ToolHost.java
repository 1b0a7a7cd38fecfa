/*
 * Compiles the files named from args[1] onward into the folder args[0], using the system
 * compiler's getTask and call, and exits with 0 on success and 1 otherwise.
 */
package demo;

import java.util.Arrays;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/** Compiles the sources named after the output directory through the javax.tools API. */
public class ToolHost {
	public static void main(String[] args) {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
		// Only -d is passed as an option, so the arguments seen through this path are -d, the
		// folder and then the files.
		Boolean ok = compiler.getTask(null, fileManager, null, Arrays.asList("-d", args[0]), null,
				fileManager.getJavaFileObjects(Arrays.copyOfRange(args, 1, args.length))).call();
		System.exit(ok ? 0 : 1);
	}
}
