/*
 * Bundles fifteen OpenRewrite recipes that rewrite AssertJ assertions made on a boolean or derived
 * value from a `Path` into the matching direct `AbstractPathAssert` call on that `Path`. Each
 * nested recipe returns a visitor that works the same way. On each method invocation it lazily
 * compiles a "before" `JavaTemplate` and tries to match it at the cursor. On a match it compiles
 * an "after" template, fills it with the captured arguments, and embeds the result with shortened
 * names. `Preconditions` wrap every visitor so it only runs on sources that reference the types
 * and methods its pattern needs, and that do not reference Refaster's `BeforeTemplate` or
 * OpenRewrite's `Semantics`. The outer class only lists the sub-recipes.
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
 * A composite recipe that overrides no visitor of its own, so all of its rewriting comes from the
 * sub-recipes that `getRecipeList` returns.
 */
public class AssertJPathRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    // A plain label for recipe listings; it has no effect on matching.
    return "`AssertJPathRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The two sentences are joined with a newline escape, so the rendered description shows them
    // on separate lines.
    return "Refaster rules related to AssertJ assertions over `Path`s.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/AssertJPathRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // `Arrays.asList` gives a fixed-size list of fresh sub-recipe instances on every call, so
    // callers cannot append to it. Adding a rule means adding a nested class and listing it here,
    // or it is never run.
    return Arrays.asList(
      // AssertJPathRules
      new AssertThatExistsRecipe(), new AssertThatDoesNotExistRecipe(), new AssertThatIsRegularFileRecipe(), new AssertThatIsDirectoryRecipe(), new AssertThatIsSymbolicLinkRecipe(), new AssertThatIsAbsoluteRecipe(), new AssertThatIsRelativeRecipe(), new AssertThatIsReadableRecipe(), new AssertThatIsWritableRecipe(), new AssertThatIsExecutableRecipe(), new AssertThatHasFileNameRecipe(), new AssertThatHasParentRawRecipe(), new AssertThatHasNoParentRecipe(), new AssertThatStartsWithRawRecipe(), new AssertThatEndsWithRawRecipe()
    );
  }

  /**
   * Rewrites `assertThat(Files.exists(p)).isTrue()` into `assertThat(p).exists()`. For example,
   * `assertThat(Files.exists(tmpDir)).isTrue()` becomes `assertThat(tmpDir).exists()`.
   */
  @NullMarked
  public static class AssertThatExistsRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    // Names the Refaster template this recipe mirrors; the nine single-capture sibling recipes
    // follow the same naming pattern.
    return "Refaster template `AssertJPathRules.AssertThatExists`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#exists()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    // The visitor is an anonymous subclass, so `before` and `after` are per-visitor state. A new
    // pair is created on every `getVisitor` call and shared by all nodes that this visitor
    // instance visits.
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      // Left null here and compiled on the first visited invocation, because building it needs the
      // `ExecutionContext` to load the assertj-core-3 classpath resource.
      JavaTemplate before;
      // Stays null until the first successful match, so sources where nothing matches never pay
      // for compiling the replacement template.
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        // The replacement expression has type `AbstractPathAssert` rather than the
        // `AbstractBooleanAssert` it replaces. This inherited check must accept that type before
        // any matching is tried; when it does not, traversal simply continues into the children
        // unchanged.
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // `#{actual:any(java.nio.file.Path)}` captures any `Path`-typed expression as parameter
          // 0. `bindType` declares the whole template expression to be `AbstractBooleanAssert<?>`,
          // which is what `isTrue()` returns.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(java.nio.file.Files.exists(#{actual:any(java.nio.file.Path)})).isTrue()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        // `find()` tests the tree at the current cursor only. The assignment inside the condition
        // keeps the `Matcher` so that the captured `Path` can be read back from it below.
        if ((matcher = before.matcher(getCursor())).find()) {
          // These are scheduled removals. Each import is dropped only if nothing in the file still
          // refers to it after the rewrite, so other uses of `Files` elsewhere keep their import.
          maybeRemoveImport("java.nio.file.Files");
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            // Uses the same placeholder name and type as the before template, so the `Path`
            // captured as parameter 0 slots straight into `assertThat(...)`.
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).exists()")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          // `apply` replaces the whole `isTrue()` invocation at `elem` with the filled template.
          // `embed` then integrates the new tree, and `SHORTEN_NAMES` turns the fully qualified
          // `Assertions` and `Path` references into simple names with imports.
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        // On no match, the call still recurses into the children, so invocations nested in
        // arguments or receivers are visited too.
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // The visitor runs only on sources that use every listed type and method. Sources that use
    // `BeforeTemplate` or `Semantics`, meaning template definitions themselves, are excluded so
    // the rule cannot rewrite its own patterns.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Files", true),
      new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Files exists(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(Files.exists(p)).isFalse()` into `assertThat(p).doesNotExist()`. It
   * differs from the exists rule only in the trailing `isFalse()` and the replacement method.
   */
  @NullMarked
  public static class AssertThatDoesNotExistRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatDoesNotExist`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#doesNotExist()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        // Same gate as the exists rule: the rewritten expression is an `AbstractPathAssert`, so
        // this check must accept that type first.
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // Matches only the `isFalse()` form. `assertThat(Files.exists(p)).isTrue()` is left to
          // `AssertThatExistsRecipe`.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(java.nio.file.Files.exists(#{actual:any(java.nio.file.Path)})).isFalse()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        // On a match, for example `assertThat(Files.exists(out)).isFalse()`, the captured
        // parameter 0 is `out`.
        if ((matcher = before.matcher(getCursor())).find()) {
          maybeRemoveImport("java.nio.file.Files");
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            // Produces `assertThat(out).doesNotExist()` for the example above.
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).doesNotExist()")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // The required method is `isFalse`, not `isTrue`; files that only use `isTrue` skip this
    // visitor entirely.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Files", true),
      new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Files exists(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(Files.isRegularFile(p)).isTrue()` into `assertThat(p).isRegularFile()`.
   */
  @NullMarked
  public static class AssertThatIsRegularFileRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatIsRegularFile`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#isRegularFile()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // Matches only the single-argument `Files.isRegularFile(path)` form written in the
          // template. A call that passes extra arguments after the `Path` has a different shape
          // and is not captured.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(java.nio.file.Files.isRegularFile(#{actual:any(java.nio.file.Path)})).isTrue()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          // Both imports are candidates because the before form referenced `Files` and the boolean
          // assert, and the after form references neither.
          maybeRemoveImport("java.nio.file.Files");
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).isRegularFile()")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // `Files.isRegularFile` must be referenced somewhere in the source, or the visitor is never
    // created for it.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Files", true),
      new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Files isRegularFile(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(Files.isDirectory(p)).isTrue()` into `assertThat(p).isDirectory()`. For
   * example, `assertThat(Files.isDirectory(root)).isTrue()` becomes
   * `assertThat(root).isDirectory()`.
   */
  @NullMarked
  public static class AssertThatIsDirectoryRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatIsDirectory`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#isDirectory()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // As with `isRegularFile`, only the one-argument `Files.isDirectory(path)` shape is
          // matched.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(java.nio.file.Files.isDirectory(#{actual:any(java.nio.file.Path)})).isTrue()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          maybeRemoveImport("java.nio.file.Files");
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).isDirectory()")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          // The single captured `Path` is passed as the only template argument; placeholders are
          // filled by position.
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // Gated on `Files.isDirectory` together with `isTrue` and `assertThat` all being present.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Files", true),
      new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Files isDirectory(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(Files.isSymbolicLink(p)).isTrue()` into `assertThat(p).isSymbolicLink()`.
   */
  @NullMarked
  public static class AssertThatIsSymbolicLinkRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatIsSymbolicLink`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#isSymbolicLink()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // `Files.isSymbolicLink` takes only a `Path`, so this template covers every shape that
          // call can have.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(java.nio.file.Files.isSymbolicLink(#{actual:any(java.nio.file.Path)})).isTrue()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          maybeRemoveImport("java.nio.file.Files");
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            // The result keeps the same receiver expression text that was captured; for example,
            // `link` in `assertThat(Files.isSymbolicLink(link)).isTrue()` becomes
            // `assertThat(link).isSymbolicLink()`.
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).isSymbolicLink()")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // Gated on `Files.isSymbolicLink` with `isTrue`.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Files", true),
      new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Files isSymbolicLink(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(p.isAbsolute()).isTrue()` into `assertThat(p).isAbsolute()`. Here the
   * boolean comes from an instance method on `Path`, not from a `Files` helper.
   */
  @NullMarked
  public static class AssertThatIsAbsoluteRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatIsAbsolute`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#isAbsolute()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // The placeholder is the receiver of `isAbsolute()`, so the captured parameter 0 is the
          // expression before the dot, such as `base` in `base.isAbsolute()`.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}.isAbsolute()).isTrue()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          // Only the boolean-assert import can become unused. `java.nio.file.Files` appears in
          // neither template, so it is left alone.
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).isAbsolute()")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // There is no `UsesType` for `Files` here, matching the templates; requiring it would wrongly
    // skip files that never import `Files`.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Path isAbsolute(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(p.isAbsolute()).isFalse()` into `assertThat(p).isRelative()`. For
   * example, `assertThat(Paths.get("a/b").isAbsolute()).isFalse()` becomes
   * `assertThat(Paths.get("a/b")).isRelative()`.
   */
  @NullMarked
  public static class AssertThatIsRelativeRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatIsRelative`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#isRelative()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // It shares the `isAbsolute()` call with the absolute rule and differs only in
          // `isFalse()`, so each assertion matches at most one of the two recipes.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}.isAbsolute()).isFalse()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            // The negation is absorbed into the method name: the `false` expectation becomes
            // `isRelative()` and no boolean remains.
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).isRelative()")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // Requires `isFalse`, so sources that only assert `isTrue` on `isAbsolute` never run this
    // visitor.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Path isAbsolute(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(Files.isReadable(p)).isTrue()` into `assertThat(p).isReadable()`.
   */
  @NullMarked
  public static class AssertThatIsReadableRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatIsReadable`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#isReadable()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // Captures the single `Path` argument of `Files.isReadable` as parameter 0.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(java.nio.file.Files.isReadable(#{actual:any(java.nio.file.Path)})).isTrue()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          maybeRemoveImport("java.nio.file.Files");
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            // Produces, for example, `assertThat(config).isReadable()` from
            // `assertThat(Files.isReadable(config)).isTrue()`.
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).isReadable()")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // Gated on `Files.isReadable` with `isTrue`.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Files", true),
      new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Files isReadable(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(Files.isWritable(p)).isTrue()` into `assertThat(p).isWritable()`.
   */
  @NullMarked
  public static class AssertThatIsWritableRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatIsWritable`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#isWritable()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // Captures the single `Path` argument of `Files.isWritable` as parameter 0.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(java.nio.file.Files.isWritable(#{actual:any(java.nio.file.Path)})).isTrue()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          maybeRemoveImport("java.nio.file.Files");
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).isWritable()")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          // The filled template replaces the whole assertion expression. Any call chained after
          // `isTrue()` now continues from the `AbstractPathAssert` that `isWritable()` returns.
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // Gated on `Files.isWritable` with `isTrue`.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Files", true),
      new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Files isWritable(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(Files.isExecutable(p)).isTrue()` into `assertThat(p).isExecutable()`.
   */
  @NullMarked
  public static class AssertThatIsExecutableRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatIsExecutable`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#isExecutable()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // Captures the single `Path` argument of `Files.isExecutable` as parameter 0.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(java.nio.file.Files.isExecutable(#{actual:any(java.nio.file.Path)})).isTrue()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          maybeRemoveImport("java.nio.file.Files");
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            // Produces, for example, `assertThat(script).isExecutable()` from
            // `assertThat(Files.isExecutable(script)).isTrue()`.
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).isExecutable()")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // Gated on `Files.isExecutable` with `isTrue`.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Files", true),
      new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Files isExecutable(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(p.getFileName()).hasToString(name)` into
   * `assertThat(p).hasFileName(name)`. For example,
   * `assertThat(log.getFileName()).hasToString("app.log")` becomes
   * `assertThat(log).hasFileName("app.log")`.
   */
  @NullMarked
  public static class AssertThatHasFileNameRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Prefer `AbstractPathAssert#hasFileName(String)` over more contrived alternatives";
  }

  @Override
  public String getDescription() {
    // The warning matters for chains. A later call such as `.isAbsolute()` tested
    // `p.getFileName()` before the rewrite and tests `p` after it.
    return "<strong>Warning:</strong> this rewrite changes the `Path` against which subsequent\n"
    + " assertions are made.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        // Unlike the boolean-based rules, no target-type check comes before the match; both
        // templates bind `AbstractPathAssert<?>`.
        if (before == null) {
          // There are two captures: parameter 0 is the `Path` whose `getFileName()` is asserted,
          // and parameter 1 is the `String` given to `hasToString`.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}.getFileName()).hasToString(#{fileName:any(java.lang.String)})")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        // No `maybeRemoveImport` follows a match, because every type in the before form also
        // appears in the after form.
        if ((matcher = before.matcher(getCursor())).find()) {
          if (after == null) {
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).hasFileName(#{fileName:any(java.lang.String)})")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          // Both captures are passed in placeholder order, `actual` then `fileName`; swapping them
          // would put the `String` where a `Path` is expected.
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // Looks up `hasToString` on `AbstractAssert`, where the matched call is declared for
    // `assertThat` on a `Path`.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractPathAssert", true),
      new UsesMethod<>("java.nio.file.Path getFileName(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractAssert hasToString(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  @NullMarked
  public static class AssertThatHasParentRawRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    // This display name reads as guidance, and the description holds only the warning about the
    // changed assertion subject.
    return "Prefer `AbstractPathAssert#hasParentRaw(Path)` over more contrived alternatives";
  }

  @Override
  public String getDescription() {
    // For example, `assertThat(p.getParent()).isEqualTo(dir).isAbsolute()` checked that the parent
    // is absolute; after the rewrite the trailing call checks `p` itself.
    return "<strong>Warning:</strong> this rewrite changes the `Path` against which subsequent\n"
    + " assertions are made.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (before == null) {
          // Parameter 0 is the `Path` whose parent is taken, and parameter 1 is the expected
          // parent passed to `isEqualTo`.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}.getParent()).isEqualTo(#{expected:any(java.nio.file.Path)})")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          if (after == null) {
            // Produces, for example, `assertThat(file).hasParentRaw(dir)` from
            // `assertThat(file.getParent()).isEqualTo(dir)`.
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).hasParentRaw(#{expected:any(java.nio.file.Path)})")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          // Captures are forwarded in order, so `actual` stays the asserted path and `expected`
          // stays the argument.
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // Requires `isEqualTo` as declared on `AbstractAssert`, alongside `Path.getParent`.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractPathAssert", true),
      new UsesMethod<>("java.nio.file.Path getParent(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractAssert isEqualTo(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites assertThat(p.getParent()).isNull() into assertThat(p).hasNoParentRaw(). getParent()
   * returns null for a root and for a one-element relative path such as "file.txt".
   */
  @NullMarked
  public static class AssertThatHasNoParentRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    // Despite the template name, the replacement uses `hasNoParentRaw()`, as the description
    // states.
    return "Refaster template `AssertJPathRules.AssertThatHasNoParent`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#hasNoParentRaw()` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      // There is no target-type check, and neither template here sets `bindType`.
      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (before == null) {
          // The only capture is the `Path` whose `getParent()` result is asserted as null; it
          // becomes parameter 0.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}.getParent()).isNull();")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          if (after == null) {
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).hasNoParentRaw();")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          // For example, `assertThat(Paths.get("file.txt").getParent()).isNull()` becomes
          // `assertThat(Paths.get("file.txt")).hasNoParentRaw()`.
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // This is the only rule whose preconditions require no AssertJ assert type, only
    // `Path.getParent`, `AbstractAssert.isNull` and `Assertions.assertThat`.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Path", true),
      new UsesMethod<>("java.nio.file.Path getParent(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractAssert isNull(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(p.startsWith(other)).isTrue()` into `assertThat(p).startsWithRaw(other)`.
   * For example, `assertThat(child.startsWith(root)).isTrue()` becomes
   * `assertThat(child).startsWithRaw(root)`.
   */
  @NullMarked
  public static class AssertThatStartsWithRawRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatStartsWithRaw`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#startsWithRaw(Path)` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        // The result is an `AbstractPathAssert` replacing a boolean assert, so the same type gate
        // as the `Files`-based rules applies.
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // Typing `other` as `Path` restricts the match to `Path.startsWith(Path)`; a `String`
          // argument does not fit this placeholder.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}.startsWith(#{other:any(java.nio.file.Path)})).isTrue()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          // Only the boolean-assert import may go, since `Path` still appears in the result.
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).startsWithRaw(#{other:any(java.nio.file.Path)})")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          // `actual` and `other` are passed as parameters 0 and 1; keeping that order preserves
          // which path is the prefix.
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // Gated on `Path.startsWith` with `isTrue`.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Path startsWith(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }

  /**
   * Rewrites `assertThat(p.endsWith(other)).isTrue()` into `assertThat(p).endsWithRaw(other)`. For
   * example, `assertThat(full.endsWith(tail)).isTrue()` becomes
   * `assertThat(full).endsWithRaw(tail)`.
   */
  @NullMarked
  public static class AssertThatEndsWithRawRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `AssertJPathRules.AssertThatEndsWithRaw`";
  }

  @Override
  public String getDescription() {
    return "Prefer `AbstractPathAssert#endsWithRaw(Path)` over more contrived alternatives.";
  }

  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
    AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
      JavaTemplate before;
      JavaTemplate after;

      @Override
      public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
        if (!isAssignableToTargetType("org.assertj.core.api.AbstractPathAssert")) {
          return super.visitMethodInvocation(elem, ctx);
        }
        if (before == null) {
          // As with `startsWith`, the `Path`-typed `other` placeholder matches only the `Path`
          // overload of `endsWith`.
          before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}.endsWith(#{other:any(java.nio.file.Path)})).isTrue()")
              .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
        }
        JavaTemplate.Matcher matcher;
        if ((matcher = before.matcher(getCursor())).find()) {
          maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
          if (after == null) {
            after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).endsWithRaw(#{other:any(java.nio.file.Path)})")
              .bindType("org.assertj.core.api.AbstractPathAssert<?>")
              .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
              .build();
          }
          // Parameter 0 becomes the asserted path and parameter 1 the expected suffix, in that
          // order.
          return embed(
            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
            getCursor(),
            ctx,
            EmbeddingOption.SHORTEN_NAMES
          );
        }
        return super.visitMethodInvocation(elem, ctx);
      }
    };
    // Gated on `Path.endsWith` with `isTrue`; files without an `endsWith` call skip this visitor.
    return Preconditions.check(Preconditions.and(
            new UsesType<>("java.nio.file.Path", true),
      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
      new UsesMethod<>("java.nio.file.Path endsWith(..)", true),
      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
      new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
      visitor
    );
  }
  }
}
