/*
 * Hooks the Eclipse batch compiler (ECJ) so that, after a compile, the same sources and settings
 * are handed to the Java extractor as a javac-style command line. Interceptions call
 * recordCompileStart before Main.compile, recordExpandedEcjArgs after Main.configure and
 * invokeJavaExtractor after compile. These calls share per-instance state through an identity map
 * keyed by the ECJ Main object. A hook placed before java.lang.Shutdown.halt runs the extractor
 * for the current thread's latest ECJ instance, so extraction still happens if the JVM halts
 * before the after-compile hook fires. convertEcjArgsToJavacArgs walks the expanded ECJ arguments
 * through the EcjOption table and its converters, expands source directories into .java files, and
 * may append an extra classpath when Groovy sources are present.
 */
package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;
import com.valronix.extractor.java.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The intercepted callbacks are static and take the ECJ Main instance as a plain Object, reaching
 * its private data only by reflection.
 */
public class ECJInterceptor extends Interceptor {
  /**
   * Internal (slash-separated) name of this class, used as the owner of every Interception
   * callback below; it must change if the class is moved or renamed.
   */
  private static final String BINARY_NAME = "com/valronix/extractor/java/interceptors/ECJInterceptor";
  /**
   * Internal name of ECJ's batch Main class; recordExpandedEcjArgs turns the slashes into dots to
   * compare it with Class.getName().
   */
  private static final String ECJ_MAIN_BINARY_NAME = "org/eclipse/jdt/internal/compiler/batch/Main";

  /**
   * Appends the javac equivalent of one matched ECJ option to javacArgs; ecjOpt is the whole
   * argument as written, so prefix options keep their suffix, and params holds exactly numParam
   * following arguments.
   */
  private interface EcjOptionConverter {
    void convert(String ecjOpt, String[] params, List<String> javacArgs);
  }

  private static String stripSquareBrackets(String argument) {
    return SQR_BRACKETS.matcher(argument).replaceAll("");
  }

  @Override
  public boolean interceptType(String binaryTypeName) {
    // Both types are rewritten only while javaEnabled() holds; when it is false, neither ECJ nor
    // Shutdown is touched.
    return (interceptEcjType(binaryTypeName) || interceptShutdownType(binaryTypeName)) && javaEnabled();
  }

  private boolean interceptEcjType(String binaryTypeName) {
    return binaryTypeName.equals(ECJ_MAIN_BINARY_NAME);
  }

  private boolean interceptShutdownType(String binaryTypeName) {
    // Note: not allowed to use java.lang.Shutdown here
    return binaryTypeName.equals("java/lang/Shutdown");
  }

  /**
   * Chooses the callback for one method of an intercepted type; the descriptor checks pin compile
   * and configure to their String[] overloads, and a null result leaves the method alone.
   */
  @Override
  public Interception intercept(String binaryTypeName, Set<String> classMembers,
                                     String methodName, String methodDescriptor, boolean before) {
    if (interceptEcjType(binaryTypeName)) {
      if (methodName.equals("compile") && methodDescriptor.equals("([Ljava/lang/String;)Z")) {
        // The before/after pair brackets one compile call: the before hook creates the map entry
        // that both the configure hook and the after hook rely on.
        if (before) {
          // Register the ECJ instance before "compile" runs.
          return new Interception(BINARY_NAME, "void recordCompileStart(Object)", CallWith.THIS);
        }
        else {
          // Invoke the interceptor after "compile" has executed.
          return new Interception(BINARY_NAME, "int invokeJavaExtractor(int,Object)", CallWith.THIS);
        }
      }
      else if (methodName.equals("configure") && methodDescriptor.equals("([Ljava/lang/String;)V")) {
        // Only the after hook is used, because the expanded command line exists once configure has
        // finished; the before case falls through to null.
        if (!before) {
          // Obtain access to the expanded ECJ args, resulting from processing any options/files in command line arguments.
          return new Interception(BINARY_NAME, "void recordExpandedEcjArgs(Object)", CallWith.THIS);
        }
      }
    } else if (interceptShutdownType(binaryTypeName)) {
      // halt is hooked before it runs, since code placed after it would never execute.
      if (methodName.equals("halt") && before) {
        return new Interception(BINARY_NAME, "void invokeJavaExtractorOnJvmExit()");
      }
    }
    return null;
  }

  /**
   * Per-compile state for one ECJ instance; expandedEcjArgs stays null until the configure hook
   * fills it, and invokeJavaExtractor then refuses to run.
   */
  private static class EcjInterception {
    private String[] expandedEcjArgs;
  }

  // Maps each ECJ Main instance (by identity) to its interception state.
  private static Map<Object, EcjInterception> ecjMap = Collections.synchronizedMap(new IdentityHashMap<Object, EcjInterception>());

  /**
   * Reads ECJ Main's private expandedCommandLine field by reflection and stores it in this
   * instance's state; with no map entry, meaning configure ran outside a compile call, it only
   * warns.
   */
  @InterceptionMethod
  public static void recordExpandedEcjArgs(Object main) {
    // State exists only between the start of compile and the extractor run, because
    // recordCompileStart creates it and invokeJavaExtractor removes it.
    EcjInterception ecji = ecjMap.get(main);
    if (ecji == null) {
      Interceptor.warn(1, "Unexpected interception of configure method, prior to interception of compile method.");
      return;
    }

    // Starts at the runtime class and climbs superclasses until one is named exactly like ECJ
    // Main, because getDeclaredField only sees fields declared by that class itself, not inherited
    // ones.
    Class<?> ecjMainClass = main.getClass();
    // The loop ends by break after one attempt on the matching class or after any failure;
    // continue only retries with the next superclass, and a null superclass (past Object) ends the
    // search with a warning.
    do {
      try {
        // Check the name of the class in case this is a sub-class of ECJ Main.
        String expectedEcjMainClassName = ECJ_MAIN_BINARY_NAME.replaceAll("/", ".");
        if (ecjMainClass.getName().equals(expectedEcjMainClassName)) {
          Field expandedCommandLineField = ecjMainClass.getDeclaredField("expandedCommandLine");
          // The field is private, so access is opened just for this read and closed again in the
          // finally block, even if get throws.
          expandedCommandLineField.setAccessible(true);
          try {
            Object objExpandedCommandLine = expandedCommandLineField.get(main);
            // Only a String[] value is kept; a value of any other type leaves expandedEcjArgs
            // null.
            if (objExpandedCommandLine instanceof String[]) {
              ecji.expandedEcjArgs = (String[])objExpandedCommandLine;
            } else {
              Interceptor.warn(1, "ECJ Main.expandedCommandLine field has unexpected type: " + objExpandedCommandLine.getClass());
            }
          } catch (IllegalAccessException e) {
            Interceptor.warn(1, "Cannot obtain access to ECJ Main field: " + e);
          } finally {
            // Resetting accessibility may itself be refused; that is only logged, and the value
            // already read is kept.
            try {
              expandedCommandLineField.setAccessible(false);
            } catch (SecurityException e) {
              Interceptor.warn(1, "Failed to reset ECJ Main field accessibility: " + e);
            }
          }
        } else {
          Interceptor.info(2, "Unexpected ECJ class name: " + ecjMainClass.getName() + "; searching super-class...");
          ecjMainClass = ecjMainClass.getSuperclass();
          if (ecjMainClass != null) {
            continue;
          }
          Interceptor.warn(1, "Failed to find ECJ Main class with qualified name: " + expectedEcjMainClassName);
        }
      } catch (NoSuchFieldException e) {
        // Either failure ends the search after one warning, leaving expandedEcjArgs null.
        Interceptor.warn(1, "Failed to find ECJ Main.expandedCommandLine field: " + e);
      } catch (SecurityException e) {
        Interceptor.warn(1, "Failed to make ECJ Main field accessible: " + e);
      }
      // Reached after a matched class is handled, after any caught exception, or when the
      // superclass chain runs out.
      break;
    } while (true);
  }

  /**
   * Creates fresh state for this instance at the start of compile; an existing entry is replaced
   * by put, so an overlapping compile on the same object discards the earlier state after the
   * warning.
   */
  @InterceptionMethod
  public static void recordCompileStart(Object main) {
    EcjInterception ecjiPrev = ecjMap.put(main, new EcjInterception());
    if (ecjiPrev != null) {
      Interceptor.warn(1, "Unexpected concurrent invocation of compile method on the same ECJ instance: " + main);
    }
    // Recorded per thread so that the halt hook, which receives no instance, can find which
    // compile to finish.
    threadLatestEcjInstance.set(main);
  }

  /**
   * Latest ECJ instance whose compile started on each thread; it is never cleared, and a later
   * lookup of an instance already handled finds no map entry and returns -1.
   */
  private static ThreadLocal<Object> threadLatestEcjInstance = new ThreadLocal<>();
  /**
   * Runs on the thread calling Shutdown.halt; if that thread started a compile that has not
   * reached its after hook, the extractor runs with exit code 0 because compile never produced
   * one. Otherwise invokeJavaExtractor finds no state and does nothing.
   */
  @InterceptionMethod
  public static void invokeJavaExtractorOnJvmExit() {
    Object latestEcjInstance = threadLatestEcjInstance.get();
    if (latestEcjInstance != null) {
      invokeJavaExtractor(0, latestEcjInstance);
    }
  }

  /**
   * Removes and consumes the instance's state, so each compile triggers at most one extractor run
   * even if both the after-compile and halt hooks fire. Returns -1 when there is no state or
   * configure was never intercepted; otherwise it returns the result of Utils.invokeOdasaJavac.
   */
  @InterceptionMethod
  public static int invokeJavaExtractor(int compilerExitCode, Object main) {
    EcjInterception ecji = ecjMap.remove(main);
    if (ecji != null) {
      if (ecji.expandedEcjArgs != null) {
        return invokeExtractorWithArgs(compilerExitCode, ecji);
      } else {
        Interceptor.warn(1, "Failed to intercept expanded ECJ command line arguments prior to extractor invocation.");
      }
    }
    return -1;
  }

  /**
   * Logs the ECJ arguments, rewrites them into javac form and passes the ECJ exit code through
   * unchanged to the extractor call.
   */
  private static int invokeExtractorWithArgs(int compilerExitCode, EcjInterception ecji) {
    Interceptor.info(2, "Intercepted ECJ Main: " + Arrays.toString(ecji.expandedEcjArgs));

    String[] javacArgs = convertEcjArgsToJavacArgs(ecji.expandedEcjArgs);

    return Utils.invokeOdasaJavac(compilerExitCode, javacArgs);
  }

  /**
   * Translates arguments in order: a matched option consumes numParam following arguments and
   * appends its converter's output, unknown dash arguments are dropped with a warning, and any
   * other argument is treated as a file or directory path. For example, ["-cp", "lib.jar", "-1.8",
   * "src"] yields -cp lib.jar -source 1.8 -target 1.8, followed by the absolute path of each .java
   * file under src.
   */
  protected static String[] convertEcjArgsToJavacArgs(String[] ecjArgs) {
    GroovyDetection gd = new GroovyDetection();
    List<String> javacArgs = new ArrayList<>();
    for (int i=0; i<ecjArgs.length; ++i) {
      String arg = ecjArgs[i];
      EcjOption opt = EcjOption.match(arg);
      if (opt != null) {
        // Needs numParam arguments after index i: for "-d" at the last index, i+1 is not below the
        // length, so only a warning is issued.
        if (i + opt.numParam < ecjArgs.length) {
          String[] params = new String[opt.numParam];
          System.arraycopy(ecjArgs, i+1, params, 0, opt.numParam);
          opt.converter.convert(arg, params, javacArgs);
          // Parameters are remembered for the Groovy classpath step only after a successful
          // conversion.
          gd.recordParams(opt, params);
        } else {
          Interceptor.warn(1, "Missing argument for option: " + arg);
        }
        // The index advances past the parameters even when they were missing, which just ends the
        // loop; with "-d out A.java", i goes from 0 to 1 here and the loop's ++ lands on A.java.
        i += opt.numParam;
      } else {
        if (arg.startsWith("-")) {
          Interceptor.warn(1, "Unknown ECJ argument: " + arg);
        } else {
          // Bracketed suffixes are removed before the path is checked, so "A.java[-d bin]" is
          // looked up as "A.java".
          String strippedArg = stripSquareBrackets(arg);
          File fileArg = new File(strippedArg);
          if (fileArg.exists()) {
            if (fileArg.isFile()) {
              // A plain file is passed on only if its name ends in .java, and its path is kept as
              // written rather than made absolute.
              if (strippedArg.endsWith(".java")) {
                javacArgs.add(strippedArg);
              }
              else {
                Interceptor.info(2, "Skipping non-Java file: " + arg);
                gd.groovyFileDetection(strippedArg);
              }
            } else {
              // A directory is searched recursively for files with extension "java", and each one
              // found is added as an absolute path.
              List<File> files = new ArrayList<>();
              Utils.FileUtil.recursiveFind(fileArg, "java", files);
              for (File file : files) {
                javacArgs.add(file.getAbsolutePath());
              }
              gd.groovyDirDetection(fileArg);
            }
          } else {
            // Non-option arguments that name nothing on disk are dropped with a warning.
            Interceptor.warn(1, "Unknown argument or non-existent file: " + arg);
          }
        }
      }
    }
    // Runs last, so any extra classpath option follows every converted argument.
    gd.groovyClasspathModification(javacArgs);
    return javacArgs.toArray(new String[javacArgs.size()]);
  }

  /**
   * Collects, over one conversion, whether any Groovy source was seen and the parameters of the
   * last -classpath/-cp and -d options, so the -d directory can be appended to the classpath when
   * Groovy files are present.
   */
  private static class GroovyDetection {
    private boolean detectedGroovyFile = false;
    private EcjOption classpathOption = null;
    private String[] classpathParams = null;
    private EcjOption destinationDirOption = null;
    private String[] destinationDirParams = null;

    private void groovyFileDetection(String filename) {
      // Flags the first .groovy name and ignores later ones, so the info message is logged once.
      if (!detectedGroovyFile && filename.endsWith(".groovy")) {
        Interceptor.info(2, "Detected Groovy source file.");
        detectedGroovyFile = true;
      }
    }

    private void groovyDirDetection(File fileArg) {
      List<File> groovyFiles = new ArrayList<>();
      Utils.FileUtil.recursiveFind(fileArg, "groovy", groovyFiles);
      if (groovyFiles.size() > 0) {
        // Passes a bare ".groovy" name to groovyFileDetection only to set the flag and log once.
        groovyFileDetection(".groovy");
      }
    }

    /**
     * Later occurrences overwrite earlier ones, so the last -classpath or -cp and the last -d win;
     * -cp and -classpath share one slot.
     */
    private void recordParams(EcjOption opt, String[] params) {
      if (opt == EcjOption.CLASSPATH || opt == EcjOption.CP) {
        classpathOption = opt;
        classpathParams = params;
      }
      else if (opt == EcjOption.D) {
        destinationDirOption = opt;
        destinationDirParams = params;
      }
    }

    private void groovyClasspathModification(List<String> javacArgs) {
      if (detectedGroovyFile) {
        // A classpath option and -d must both have been seen; if either is missing, javacArgs is
        // left unchanged apart from the warning.
        if (classpathOption == null || destinationDirOption == null) {
          Interceptor.warn(1, "Cannot append destination directory to classpath. Missing option.");
        } else {
          List<String> classpathArg = new ArrayList<>();
          // Each option is converted again through its own converter to get its javac form, which
          // also strips brackets from the classpath.
          classpathOption.converter.convert(classpathOption.text, classpathParams, classpathArg);
          List<String> destinationDirArg = new ArrayList<>();
          destinationDirOption.converter.convert(destinationDirOption.text, destinationDirParams, destinationDirArg);
          // A successful conversion yields exactly the option plus one value; "-d none" converts
          // to nothing, so destDir is null and the step is skipped with a warning.
          String classpath = classpathArg.size() == 2 ? classpathArg.get(1) : null;
          String destDir = destinationDirArg.size() == 2 ? destinationDirArg.get(1) : null;
          if (classpath == null || destDir == null) {
            Interceptor.warn(1, "Failed to parse destination directory or classpath.");
          } else {
            Interceptor.info(2, "Modifying classpath by appending destination directory.");
            // A second classpath option is appended rather than editing the first; e.g. "-cp
            // lib.jar -d out" adds "-cp" and "lib.jar:out" where the path separator is ':'.
            javacArgs.add(classpathOption.text);
            javacArgs.add(classpath + File.pathSeparatorChar + destDir);
          }
        }
      }
    }
  }

  /**
   * Table of recognised ECJ options, each with its text, whether it matches as a prefix or
   * exactly, how many following arguments it consumes, and the converter that emits javac
   * arguments. match scans in declaration order and returns the first hit, so an exact entry must
   * stay above any prefix entry that would also match it, as WARN_NONE sits above WARN.
   */
  private enum EcjOption {
    BOOTCLASSPATH   ("-bootclasspath",      false,  1, StripBrackets),
    CP              ("-cp",                 false,  1, StripBrackets),  // alias of -classpath
    CLASSPATH       ("-classpath",          false,  1, StripBrackets),
    EXT_DIRS        ("-extdirs",            false,  1, Identical),
    ENDORSED_DIRS   ("-endorseddirs",       false,  1, Identical),
    SOURCEPATH      ("-sourcepath",         false,  1, StripBrackets),
    D               ("-d",                  false,  1, DestinationDir),
    ENCODING        ("-encoding",           false,  1, Identical),
    SYSTEM          ("--system",            false,  1, Identical),

    // Java module path options
    MODULE_PATH               ("--module-path",               false, 1, Identical),
    P                         ("-p",                          false, 1, Identical),
    MODULE_SOURCE_PATH        ("--module-source-path",        false, 1, Identical),
    PROCESSOR_MODULE_PATH     ("--processor-module-path",     false, 1, Identical),
    ADD_EXPORTS               ("--add-exports",               false, 1, Identical),
    ADD_READS                 ("--add-reads",                 false, 1, Identical),
    ADD_MODULES               ("--add-modules",               false, 1, Identical),
    LIMIT_MODULES             ("--limit-modules",             false, 1, Identical),
    MODULE_VERSION            ("--module-version",            false, 1, Identical),

    // Java version options
    SOURCE           ("-source",              false,  1, NormalizeVersion),
    TARGET           ("-target",              false,  1, NormalizeVersion),
    RELEASE          ("--release",            false,  1, Identical),
    ENABLE_PREVIEW   ("--enable-preview",     false,  0, Identical),

    // ECJ compliance-level options, converted to -source/-target pairs.
    V1_3             ("-1.3",                 false,  0, ConvertVersion),
    /**
     * ConvertVersion maps -1.4 to -source 1.3 -target 1.2, not to 1.4.
     */
    V1_4             ("-1.4",                 false,  0, ConvertVersion),
    V1_5             ("-1.5",                 false,  0, ConvertVersion),
    V1_6             ("-1.6",                 false,  0, ConvertVersion),
    V1_7             ("-1.7",                 false,  0, ConvertVersion),
    V1_8             ("-1.8",                 false,  0, ConvertVersion),
    V1_9             ("-1.9",                 false,  0, ConvertVersion),

    // ECJ short-hand version options.
    V5               ("-5",                   false,  0, ConvertVersion),
    V6               ("-6",                   false,  0, ConvertVersion),
    V7               ("-7",                   false,  0, ConvertVersion),
    V8               ("-8",                   false,  0, ConvertVersion),
    V9               ("-9",                   false,  0, ConvertVersion),
    /**
     * Versions 10 and above match here, but ConvertVersion emits nothing for them, so the option
     * is dropped silently.
     */
    V10              ("-10",                  false,  0, ConvertVersion),  // not currently supported
    V11              ("-11",                  false,  0, ConvertVersion),  // not currently supported
    V12              ("-12",                  false,  0, ConvertVersion),  // not currently supported
    V13              ("-13",                  false,  0, ConvertVersion),  // not currently supported
    V14              ("-14",                  false,  0, ConvertVersion),  // not currently supported
    V15              ("-15",                  false,  0, ConvertVersion),  // not currently supported
    V16              ("-16",                  false,  0, ConvertVersion),  // not currently supported
    V17              ("-17",                  false,  0, ConvertVersion),  // not currently supported
    V18              ("-18",                  false,  0, ConvertVersion),  // not currently supported
    V19              ("-19",                  false,  0, ConvertVersion),  // not currently supported
    V20              ("-20",                  false,  0, ConvertVersion),  // not currently supported
    V21              ("-21",                  false,  0, ConvertVersion),  // not currently supported
    V22              ("-22",                  false,  0, ConvertVersion),  // not currently supported
    V5_0             ("-5.0",                 false,  0, ConvertVersion),
    V6_0             ("-6.0",                 false,  0, ConvertVersion),
    V7_0             ("-7.0",                 false,  0, ConvertVersion),
    V8_0             ("-8.0",                 false,  0, ConvertVersion),
    V9_0             ("-9.0",                 false,  0, ConvertVersion),
    V10_0            ("-10.0",                false,  0, ConvertVersion),  // not currently supported
    V11_0            ("-11.0",                false,  0, ConvertVersion),  // not currently supported
    V12_0            ("-12.0",                false,  0, ConvertVersion),  // not currently supported
    V13_0            ("-13.0",                false,  0, ConvertVersion),  // not currently supported
    V14_0            ("-14.0",                false,  0, ConvertVersion),  // not currently supported
    V15_0            ("-15.0",                false,  0, ConvertVersion),  // not currently supported
    V16_0            ("-16.0",                false,  0, ConvertVersion),  // not currently supported
    V17_0            ("-17.0",                false,  0, ConvertVersion),  // not currently supported
    V18_0            ("-18.0",                false,  0, ConvertVersion),  // not currently supported
    V19_0            ("-19.0",                false,  0, ConvertVersion),  // not currently supported
    V20_0            ("-20.0",                false,  0, ConvertVersion),  // not currently supported
    V21_0            ("-21.0",                false,  0, ConvertVersion),  // not currently supported
    V22_0            ("-22.0",                false,  0, ConvertVersion),  // not currently supported

    // Warning options
    QUESTIONMARK_WARN   ("-?:warn",           false,  0, Ignore),
    HELP_WARN           ("-help:warn",        false,  0, Ignore),
    NOWARN              ("-nowarn",           false,  0, Identical),
    /**
     * Must stay above WARN, whose "-warn:" prefix would otherwise claim "-warn:none".
     */
    WARN_NONE           ("-warn:none",        false,  0, NoWarn),
    NOWARN_SPECIFIC     ("-nowarn:",          true,   0, Ignore),
    INFO                ("-info:",            true,   0, Ignore),
    WARN                ("-warn:",            true,   0, Ignore),
    ERR                 ("-err:",             true,   0, Ignore),
    DEPRECATION         ("-deprecation",      false,  0, Identical),
    /**
     * Ignore still consumes one following argument, so the properties file name is not mistaken
     * for a source path.
     */
    PROPERTIES          ("-properties",       false,  1, Ignore),

    // Debug options
    G                ("-g",                   false,  0, Identical),
    G_SPECIFIC       ("-g:",                  true,   0, Identical),

    PRESERVE_ALL_LOCALS ("-preserveAllLocals", true,   0, Ignore),

    // Annotation processing options
    A                ("-A",                   true,   0, Identical),
    PROC             ("-proc:",               true,   0, Identical),
    /**
     * As a prefix entry with one parameter, any argument starting with -processor, such as
     * -processorpath, matches here and takes the next argument with it unchanged.
     */
    PROCESSOR        ("-processor",           true,   1, Identical),
    S                ("-s",                   false,  1, Identical),  // destination dir for generated source files
    /**
     * Declared above X, so these exact forms are passed through instead of being taken by the -X
     * prefix entry.
     */
    X_PRINT_PROCESSOR_INFO    ("-XprintProcessorInfo"  , false,  0, Identical),
    X_PRINT_ROUNDS            ("-XprintRounds"         , false,  0, Identical),
    CLASS_NAMES      ("-classNames",          false,  1, Ignore),

    // Misc.
    AT               ("@",                    true,   0, Unexpanded),
    MAX_PROBLEMS     ("-maxProblems",         false,  1, MaxProblems),
    LOG              ("-log",                 false,  1, Ignore),
    PROCEED_ON_ERROR ("-proceedOnError",      true,   0, Ignore),
    FAIL_ON_WARNING  ("-failOnWarning",       false,  0, Ignore),
    VERBOSE          ("-verbose",             false,  0, Identical),
    REFERENCE_INFO   ("-referenceInfo",       false,  0, Ignore),
    PROGRESS         ("-progress",            false,  0, Ignore),
    TIME             ("-time",                false,  0, Ignore),
    TIME_DETAIL      ("-time:detail",         false,  0, Ignore),
    NO_EXIT          ("-noExit",              false,  0, Ignore),
    REPEAT           ("-repeat",              false,  1, Ignore),
    INLINE_JSR       ("-inlineJSR",           false,  0, Ignore),
    ENABLE_JAVADOC   ("-enableJavadoc",       false,  0, Ignore),  // not added to javac currently
    PARAMETERS       ("-parameters",          false,  0, Identical),
    GENERIC_SIGNATURE("-genericsignature",    false,  0, Ignore),
    XEMACS           ("-Xemacs",              false,  0, Ignore),
    MISSING_NULL_DEFAULT("-missingNullDefault", false,  0, Ignore),

    ANNOTATION_PATH  ("-annotationpath",      false,  1, Ignore),  // not added to javac currently

    // Help, version
    QUESTION_MARK    ("-?",                   false,  0, Help),
    HELP             ("-help",                false,  0, Help),

    V                ("-v",                   false,  0, Version),
    VERSION          ("-version",             false,  0, Version),
    SHOWVERSION      ("-showversion",         false,  0, Version),

    // Non-javac options
    J                ("-J",                   true,   0, Ignore),  // not added to javac currently

    /**
     * Catch-all for any other -X argument; the exact -X entries declared above it match first.
     */
    X                ("-X",                   true,   0, Ignore),  // not added to javac currently:
                                                                                 //   -Xemacs
                                                                                 //   -Xlint
                                                                                 //   -Xmaxerrs
                                                                                 //   -Xmaxwarns
                                                                                 //   -XprintProcessorInfo  >> supported
                                                                                 //   -XprintRounds         >> supported

    O                ("-O",                   false,  0, Ignore);

    private final String text;
    /**
     * true matches by startsWith, false by equals.
     */
    private final boolean prefix;
    /**
     * Count of following arguments consumed, whether or not the converter uses them.
     */
    private final int numParam;
    private final EcjOptionConverter converter;

    EcjOption(String text, boolean prefix, int numParam, EcjOptionConverter converter) {
      this.text = text;
      this.prefix = prefix;
      this.numParam = numParam;
      this.converter = converter;
    }

    /**
     * Linear scan in declaration order; null means the argument is not an option in this table.
     */
    private static EcjOption match(String arg) {
      for (EcjOption opt : values()) {
        if ((!opt.prefix && arg.equals(opt.text)) ||
            ( opt.prefix && arg.startsWith(opt.text))) {
          return opt;
        }
      }
      return null;
    }
  }

  /** Ignore the option and do not convert it.*/
  private static final EcjOptionConverter Ignore = new EcjOptionConverter() {
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {}
  };

  /** Convert the option as is to the javac option. */
  private static final EcjOptionConverter Identical = new EcjOptionConverter() {
    // Also used by DestinationDir and NormalizeVersion to emit their final output.
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {
      javacArgs.add(ecjOpt);
      for (String param : params) {
        javacArgs.add(param);
      }
    }
  };

  /** Convert the option by stripping out square brackets from the parameters. */
  private static final EcjOptionConverter StripBrackets = new EcjOptionConverter() {
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {
      javacArgs.add(ecjOpt);
      for (String param : params) {
        javacArgs.add(stripSquareBrackets(param));
      }
    }
  };

  /** Convert the destination directory option by ignoring "none" parameters. */
  private static final EcjOptionConverter DestinationDir = new EcjOptionConverter() {
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {
      // Only a first parameter equal to "none" suppresses output; any other directory is copied as
      // given.
      if (!(params.length > 0 && "none".equals(params[0]))) {
        Identical.convert(ecjOpt, params, javacArgs);
      }
    }
  };

  /** Convert version text by normalising dot-zero suffixes. */
  private static final EcjOptionConverter NormalizeVersion = new EcjOptionConverter() {
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {
      String[] normParams = new String[params.length];
      for (int i=0; i<normParams.length; ++i) {
        // Drops a trailing ".0": "8.0" becomes "8" and "10.0" becomes "10", while "1.8" stays as
        // it is.
        normParams[i] = params[i].endsWith(".0") ? params[i].substring(0, params[i].length() - 2) : params[i];
      }
      Identical.convert(ecjOpt, normParams, javacArgs);
    }
  };

  /** Convert specific version options by transforming them to their equivalent form. */
  private static final EcjOptionConverter ConvertVersion = new EcjOptionConverter() {
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {
      // Compares the whole option text; any option not listed, such as -10 or -17.0, adds nothing.
      if ("-1.3".equals(ecjOpt)) {
        javacArgs.addAll(Arrays.asList("-source", "1.3", "-target", "1.1"));
      }
      else if ("-1.4".equals(ecjOpt)) {
        javacArgs.addAll(Arrays.asList("-source", "1.3", "-target", "1.2"));
      }
      else if ("-1.5".equals(ecjOpt) || "-5".equals(ecjOpt) || "-5.0".equals(ecjOpt)) {
        javacArgs.addAll(Arrays.asList("-source", "1.5", "-target", "1.5"));
      }
      else if ("-1.6".equals(ecjOpt) || "-6".equals(ecjOpt) || "-6.0".equals(ecjOpt)) {
        javacArgs.addAll(Arrays.asList("-source", "1.6", "-target", "1.6"));
      }
      else if ("-1.7".equals(ecjOpt) || "-7".equals(ecjOpt) || "-7.0".equals(ecjOpt)) {
        javacArgs.addAll(Arrays.asList("-source", "1.7", "-target", "1.7"));
      }
      else if ("-1.8".equals(ecjOpt) || "-8".equals(ecjOpt) || "-8.0".equals(ecjOpt)) {
        javacArgs.addAll(Arrays.asList("-source", "1.8", "-target", "1.8"));
      }
      else if ("-1.9".equals(ecjOpt) || "-9".equals(ecjOpt) || "-9.0".equals(ecjOpt)) {
        // Version 9 uses the plain "9" form rather than "1.9".
        javacArgs.addAll(Arrays.asList("-source", "9", "-target", "9"));
      }
    }
  };

  /** Convert no-warning (silent) option. */
  private static final EcjOptionConverter NoWarn = new EcjOptionConverter() {
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {
      // Emits -nowarn without looking at ecjOpt; only -warn:none uses this converter.
      javacArgs.add("-nowarn");
    }
  };

  /** Issue a warning of a stray, unexpanded "@" option. */
  private static final EcjOptionConverter Unexpanded = new EcjOptionConverter() {
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {
      // An @ argument still present in the expanded arguments is only reported and adds no javac
      // argument.
      Interceptor.warn(1, "Encountered unexpanded ECJ command line argument: " + ecjOpt);
    }
  };

  /** Convert -maxProblems by setting both max error and warning counts. */
  private static final EcjOptionConverter MaxProblems = new EcjOptionConverter() {
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {
      if (params.length > 0) {
        // E.g. "-maxProblems 50" becomes -Xmaxerrs 50 -Xmaxwarns 50.
        javacArgs.addAll(Arrays.asList("-Xmaxerrs", params[0], "-Xmaxwarns", params[0]));
      }
    }
  };

  /** Convert help option. */
  private static final EcjOptionConverter Help = new EcjOptionConverter() {
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {
      // The ECJ spelling (-? or -help) is discarded and javac's -help is emitted instead.
      javacArgs.add("-help");
    }
  };

  /** Convert version option. */
  private static final EcjOptionConverter Version = new EcjOptionConverter() {
    @Override
    public void convert(String ecjOpt, String[] params, List<String> javacArgs) {
      // Any of -v, -version or -showversion becomes javac's -version.
      javacArgs.add("-version");
    }
  };

  /**
   * Matches '[', then any run of characters other than ']', then ']'.
   */
  private static final Pattern SQR_BRACKETS = Pattern.compile("\\[[^\\]]*\\]");
}
