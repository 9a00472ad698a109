/*
 * Rewrites AssertJ tests that assert on an iterator's `hasNext()` result into the dedicated
 * `IteratorAssert` methods. A parent recipe groups two child recipes. Each child recipe wraps a
 * visitor in a precondition check, so only source files that use the needed types and methods are
 * visited. Each visitor matches one "before" template on a method invocation and swaps in one
 * "after" template that reuses the matched iterator expression.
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
 * Recipe with no visitor of its own; it applies its child recipes from `getRecipeList`.
 */
public class AssertJIteratorRulesRecipes extends Recipe {
  public String getDisplayName() {
    return "`AssertJIteratorRules` Refaster recipes";
  }

  public String getDescription() {
    return "Refaster rules related to AssertJ assertions over `Iterator`s.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/AssertJIteratorRules).";
  }

  /**
   * Returns a new list of fresh child recipe instances on each call.
   */
  public List<Recipe> getRecipeList() {
    return Arrays.asList(
        new AssertThatHasNextRecipe(),
        new AssertThatIsExhaustedRecipe());
  }

  @NullMarked
  public static class AssertThatHasNextRecipe extends Recipe {
    public String getDisplayName() {
      return "Refaster template `AssertJIteratorRules.AssertThatHasNext`";
    }

    public String getDescription() {
      return "Prefer `IteratorAssert#hasNext()` over more contrived alternatives.";
    }

    /**
     * For example, `assertThat(it.hasNext()).isTrue()` becomes `assertThat(it).hasNext()`, with
     * `it` carried over unchanged.
     */
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // Both templates are built lazily on first use and then reused by this visitor instance,
        // because building them needs the `ExecutionContext` to load the AssertJ classpath
        // resource.
        JavaTemplate before;

        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          // The rewrite changes the call's type from a boolean assertion to `IteratorAssert`, so
          // the visitor leaves the call untouched when `isAssignableToTargetType` rejects that
          // type.
          if (!isAssignableToTargetType("org.assertj.core.api.IteratorAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Iterator<T>)}.hasNext()).isTrue()").bindType("org.assertj.core.api.AbstractBooleanAssert<?>").genericTypes("T").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx,"assertj-core-3")).build();
          }
          JavaTemplate.Matcher matcher;
          // The matcher checks the invocation under the cursor. On a match, `parameter(0)` holds
          // the expression bound to `actual`, which is the receiver of `hasNext()`.
          if ((matcher = before.matcher(getCursor())).find()) {
            // After the rewrite, `AbstractBooleanAssert` may no longer be referenced, so its
            // import is dropped if unused.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Iterator<T>)}).hasNext()").bindType("org.assertj.core.api.IteratorAssert<T>").genericTypes("T").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx,"assertj-core-3")).build();
            }
            // The fully qualified template output is embedded with names shortened and
            // `assertThat` imported statically, so the result reads like hand-written AssertJ
            // code.
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(),
                ctx,
                AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          // On no match, the call still reaches the superclass, so nested invocations are visited
          // and can match too.
          return super.visitMethodInvocation(elem, ctx);
        }
      };

      // Every listed use must be present in a file before the visitor runs. Files that reference
      // the Refaster `BeforeTemplate` annotation or `Semantics` are excluded.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Iterator", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.util.Iterator hasNext(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>(
                  "org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  @NullMarked
  public static class AssertThatIsExhaustedRecipe extends Recipe {
    public String getDisplayName() {
      return "Refaster template `AssertJIteratorRules.AssertThatIsExhausted`";
    }

    public String getDescription() {
      return "Prefer `IteratorAssert#isExhausted()` over more contrived alternatives.";
    }

    /**
     * Same structure as `AssertThatHasNextRecipe`, but it matches `isFalse()`. For example,
     * `assertThat(it.hasNext()).isFalse()` becomes `assertThat(it).isExhausted()`.
     */
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;

        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          // Skips calls where `isAssignableToTargetType` rejects `IteratorAssert`, since the
          // replacement has that type.
          if (!isAssignableToTargetType("org.assertj.core.api.IteratorAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // Only a false-expecting assertion on `hasNext()` matches here, so `isTrue()` calls
            // are left to the sibling recipe.
            before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Iterator<T>)}.hasNext()).isFalse()").bindType("org.assertj.core.api.AbstractBooleanAssert<?>").genericTypes("T").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx,"assertj-core-3")).build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Iterator<T>)}).isExhausted()").bindType("org.assertj.core.api.IteratorAssert<T>").genericTypes("T").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx,"assertj-core-3")).build();
            }
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(),
                ctx,
                AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(elem, ctx);
        }
      };

      // This precondition requires `isFalse` rather than `isTrue`, so files using only the true
      // form skip this visitor entirely.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Iterator", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.util.Iterator hasNext(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
              new UsesMethod<>(
                  "org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
