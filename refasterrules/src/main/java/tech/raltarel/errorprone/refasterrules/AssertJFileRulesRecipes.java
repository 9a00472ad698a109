/*
 * Rewrites AssertJ assertions that test a value read from a java.io.File, such as
 * assertThat(f.exists()).isTrue(), into the matching file assertion, such as
 * assertThat(f).exists(). The outer recipe only lists thirteen nested recipes, and each nested
 * recipe applies one rule. Each pairs a precondition with a visitor that matches a single
 * invocation shape. The precondition skips source files that lack the File and AssertJ types and
 * methods the shape needs, or that hold Refaster rule definitions. The visitor builds its before
 * template on the first invocation it tests, tries it at the cursor, and on a match builds the
 * after template once and replaces the invocation with it, carrying over the captured File and,
 * where there is one, the expected value. Both templates are parsed against the assertj-core-3
 * classpath resource reached through the ExecutionContext, so no template exists until the visitor
 * has been handed a context.
 */
package tech.raltarel.errorprone.refasterrules;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;
import org.openrewrite.java.tree.J;

/**
 * An {@link Recipe} that runs {@link AssertJFileRules} refaster rules.
 *
 * @see <a href="https://error-prone.raltarel.tech/refasterrules/AssertJFileRules">AssertJFileRules
 *     rules documentation</a>
 */
public class AssertJFileRulesRecipes extends Recipe {
  /**
   * Name of the aggregate recipe under which all nested rules run together; each nested recipe has
   * its own name, made of the words Refaster template followed by the rule name in backticks.
   */
  @Override
  public String getDisplayName() {
    return "`AssertJFileRules` Refaster recipes";
  }

  /**
   * The description is two lines joined by a newline character: a one-sentence summary, then a
   * Markdown-style reference to where the rules are defined.
   */
  @Override
  public String getDescription() {
    return "Refaster rules related to AssertJ assertions over `File`s.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/AssertJFileRules).";
  }

  /**
   * Running this recipe runs each nested recipe in the listed order. A rule that has no entry here
   * is never applied through this class.
   */
  @Override
  public List<Recipe> getRecipeList() {
    // A new list of new recipe instances is built on every call, so no nested recipe object, and
    // none of its visitor state, is shared between callers. Arrays.asList gives a fixed-size list,
    // so adding or removing entries through the returned list throws UnsupportedOperationException
    // instead of changing which rules run.
    return Arrays.asList(
        new AssertThatExistsRecipe(),
        new AssertThatDoesNotExistRecipe(),
        new AssertThatIsFileRecipe(),
        new AssertThatIsDirectoryRecipe(),
        new AssertThatIsAbsoluteRecipe(),
        new AssertThatIsRelativeRecipe(),
        new AssertThatIsReadableRecipe(),
        new AssertThatIsWritableRecipe(),
        new AssertThatIsExecutableRecipe(),
        new AssertThatHasFileNameRecipe(),
        new AssertThatHasParentFileRecipe(),
        new AssertThatHasParentStringRecipe(),
        new AssertThatHasNoParentRecipe());
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatExists}. */
  @NullMarked
  public static class AssertThatExistsRecipe extends Recipe {
    /**
     * The name and description are constants, and all matching state lives in the visitor that
     * getVisitor creates, so the recipe object itself holds nothing mutable and can be reused.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatExists`";
    }

    /**
     * The description names the AssertJ method the rewrite produces; the input shape it replaces
     * appears only in the before template.
     */
    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#exists()` over more verbose alternatives.";
    }

    /**
     * Passing true to UsesType also counts implicit uses of a type, such as an expression typed
     * File where the word File never appears in the source, and passing true to UsesMethod lets
     * overriding methods match the pattern. The (..) in each method pattern accepts any argument
     * list.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // The visitor only runs on source files that use every type and method listed here. Files
      // that cannot contain the before pattern are skipped without matching each invocation. Files
      // that use the Refaster BeforeTemplate annotation or the Semantics type are left untouched,
      // so rule definitions written against these types are not rewritten by the rule itself.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.io.File exists(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Both templates are built lazily and reused for every later invocation this visitor
            // instance sees. Each getVisitor call creates a fresh pair. They are not built here
            // because the parser classpath needs the ExecutionContext, which is only passed to the
            // visit method.
            JavaTemplate before;
            // Holds the replacement template. It is parsed against the same assertj-core-3
            // resource as before, so the types that both templates bind resolve against the same
            // library.
            JavaTemplate after;

            // Rewrites assertThat(file.exists()).isTrue() into assertThat(file).exists(). Any
            // invocation that does not match is handed to super, so nested invocations are still
            // visited.
            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // The replacement has type AbstractFileAssert. When this check fails, no template is
              // built or matched and traversal continues unchanged.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                // The value returned is whatever super produced for this subtree, which may
                // already contain rewrites made by this visitor on invocations nested deeper
                // inside it.
                return super.visitMethodInvocation(elem, ctx);
              }
              // Once the first invocation that passes the type check has been seen, this branch is
              // skipped, so the template source is parsed at most once per visitor even in a file
              // with hundreds of assertions.
              if (before == null) {
                // The actual placeholder matches any expression of type File, not just a variable.
                // For example, in assertThat(new File(dir, name).exists()).isTrue() it binds new
                // File(dir, name). bindType gives the type of an assertThat(boolean) chain. The
                // parser resolves AssertJ types from the assertj-core-3 classpath resource.
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.exists()).isTrue()")
                        .bindType(
                            "org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Declared outside the if so that a successful match stays available for the
              // parameter lookups in the branch.
              JavaTemplate.Matcher matcher;
              // find() tries to match at the current cursor, which is this invocation. On success
              // the matcher keeps the captured expressions.
              if ((matcher = before.matcher(getCursor())).find()) {
                // The replaced chain was a use of AbstractBooleanAssert. maybeRemoveImport drops
                // the import only if nothing else in the file still refers to it.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  // Only built once a match has been found, so files without a match never parse
                  // the replacement template.
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).exists()")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Replaces the whole invocation, meaning the outer isTrue() call. parameter(0) is
                // the File expression captured by actual, and it fills the same placeholder in the
                // after template. The templates use fully qualified names, and SHORTEN_NAMES turns
                // them into simple names with imports.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // No match here, so traversal continues into the receiver and arguments, where a
              // nested assertion may still match.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatDoesNotExist}. */
  @NullMarked
  public static class AssertThatDoesNotExistRecipe extends Recipe {
    /**
     * The name and description differ from the Exists recipe only in the rule name and the AssertJ
     * method they mention.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatDoesNotExist`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#doesNotExist()` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Matches the negated form of the Exists rule: exists() asserted with isFalse() instead of
      // isTrue().
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.io.File exists(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // This visitor keeps its own pair, separate from the Exists visitor's pair, even
            // though the two before templates differ only in the closing boolean call.
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Example: assertThat(f.exists()).isFalse() becomes assertThat(f).doesNotExist().
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.exists()).isFalse()")
                        .bindType(
                            "org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Assigned inside the condition below so that one expression both creates the
              // matcher and tests it; the variable is read only on the true branch.
              JavaTemplate.Matcher matcher;
              // Only chains closed by isFalse() match here; assertThat(f.exists()).isTrue() fails
              // this test and is left to the Exists recipe, so the two recipes cannot both rewrite
              // the same invocation.
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).doesNotExist()")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Traced: in assertThat(new File("out").exists()).isFalse(), parameter(0) is new
                // File("out"), so the result is assertThat(new File("out")).doesNotExist() with
                // the AssertJ names shortened.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Also reached when the visitor descends to the inner assertThat(...) call of a
              // chain; that call on its own never matches, because the template needs the outer
              // isFalse() around it.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatIsFile}. */
  @NullMarked
  public static class AssertThatIsFileRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatIsFile`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#isFile()` over more verbose alternatives.";
    }

    /**
     * The pattern names isFile on java.io.File, not the AssertJ method of the same name, so a
     * source file whose only isFile call is already assertThat(f).isFile() does not pass this
     * precondition.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.io.File isFile(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Example: assertThat(f.isFile()).isTrue() becomes assertThat(f).isFile(). The
                // method name stays the same; only its receiver moves from the File to the
                // assertion.
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.isFile()).isTrue()")
                        .bindType(
                            "org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // The rewritten form assertThat(f).isFile() does not match here on a later pass,
              // because no boolean is passed to assertThat and isFile() is called on the
              // assertion, so running the recipe again leaves it unchanged.
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                // The after template calls isFile() on the assertion returned by assertThat(File),
                // so it needs the AssertJ classpath to resolve that method, just as the before
                // template needs it to resolve isTrue().
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).isFile()")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Traced: assertThat(dir.listFiles()[0].isFile()).isTrue() binds actual to
                // dir.listFiles()[0] and gives assertThat(dir.listFiles()[0]).isFile(); the File
                // expression moves across whole and still appears once.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatIsDirectory}. */
  @NullMarked
  public static class AssertThatIsDirectoryRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatIsDirectory`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#isDirectory()` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Apart from the File method it names, this precondition matches the IsFile one, so a source
      // file that uses both isFile() and isDirectory() passes both and each visitor rewrites only
      // its own chains.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.io.File isDirectory(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Example: assertThat(f.isDirectory()).isTrue() becomes
                // assertThat(f).isDirectory().
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.isDirectory()).isTrue()")
                        .bindType(
                            "org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // A negated call such as assertThat(!f.isDirectory()).isTrue() does not match, since
              // the argument of assertThat must be the isDirectory() invocation itself and not a
              // unary expression around it.
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).isDirectory()")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Traced: with path.toFile() returning a File,
                // assertThat(path.toFile().isDirectory()).isTrue() binds actual to path.toFile()
                // and becomes assertThat(path.toFile()).isDirectory().
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatIsAbsolute}. */
  @NullMarked
  public static class AssertThatIsAbsoluteRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatIsAbsolute`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#isAbsolute()` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // A source file that asserts isAbsolute() both true and false passes this precondition and
      // the IsRelative one; each visitor then rewrites only the chain closed by its own boolean
      // call.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.io.File isAbsolute(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Example: assertThat(f.isAbsolute()).isTrue() becomes assertThat(f).isAbsolute().
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.isAbsolute()).isTrue()")
                        .bindType(
                            "org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // assertThat(f.isAbsolute()).isFalse() fails this match and is rewritten instead by
              // the IsRelative recipe into the opposite AssertJ method.
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).isAbsolute()")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Traced: assertThat(new File(base, "x").isAbsolute()).isTrue() becomes
                // assertThat(new File(base, "x")).isAbsolute(), with the constructor arguments
                // kept exactly as written.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatIsRelative}. */
  @NullMarked
  public static class AssertThatIsRelativeRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatIsRelative`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#isRelative()` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // File has no isRelative() call to search for. The relative case is recognised as
      // isAbsolute() asserted false. This precondition therefore shares the isAbsolute check with
      // the previous recipe and differs only in requiring isFalse.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.io.File isAbsolute(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Example: assertThat(f.isAbsolute()).isFalse() becomes
                // assertThat(f).isRelative().
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.isAbsolute()).isFalse()")
                        .bindType(
                            "org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Only the isFalse() chain matches; an isTrue() chain on isAbsolute() belongs to the
              // IsAbsolute recipe, so one invocation is never rewritten by both.
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                // Built only after an isFalse() chain has matched, so a visitor that meets only
                // isTrue() assertions on isAbsolute() never parses the isRelative() template.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).isRelative()")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The after template names a different method from the one matched: the captured
                // File is all that passes across, so neither isAbsolute() nor isFalse() survives
                // in the output.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatIsReadable}. */
  @NullMarked
  public static class AssertThatIsReadableRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatIsReadable`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#isReadable()` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // The AssertJ method name differs from the File method: canRead pairs with isReadable. The
      // precondition must therefore name canRead, the call found in the input.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.io.File canRead(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Example: assertThat(f.canRead()).isTrue() becomes assertThat(f).isReadable().
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.canRead()).isTrue()")
                        .bindType(
                            "org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Only the isTrue() form matches: assertThat(f.canRead()).isFalse() has no recipe in
              // this class and stays as written.
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).isReadable()")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Traced: with config.getFile() returning a File,
                // assertThat(config.getFile().canRead()).isTrue() binds actual to config.getFile()
                // and yields assertThat(config.getFile()).isReadable().
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatIsWritable}. */
  @NullMarked
  public static class AssertThatIsWritableRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatIsWritable`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#isWritable()` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // canWrite in the input pairs with isWritable in the output.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.io.File canWrite(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Example: assertThat(f.canWrite()).isTrue() becomes assertThat(f).isWritable().
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.canWrite()).isTrue()")
                        .bindType(
                            "org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // The negated form assertThat(f.canWrite()).isFalse() is not matched either; a
              // source file holding only that form passes the precondition only if isTrue() is
              // used somewhere else, and then this test finds nothing to rewrite.
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).isWritable()")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Traced: assertThat(out.canWrite()).isTrue() binds actual to out and becomes
                // assertThat(out).isWritable(), so the canWrite() call disappears from the source.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatIsExecutable}. */
  @NullMarked
  public static class AssertThatIsExecutableRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatIsExecutable`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#isExecutable()` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // canExecute in the input pairs with isExecutable in the output.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.io.File canExecute(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Example: assertThat(f.canExecute()).isTrue() becomes
                // assertThat(f).isExecutable().
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.canExecute()).isTrue()")
                        .bindType(
                            "org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // canExecute() must be called directly on the File expression inside assertThat; a
              // boolean first stored in a local, as in assertThat(ok).isTrue(), is not traced back
              // to its source and stays as written.
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).isExecutable()")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Traced: assertThat(script.canExecute()).isTrue() binds actual to script and
                // becomes assertThat(script).isExecutable(), keeping any qualifier written on
                // script.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatHasFileName}. */
  @NullMarked
  public static class AssertThatHasFileNameRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatHasFileName`";
    }

    /**
     * The description names the String overload of hasFileName, because the expected placeholder
     * in both templates is typed String.
     */
    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#hasFileName(String)` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Here the before chain is a String assertion, so the precondition and the import cleanup
      // name AbstractStringAssert instead of AbstractBooleanAssert.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractStringAssert", true),
              new UsesMethod<>("java.io.File getName(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractStringAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Two placeholders: actual captures the File, and expected captures the String
                // compared with its name. Example: assertThat(f.getName()).isEqualTo("a.txt")
                // becomes assertThat(f).hasFileName("a.txt").
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.getName()).isEqualTo(#{expected:any(java.lang.String)})")
                        .bindType(
                            "org.assertj.core.api.AbstractStringAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // The expected argument must itself be a String expression:
              // assertThat(f.getName()).isEqualTo(obj) with obj declared as Object does not fit
              // the java.lang.String placeholder and is not matched.
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractStringAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).hasFileName(#{expected:any(java.lang.String)})")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // parameter(0) and parameter(1) follow the placeholder order of the before
                // template, actual then expected, and must line up with the order in the after
                // template. Swapping them would put the expected name into assertThat.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatHasParentFile}. */
  @NullMarked
  public static class AssertThatHasParentFileRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatHasParentFile`";
    }

    /**
     * The description names the File overload of hasParent, which is kept apart from the String
     * overload produced by the HasParentString recipe.
     */
    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#hasParent(File)` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // isEqualTo is looked up on AbstractAssert, from which the file assertion returned by
      // assertThat(File) inherits it.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractFileAssert", true),
              new UsesMethod<>("java.io.File getParentFile(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // This recipe has no target-type check. Before and after both bind
              // AbstractFileAssert, so the replacement has the same type as the matched chain.
              if (before == null) {
                // Example: assertThat(f.getParentFile()).isEqualTo(dir) becomes
                // assertThat(f).hasParent(dir), where dir is any File expression.
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.getParentFile()).isEqualTo(#{expected:any(java.io.File)})")
                        .bindType(
                            "org.assertj.core.api.AbstractFileAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Traced: in assertThat(new File(root, "a").getParentFile()).isEqualTo(root),
              // parameter(0) is new File(root, "a") and parameter(1) is root, giving
              // assertThat(new File(root, "a")).hasParent(root).
              if ((matcher = before.matcher(getCursor())).find()) {
                // No import cleanup happens here, because the before chain binds the same
                // assertion type as the replacement.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).hasParent(#{expected:any(java.io.File)})")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The arguments are actual then expected, in the same order as the placeholders of
                // the before template.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Chains that do not match, such as
              // assertThat(f.getParentFile()).isNotEqualTo(root), pass through here unchanged
              // apart from any rewrites found deeper inside them.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatHasParentString}. */
  @NullMarked
  public static class AssertThatHasParentStringRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatHasParentString`";
    }

    /**
     * Both hasParent overloads share a name, so the placeholder type in the after template, String
     * here and File in the HasParentFile recipe, decides which overload the rewrite produces.
     */
    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#hasParent(String)` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // The matched chain asserts on the parent path as a String, through isEqualTo. Only the
      // String argument of that call is carried over into hasParent.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("org.assertj.core.api.AbstractStringAssert", true),
              new UsesMethod<>("java.io.File getParent(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractStringAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractFileAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Example: assertThat(f.getParent()).isEqualTo("dir") becomes
                // assertThat(f).hasParent("dir"). expected binds the String argument.
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.getParent()).isEqualTo(#{expected:any(java.lang.String)})")
                        .bindType(
                            "org.assertj.core.api.AbstractStringAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Because getParent() returns a String, assertThat takes its String overload and
              // isEqualTo is the String assertion's. Traced with a computed value:
              // assertThat(f.getParent()).isEqualTo(root.getPath()) binds expected to
              // root.getPath() and becomes assertThat(f).hasParent(root.getPath()).
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractStringAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).hasParent(#{expected:any(java.lang.String)})")
                          .bindType(
                              "org.assertj.core.api.AbstractFileAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The arguments are actual then expected, in the same order as the placeholders of
                // the before template.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /** A {@link Recipe} that runs {@link AssertJFileRules.AssertThatHasNoParent}. */
  @NullMarked
  public static class AssertThatHasNoParentRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJFileRules.AssertThatHasNoParent`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractFileAssert#hasNoParent()` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Unlike the other recipes, no assertion type has to be present. Only getParent() and
      // isNull(), as declared on AbstractAssert, are required.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesMethod<>("java.io.File getParent(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractAssert isNull(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Both stay null until first use: before on the very first visited invocation, since
            // no type check comes ahead of it, and after on the first match.
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // These templates set no bound type and there is no target-type check. Example:
              // assertThat(f.getParent()).isNull() becomes assertThat(f).hasNoParent().
              if (before == null) {
                // With no guard in front of it, this template is tried on every invocation in a
                // source file that passes the precondition, including each inner call of every
                // assertion chain.
                before =
                    JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}.getParent()).isNull();")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Only an isNull() that closes assertThat(f.getParent()) matches;
              // assertThat(f.getParentFile()).isNull() calls a different File method and is left
              // alone.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  // Built on the first match; every later match seen by this visitor instance
                  // reuses it.
                  after =
                      JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.io.File)}).hasNoParent();")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Only actual is captured, so parameter(0) is the sole argument passed on.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Where getParent() is tested with isNotNull() or compared with a value, nothing
              // matches here and the chain is only descended into.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }
}
