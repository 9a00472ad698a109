/*
 * Runs the system Java compiler with the plug-in on small source files and checks the JSON files
 * it writes. Each test writes one source under a temporary directory, compiles it with the output
 * directory option and then compares the expected JSON with what was written. The last tests check
 * that classes without documentation write nothing and that leaving out the plug-in option fails.
 */
package tech.raltarel.errorprone.documentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class DocumentationGeneratorTest {
  /**
   * JUnit creates a fresh directory for each test; sources go to src, class files to classes and
   * JSON files to docs.
   */
  @TempDir Path dir;

  @Test
  void bugPatternDocumentation() throws IOException {
    // Sets every attribute, so each field of the bug pattern file is checked;
    // suppressionAnnotations goes through the type-mirror branch and yields java.lang.Deprecated.
    Path source =
        compile(
            "pkg/MyCheck.java",
            """
            package pkg;

            import com.google.errorprone.BugPattern;

            @BugPattern(
                name = "Other",
                altNames = "Alias",
                link = "https://example.com/Other",
                linkType = BugPattern.LinkType.CUSTOM,
                tags = {"Style", "Simplification"},
                summary = "A summary",
                explanation = "An explanation",
                severity = BugPattern.SeverityLevel.ERROR,
                disableable = false,
                suppressionAnnotations = Deprecated.class)
            public final class MyCheck {}
            """);

    // The returned source path supplies the expected URI, which must match the one javac reports.
    assertJson(
        "bugpattern-pkg.MyCheck.json",
        """
        {"source": "%s", "fullyQualifiedName": "pkg.MyCheck", "name": "Other", "altNames": ["Alias"],
         "link": "https://example.com/Other", "tags": ["Style", "Simplification"],
         "summary": "A summary", "explanation": "An explanation", "severityLevel": "ERROR",
         "canDisable": false, "suppressionAnnotations": ["java.lang.Deprecated"]}
        """
            .formatted(source.toUri()));
  }

  @Test
  void bugPatternDocumentationWithoutName() throws IOException {
    // Only summary and severity are set, so the name falls back to MyCheck and the suppression
    // annotations list comes from the annotation's default.
    compile(
        "pkg/MyCheck.java",
        """
        package pkg;

        import com.google.errorprone.BugPattern;

        @BugPattern(summary = "A summary", severity = BugPattern.SeverityLevel.WARNING)
        public final class MyCheck {}
        """);

    JsonElement json = readJson("bugpattern-pkg.MyCheck.json");
    assertEquals("MyCheck", json.getAsJsonObject().get("name").getAsString());
    assertEquals(
        JsonParser.parseString("[\"java.lang.SuppressWarnings\"]"),
        json.getAsJsonObject().get("suppressionAnnotations"));
  }

  @Test
  void bugPatternTestCases() throws IOException {
    // The class under test is nested, so its qualified name is pkg.MyCheckTest.MyCheck; the three
    // code lines of A.java are joined with newlines, which appear as newline escapes in the
    // expected JSON.
    Path source =
        compile(
            "pkg/MyCheckTest.java",
            """
            package pkg;

            import com.google.errorprone.CompilationTestHelper;
            import com.google.errorprone.bugpatterns.BugChecker;

            final class MyCheckTest {
              static final class MyCheck extends BugChecker {}

              void identification() {
                CompilationTestHelper.newInstance(MyCheck.class, getClass())
                    .addSourceLines("A.java", "class A {", "  // BUG: Diagnostic contains:", "}")
                    .addSourceLines("B.java", "class B {}")
                    .doTest();
              }
            }
            """);

    assertJson(
        "bugpattern-test-pkg.MyCheckTest.json",
        """
        {"source": "%s", "testClass": "pkg.MyCheckTest", "testCases": [
          {"classUnderTest": "pkg.MyCheckTest.MyCheck", "entries": [
            {"path": "A.java", "code": "class A {\\n  // BUG: Diagnostic contains:\\n}"},
            {"path": "B.java", "code": "class B {}"}]}]}
        """
            .formatted(source.toUri()));
  }

  @Test
  void bugPatternTestCasesWithReplacement() throws IOException {
    // Two methods give two cases in source order; the first pairs input and output into one
    // replacement entry, and doTest with an argument is still matched by its name.
    compile(
        "pkg/MyCheckTest.java",
        """
        package pkg;

        import com.google.errorprone.BugCheckerRefactoringTestHelper;
        import com.google.errorprone.CompilationTestHelper;
        import com.google.errorprone.bugpatterns.BugChecker;

        final class MyCheckTest {
          static final class MyCheck extends BugChecker {}

          void replacement() {
            BugCheckerRefactoringTestHelper.newInstance(MyCheck.class, getClass())
                .addInputLines("A.java", "class A {}")
                .addOutputLines("A.java", "final class A {}")
                .doTest(BugCheckerRefactoringTestHelper.TestMode.TEXT_MATCH);
          }

          void identification() {
            CompilationTestHelper.newInstance(MyCheck.class, getClass())
                .addSourceLines("B.java", "class B {}")
                .doTest();
          }
        }
        """);

    assertEquals(
        JsonParser.parseString(
            """
            [{"classUnderTest": "pkg.MyCheckTest.MyCheck", "entries": [
               {"path": "A.java", "input": "class A {}", "output": "final class A {}"}]},
             {"classUnderTest": "pkg.MyCheckTest.MyCheck", "entries": [
               {"path": "B.java", "code": "class B {}"}]}]
            """),
        readJson("bugpattern-test-pkg.MyCheckTest.json").getAsJsonObject().get("testCases"));
  }

  @Test
  void refasterRuleCollectionTestCases() throws IOException {
    // The file is named FooRulesTestInput.java while the class is FooRulesTest, which javac allows
    // because the class is not public; only testSize is extracted, and its body keeps its original
    // indentation.
    Path source =
        compile(
            "pkg/FooRulesTestInput.java",
            """
            package pkg;

            import java.util.List;

            final class FooRulesTest {
              int testSize() {
                return List.of(1).size();
              }

              void helper() {}
            }
            """);

    assertJson(
        "refaster-rule-collection-test-FooRulesTestInput.json",
        """
        {"source": "%s", "ruleCollection": "FooRules", "isInput": true, "testCases": [
          {"name": "Size", "content": "int testSize() {\\n    return List.of(1).size();\\n  }"}]}
        """
            .formatted(source.toUri()));
  }

  @Test
  void refasterRuleCollectionTestOutput() throws IOException {
    // A TestOutput file name sets isInput to false.
    compile(
        "pkg/FooRulesTestOutput.java",
        """
        package pkg;

        final class FooRulesTest {
          boolean testEmpty() {
            return true;
          }
        }
        """);

    JsonElement json = readJson("refaster-rule-collection-test-FooRulesTestOutput.json");
    assertEquals("FooRules", json.getAsJsonObject().get("ruleCollection").getAsString());
    assertFalse(json.getAsJsonObject().get("isInput").getAsBoolean());
  }

  @Test
  void classWithoutDocumentation() throws IOException {
    // package-info has no class tree, and Plain has no annotation, no matching file name and a
    // doTest on a parameter that never reaches newInstance, so neither compile writes a file.
    compile("pkg/package-info.java", "package pkg;");
    compile(
        "pkg/Plain.java",
        """
        package pkg;

        import com.google.errorprone.CompilationTestHelper;

        final class Plain {
          void m(CompilationTestHelper helper) {
            helper.addSourceLines("A.java", "class A {}").doTest();
          }
        }
        """);

    // compile created docs beforehand, so listing it works and must find no files.
    try (Stream<Path> files = Files.list(dir.resolve("docs"))) {
      assertEquals(List.of(), files.toList());
    }
  }

  @Test
  void missingOutputDirectory() throws IOException {
    // Without the output option init throws, and the test expects that exception to reach the
    // caller of the compiler task with a message naming the expected option.
    IllegalArgumentException e =
        assertThrows(
            IllegalArgumentException.class,
            () -> run(List.of("-Xplugin:DocumentationGenerator"), "pkg/A.java", "class A {}"));
    assertTrue(e.getMessage().contains("'-XoutputDirectory=<path>'"), e::getMessage);
  }

  /**
   * Creates docs first so it exists even when no file is written, and asserts that compilation
   * succeeded.
   */
  private Path compile(String path, String code) throws IOException {
    Files.createDirectories(dir.resolve("docs"));
    Path source = dir.resolve("src").resolve(path);
    // The plug-in name and its argument share one option string, as -Xplugin expects.
    assertTrue(
        run(
            List.of("-Xplugin:DocumentationGenerator -XoutputDirectory=" + dir.resolve("docs")),
            path,
            code));
    return source;
  }

  private boolean run(List<String> options, String path, String code) throws IOException {
    Path source = dir.resolve("src").resolve(path);
    Files.createDirectories(source.getParent());
    Files.writeString(source, code);
    // The in-process compiler finds the plug-in by the name that getName returns;
    // getSystemJavaCompiler needs a JDK.
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    try (StandardJavaFileManager fileManager =
        compiler.getStandardFileManager(null, null, null)) {
      // -proc:none turns off annotation processing, -d keeps class files apart from the sources,
      // and call returns whether compilation succeeded.
      return compiler
          .getTask(
              null,
              fileManager,
              null,
              Stream.concat(
                      options.stream(),
                      Stream.of("-d", dir.resolve("classes").toString(), "-proc:none"))
                  .toList(),
              null,
              fileManager.getJavaFileObjects(source))
          .call();
    }
  }

  private JsonElement readJson(String file) throws IOException {
    // Throws if the named file was not written.
    return JsonParser.parseString(Files.readString(dir.resolve("docs").resolve(file)));
  }

  private void assertJson(String file, String expected) throws IOException {
    // Compares parsed JSON trees, so whitespace and member order in the expected text do not
    // matter.
    assertEquals(JsonParser.parseString(expected), readJson(file));
  }
}
