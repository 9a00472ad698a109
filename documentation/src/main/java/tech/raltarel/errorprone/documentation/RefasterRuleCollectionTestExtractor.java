/*
 * Recognises Refaster test input and output files by their file name and cuts each test method's
 * source text out of the file. The collection name and the input or output flag come from the name
 * match. Each method's text comes from javac's start and end positions applied to the file's full
 * content, which is read once per class.
 */
package tech.raltarel.errorprone.documentation;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the test cases of a Refaster rule collection from its {@code <Collection>TestInput.java}
 * or {@code <Collection>TestOutput.java} file: one per method whose name starts with {@code test}.
 */
final class RefasterRuleCollectionTestExtractor {
  /**
   * The whole base name must match, and (.+) is greedy, so FooRulesTestInput gives FooRules and
   * Input, while ATestBTestInput gives ATestB.
   */
  private static final Pattern TEST_FILE_NAME = Pattern.compile("(.+)Test(Input|Output)");
  private static final String TEST_METHOD_PREFIX = "test";

  private RefasterRuleCollectionTestExtractor() {}

  static Optional<RefasterTestCases> tryExtract(TreePath classPath, Trees trees) {
    CompilationUnitTree unit = classPath.getCompilationUnit();
    Matcher fileName =
        TEST_FILE_NAME.matcher(Files.getNameWithoutExtension(unit.getSourceFile().getName()));
    // Any other file name leaves the class without Refaster output.
    if (!fileName.matches()) {
      return Optional.empty();
    }

    // SourcePositions gives character offsets into this text, so each substring below reproduces a
    // method exactly as written, comments and layout included.
    String source = sourceCode(unit);
    SourcePositions positions = trees.getSourcePositions();
    // Only direct members of this class count, so methods of nested classes are skipped. testSize
    // yields the name Size and its text from the return type to the closing brace, helper is left
    // out, and a method named just test gives an empty name.
    return Optional.of(
        new AutoValue_RefasterRuleCollectionTestExtractor_RefasterTestCases(
            unit.getSourceFile().toUri(),
            fileName.group(1),
            fileName.group(2).equals("Input"),
            ((ClassTree) classPath.getLeaf())
                .getMembers().stream()
                    .filter(MethodTree.class::isInstance)
                    .map(MethodTree.class::cast)
                    .filter(m -> m.getName().toString().startsWith(TEST_METHOD_PREFIX))
                    .map(
                        m ->
                            new AutoValue_RefasterRuleCollectionTestExtractor_RefasterTestCase(
                                m.getName().toString().substring(TEST_METHOD_PREFIX.length()),
                                source.substring(
                                    (int) positions.getStartPosition(unit, m),
                                    (int) positions.getEndPosition(unit, m))))
                    .collect(toImmutableList())));
  }

  private static String sourceCode(CompilationUnitTree unit) {
    try {
      // Passing true ignores encoding errors; a read failure becomes an UncheckedIOException that
      // ends the listener callback.
      return unit.getSourceFile().getCharContent(true).toString();
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read " + unit.getSourceFile().getName(), e);
    }
  }

  /**
   * isInput is true for a TestInput file and false for a TestOutput file.
   */
  abstract static class RefasterTestCases {
    abstract URI source();

    abstract String ruleCollection();

    abstract boolean isInput();

    abstract ImmutableList<RefasterTestCase> testCases();
  }

  abstract static class RefasterTestCase {
    abstract String name();

    abstract String content();
  }
}
