/*
 * Runs as a javac plug-in. init checks its one argument and registers a listener, and after each
 * analysed top-level class the listener hands that class's tree to three extractors. Each result
 * that is present is written as one pretty-printed JSON file; bug pattern files are named after
 * the qualified class name and Refaster test files after the source file name.
 */
package tech.raltarel.errorprone.documentation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.source.util.JavacTask;
import com.sun.source.util.Plugin;
import com.sun.source.util.TaskEvent;
import com.sun.source.util.TaskListener;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * A javac plug-in that, after javac analyses each top-level class, writes the documentation that
 * the extractors find in it as JSON files into the directory given as
 * {@code -XoutputDirectory=<path>}.
 */
public final class DocumentationGenerator implements Plugin {
  private static final String OUTPUT_DIRECTORY_FLAG = "-XoutputDirectory=";
  /**
   * HTML escaping is off, so characters such as <, > and = in extracted code stay literal in the
   * JSON text.
   */
  private static final Gson GSON =
      new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  /** Instantiates a new instance; javac does so through the service loader. */
  public DocumentationGenerator() {}

  @Override
  public String getName() {
    return "DocumentationGenerator";
  }

  @Override
  public void init(JavacTask task, String... args) {
    // No argument, several arguments or a wrong prefix all fail here, before any listener is
    // registered.
    if (args.length != 1 || !args[0].startsWith(OUTPUT_DIRECTORY_FLAG)) {
      throw new IllegalArgumentException(
          "Exactly one output directory must be given as '" + OUTPUT_DIRECTORY_FLAG + "<path>'");
    }
    // Everything after the prefix is the path, e.g. -XoutputDirectory=build/docs gives build/docs.
    Path outputDirectory = Path.of(args[0].substring(OUTPUT_DIRECTORY_FLAG.length()));
    Trees trees = Trees.instance(task);
    task.addTaskListener(
        new TaskListener() {
          @Override
          public void finished(TaskEvent event) {
            TreePath classPath =
                event.getKind() == TaskEvent.Kind.ANALYZE
                    ? trees.getPath(event.getTypeElement())
                    : null;
            if (classPath == null) {
              // Not an analysed class, or one without a tree such as `package-info`.
              return;
            }
            String className = event.getTypeElement().getQualifiedName().toString();
            // Each extractor sees every analysed class and returns empty when the class has
            // nothing for it, so one class can produce anywhere from zero to three files.
            write(
                outputDirectory.resolve("bugpattern-" + className + ".json"),
                BugPatternExtractor.tryExtract(classPath, trees));
            write(
                outputDirectory.resolve("bugpattern-test-" + className + ".json"),
                BugPatternTestExtractor.tryExtract(classPath, trees));
            // The name comes from the source file, e.g. FooRulesTestInput.java gives
            // refaster-rule-collection-test-FooRulesTestInput.json.
            write(
                outputDirectory.resolve(
                    "refaster-rule-collection-test-"
                        + com.google.common.io.Files.getNameWithoutExtension(
                            event.getSourceFile().getName())
                        + ".json"),
                RefasterRuleCollectionTestExtractor.tryExtract(classPath, trees));
          }
        });
  }

  /**
   * Creates missing directories and replaces any existing file; the checked IOException is wrapped
   * because TaskListener.finished cannot throw it.
   */
  private static void write(Path file, Optional<?> documentation) {
    if (documentation.isEmpty()) {
      return;
    }
    try {
      Files.createDirectories(file.getParent());
      Files.writeString(file, GSON.toJson(documentation.orElseThrow()));
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot write " + file, e);
    }
  }
}
