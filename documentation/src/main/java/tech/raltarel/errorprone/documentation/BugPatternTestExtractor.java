/*
 * Collects the test cases from a class that uses Error Prone's test helpers, recording for each
 * case the class under test and the sources that case adds. A tree scan tries every doTest call
 * and walks back along its fluent receivers until it meets a helper's newInstance call with a
 * class literal. The calls on that path are then turned into identification or replacement
 * entries. Chains that never reach such a factory are dropped, and a class with no case yields
 * nothing.
 */
package tech.raltarel.errorprone.documentation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

/**
 * Extracts the test cases of a class that tests bug patterns: each chain of calls from a test
 * helper's {@code newInstance(C.class, ...)} up to {@code doTest(...)} is one test case.
 */
final class BugPatternTestExtractor {
  /**
   * Only newInstance methods declared by these two classes start a test case; the owner is
   * compared by its qualified name.
   */
  private static final ImmutableSet<String> TEST_HELPERS =
      ImmutableSet.of(
          "com.google.errorprone.CompilationTestHelper",
          "com.google.errorprone.BugCheckerRefactoringTestHelper");

  private BugPatternTestExtractor() {}

  static Optional<BugPatternTestCases> tryExtract(TreePath classPath, Trees trees) {
    ImmutableList.Builder<BugPatternTestCase> testCases = ImmutableList.builder();
    new TreePathScanner<Void, Void>() {
      @Override
      public Void visitMethodInvocation(MethodInvocationTree tree, Void unused) {
        // Matches by simple name only, so any method called doTest is tried; tryExtractTestCase
        // then drops chains that do not start at a helper factory.
        if (methodName(tree).equals("doTest")) {
          tryExtractTestCase(tree, getCurrentPath(), trees).ifPresent(testCases::add);
        }
        // Continuing the scan reaches calls nested in receivers and arguments, including ones
        // inside lambdas and nested classes.
        return super.visitMethodInvocation(tree, unused);
      }
    }.scan(classPath, null);

    ImmutableList<BugPatternTestCase> cases = testCases.build();
    // Finding no case means no bugpattern-test file is written, e.g. for a class that calls doTest
    // on a helper passed in as a parameter.
    return cases.isEmpty()
        ? Optional.empty()
        : Optional.of(
            new AutoValue_BugPatternTestExtractor_BugPatternTestCases(
                classPath.getCompilationUnit().getSourceFile().toUri(),
                ((TypeElement) trees.getElement(classPath)).getQualifiedName().toString(),
                cases));
  }

  /**
   * Pushes each call to the front of the deque while walking backwards, so the deque ends in
   * source order. For newInstance(C.class).addSourceLines(A).addSourceLines(B).doTest() it pushes
   * doTest, then B, then A, giving A, B, doTest; newInstance itself is never pushed.
   */
  private static Optional<BugPatternTestCase> tryExtractTestCase(
      MethodInvocationTree doTest, TreePath path, Trees trees) {
    Deque<MethodInvocationTree> chain = new ArrayDeque<>();
    ExpressionTree receiver = doTest;
    // The walk ends without a case once the receiver is no longer a call, such as a variable or
    // field holding the helper.
    while (receiver instanceof MethodInvocationTree invocation) {
      // The first argument must be a class literal like MyCheck.class whose qualifier resolves to
      // a type; that type's qualified name becomes the class under test.
      if (isTestHelperFactory(invocation, path, trees)
          && invocation.getArguments().getFirst() instanceof MemberSelectTree classLiteral
          && trees.getElement(new TreePath(path, classLiteral.getExpression()))
              instanceof TypeElement classUnderTest) {
        return Optional.of(
            new AutoValue_BugPatternTestExtractor_BugPatternTestCase(
                classUnderTest.getQualifiedName().toString(), entries(chain)));
      }
      chain.push(invocation);
      // For a.b() the next receiver is a; an unqualified call has none, so null ends the loop.
      receiver =
          invocation.getMethodSelect() instanceof MemberSelectTree select
              ? select.getExpression()
              : null;
    }
    return Optional.empty();
  }

  private static boolean isTestHelperFactory(
      MethodInvocationTree invocation, TreePath path, Trees trees) {
    // Resolves the called method's symbol rather than reading its text, so the owner check holds
    // however the helper is imported.
    Element method = trees.getElement(new TreePath(path, invocation.getMethodSelect()));
    return method != null
        && method.getSimpleName().contentEquals("newInstance")
        && method.getEnclosingElement() instanceof TypeElement owner
        && TEST_HELPERS.contains(owner.getQualifiedName().toString());
  }

  /** The chain's calls in source order, each {@code addInputLines} paired with its output. */
  private static ImmutableList<TestEntry> entries(Iterable<MethodInvocationTree> chain) {
    ImmutableList.Builder<TestEntry> entries = ImmutableList.builder();
    // Holds the arguments of the latest addInputLines until an addOutputLines pairs with them; a
    // second addInputLines replaces them first, and an addOutputLines with nothing pending is
    // ignored.
    List<String> input = null;
    for (MethodInvocationTree invocation : chain) {
      // Calls other than the three source methods, including doTest itself, add no entry.
      switch (methodName(invocation)) {
        case "addSourceLines" -> {
          List<String> source = arguments(invocation);
          entries.add(
              new AutoValue_BugPatternTestExtractor_IdentificationTestEntry(
                  source.getFirst(), code(source)));
        }
        case "addInputLines" -> input = arguments(invocation);
        case "addOutputLines" -> {
          if (input != null) {
            List<String> output = arguments(invocation);
            entries.add(
                new AutoValue_BugPatternTestExtractor_ReplacementTestEntry(
                    input.getFirst(), code(input), code(output)));
            // Clearing here lets each input pair with one output only.
            input = null;
          }
        }
        default -> {}
      }
    }
    return entries.build();
  }

  /**
   * String literals give their value, without quotes and with escapes resolved; any other
   * expression gives its source text, e.g. a constant's name rather than its value.
   */
  private static List<String> arguments(MethodInvocationTree invocation) {
    return invocation.getArguments().stream()
        .map(
            argument ->
                argument instanceof LiteralTree literal
                    ? String.valueOf(literal.getValue())
                    : argument.toString())
        .toList();
  }

  /** The lines that follow the path argument, joined. */
  private static String code(List<String> arguments) {
    // e.g. ("A.java", "class A {", "}") yields the two code lines joined by a newline, and a call
    // with only a path yields an empty string.
    return String.join("\n", arguments.subList(1, arguments.size()));
  }

  private static String methodName(MethodInvocationTree invocation) {
    ExpressionTree select = invocation.getMethodSelect();
    // For helper.doTest() this is the identifier doTest; an unqualified call falls back to the
    // text of its method select.
    return select instanceof MemberSelectTree member
        ? member.getIdentifier().toString()
        : select.toString();
  }

  /**
   * The test expects source, testClass and testCases as the JSON keys.
   */
  abstract static class BugPatternTestCases {
    abstract URI source();

    abstract String testClass();

    abstract ImmutableList<BugPatternTestCase> testCases();
  }

  abstract static class BugPatternTestCase {
    abstract String classUnderTest();

    abstract ImmutableList<TestEntry> entries();
  }

  /** The same shape as {@link BugPatternTestCases}, under another name. */
  abstract static class TestCases {
    abstract URI source();

    abstract String testClass();

    abstract ImmutableList<TestCase> testCases();
  }

  /** The same shape as {@link BugPatternTestCase}, under another name. */
  abstract static class TestCase {
    abstract String classUnderTest();

    abstract ImmutableList<TestEntry> entries();
  }

  /**
   * The path is the first argument of the source call, e.g. A.java.
   */
  abstract static class TestEntry {
    abstract String path();
  }

  /** Source code on which the class under test reports its findings. */
  abstract static class IdentificationTestEntry extends TestEntry {
    abstract String code();
  }

  /** Source code and what the class under test rewrites it to. */
  abstract static class ReplacementTestEntry extends TestEntry {
    abstract String input();

    abstract String output();
  }
}
