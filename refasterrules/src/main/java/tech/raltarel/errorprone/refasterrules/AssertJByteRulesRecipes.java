/*
 * Rewrites AssertJ `byte` assertions written with `isCloseTo`/`isNotCloseTo` at zero tolerance, or
 * with `isZero`/`isNotZero`/`isOne`, into plain `isEqualTo`/`isNotEqualTo` calls, as an
 * OpenRewrite recipe that groups five sub-recipes. Each sub-recipe builds a visitor whose
 * `visitMethodInvocation` compiles its "before" and "after" `JavaTemplate`s lazily and caches them
 * in fields of that visitor. It tests the invocation under the cursor against each "before"
 * pattern in turn, and on the first match replaces it with the "after" template filled with the
 * captured receiver and argument. A `Preconditions.check` wraps every visitor so it only runs on
 * sources that use `AbstractByteAssert` and the relevant assertion method, and never on sources
 * that mention Refaster's `BeforeTemplate` or `Semantics`.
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
 * Composite recipe that adds no visitor of its own; all rewriting is done by the sub-recipes
 * returned from `getRecipeList`.
 */
public class AssertJByteRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`AssertJByteRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to AssertJ assertions over `byte`s.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/AssertJByteRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // Each call builds a new list with new sub-recipe instances, so no visitor state or cached
    // template is shared between calls.
    return Arrays.asList(
        new AbstractByteAssertIsEqualToRecipe(),
        new AbstractByteAssertIsNotEqualToRecipe(),
        new AbstractByteAssertIsEqualToZeroRecipe(),
        new AbstractByteAssertIsNotEqualToZeroRecipe(),
        new AbstractByteAssertIsEqualToOneRecipe());
  }

  /**
   * Turns `isCloseTo(expected, offset((byte) 0))` or `isCloseTo(expected, withPercentage(0))` into
   * `isEqualTo(expected)`, because a zero tolerance asks for exact equality.
   */
  @NullMarked
  public static class AbstractByteAssertIsEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJByteRules.AbstractByteAssertIsEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractByteAssert#isEqualTo(byte)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // The three template fields live on this one visitor instance, so each template is compiled
      // at most once per visitor and then reused for every later invocation it visits.
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate beforeOffset;
        JavaTemplate beforePercentage;
        // Shared by both the offset and the percentage branch; whichever branch matches first
        // builds it and the other reuses it.
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          // Built here and not in a field initializer because `classpathFromResources` needs the
          // `ExecutionContext`, which is only at hand during a visit.
          if (beforeOffset == null) {
            // Only a literal zero offset fits this pattern: `isCloseTo(x, offset((byte) 1))`
            // allows a difference of 1, so it is not equality and is left alone.
            beforeOffset =
                JavaTemplate.builder(
                        "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isCloseTo(#{expected:any(byte)}, org.assertj.core.data.Offset.offset((byte)0))")
                    .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          // `find()` checks the invocation at the current cursor; on a match, parameter 0 is the
          // `byteAssert` receiver and parameter 1 the `expected` value, in the order of their
          // placeholders.
          if ((matcher = beforeOffset.matcher(getCursor())).find()) {
            // Both forms are offered for removal, the type import and the static import of
            // `offset`, since callers may have written either; `maybeRemoveImport` removes an
            // import only if nothing in the file still uses it.
            maybeRemoveImport("org.assertj.core.data.Offset");
            maybeRemoveImport("org.assertj.core.data.Offset.offset");

            if (after == null) {
              after =
                  JavaTemplate.builder(
                          "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isEqualTo(#{expected:any(byte)})")
                      .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // Replaces the whole invocation in place; `SHORTEN_NAMES` turns the fully qualified
            // names from the template into simple names with imports. For example,
            // `assertThat(b).isCloseTo((byte) 5, offset((byte) 0))` becomes
            // `assertThat(b).isEqualTo((byte) 5)`.
            return embed(
                after.apply(
                    getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                getCursor(),
                ctx,
                AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
          }

          // Compiled only when the offset form did not match, so a file that only ever uses
          // `offset` never pays for parsing this template.
          if (beforePercentage == null) {
            // Zero percent tolerance is again exact equality; any other percentage does not match
            // and stays as written.
            beforePercentage =
                JavaTemplate.builder(
                        "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isCloseTo(#{expected:any(byte)}, org.assertj.core.data.Percentage.withPercentage(0))")
                    .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          if ((matcher = beforePercentage.matcher(getCursor())).find()) {
            // Same import handling as the offset branch, here for `Percentage` and its static
            // `withPercentage`.
            maybeRemoveImport("org.assertj.core.data.Percentage");
            maybeRemoveImport("org.assertj.core.data.Percentage.withPercentage");

            if (after == null) {
              after =
                  JavaTemplate.builder(
                          "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isEqualTo(#{expected:any(byte)})")
                      .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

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

          // Reached only when neither pattern matches; delegating to `super` keeps the traversal
          // going into nested invocations, while a matched invocation is returned early and its
          // children are not visited again in this pass.
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // All five conditions must hold: the byte assert type, a call to `isCloseTo`, no Refaster
      // `BeforeTemplate` or `Semantics` in the file, and at least one of `offset(..)` or
      // `withPercentage(..)`. Sources that fail any of them skip the visitor entirely.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractByteAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractByteAssert isCloseTo(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("org.assertj.core.data.Offset offset(..)", true),
                  new UsesMethod<>("org.assertj.core.data.Percentage withPercentage(..)", true))),
          visitor);
    }
  }

  /**
   * Mirror of the equality recipe for the negated form: `isNotCloseTo(other, offset((byte) 0))` or
   * `isNotCloseTo(other, withPercentage(0))` becomes `isNotEqualTo(other)`.
   */
  @NullMarked
  public static class AbstractByteAssertIsNotEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJByteRules.AbstractByteAssertIsNotEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractByteAssert#isNotEqualTo(byte)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // Same caching scheme as the equality visitor; `after` again serves both branches.
        JavaTemplate beforeOffset;
        JavaTemplate beforePercentage;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          if (beforeOffset == null) {
            // The captured name is `other` here, not `expected`, but it still binds as parameter 1
            // and feeds the second placeholder of `after`.
            beforeOffset =
                JavaTemplate.builder(
                        "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isNotCloseTo(#{other:any(byte)}, org.assertj.core.data.Offset.offset((byte)0))")
                    .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          if ((matcher = beforeOffset.matcher(getCursor())).find()) {
            maybeRemoveImport("org.assertj.core.data.Offset");
            maybeRemoveImport("org.assertj.core.data.Offset.offset");

            if (after == null) {
              after =
                  JavaTemplate.builder(
                          "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isNotEqualTo(#{other:any(byte)})")
                      .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // Example: `assertThat(b).isNotCloseTo((byte) 3, offset((byte) 0))` becomes
            // `assertThat(b).isNotEqualTo((byte) 3)`.
            return embed(
                after.apply(
                    getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                getCursor(),
                ctx,
                AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
          }

          if (beforePercentage == null) {
            beforePercentage =
                JavaTemplate.builder(
                        "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isNotCloseTo(#{other:any(byte)}, org.assertj.core.data.Percentage.withPercentage(0))")
                    .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          // Tried only after the offset form fails, so an invocation is rewritten by at most one
          // branch.
          if ((matcher = beforePercentage.matcher(getCursor())).find()) {
            maybeRemoveImport("org.assertj.core.data.Percentage");
            maybeRemoveImport("org.assertj.core.data.Percentage.withPercentage");

            if (after == null) {
              after =
                  JavaTemplate.builder(
                          "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isNotEqualTo(#{other:any(byte)})")
                      .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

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
      };
      // Differs from the equality recipe's gate only in requiring `isNotCloseTo(..)` in place of
      // `isCloseTo(..)`.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractByteAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractByteAssert isNotCloseTo(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("org.assertj.core.data.Offset offset(..)", true),
                  new UsesMethod<>("org.assertj.core.data.Percentage withPercentage(..)", true))),
          visitor);
    }
  }

  /**
   * Rewrites `isZero()` into `isEqualTo((byte) 0)`, so the expected value is written out in the
   * assertion.
   */
  @NullMarked
  public static class AbstractByteAssertIsEqualToZeroRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJByteRules.AbstractByteAssertIsEqualToZero`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractByteAssert#isEqualTo(byte)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // One "before" pattern here, so there is no fallback branch; both templates are cached on
        // first use like in the other visitors.
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          if (before == null) {
            // The pattern has no argument placeholder, so only the no-argument `isZero()` on a
            // byte assert matches.
            before =
                JavaTemplate.builder("#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isZero()")
                    .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          // No `maybeRemoveImport` is needed here: `isZero()` uses no helper type whose import
          // could become unused.
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              // The `(byte)` cast keeps the argument a `byte`, so the call stays on the
              // `isEqualTo(byte)` overload named in the description, not on one taking an `int`.
              after =
                  JavaTemplate.builder(
                          "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isEqualTo((byte)0)")
                      .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // Only parameter 0, the receiver, is captured and passed; the constant comes from the
            // template itself. Example: `assertThat(b).isZero()` becomes
            // `assertThat(b).isEqualTo((byte) 0)`.
            return embed(
                after.apply(
                    getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(),
                ctx,
                AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
          }

          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // No `offset`/`withPercentage` clause here, because the matched call takes no tolerance
      // argument.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractByteAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractByteAssert isZero(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Rewrites `isNotZero()` into `isNotEqualTo((byte) 0)`, with the same single-template flow as
   * the `isZero` recipe.
   */
  @NullMarked
  public static class AbstractByteAssertIsNotEqualToZeroRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJByteRules.AbstractByteAssertIsNotEqualToZero`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractByteAssert#isNotEqualTo(byte)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          if (before == null) {
            // Matches only the no-argument `isNotZero()` whose receiver is typed as an
            // `AbstractByteAssert`.
            before =
                JavaTemplate.builder("#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isNotZero()")
                    .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after =
                  JavaTemplate.builder(
                          "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isNotEqualTo((byte)0)")
                      .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // Example: `assertThat(b).isNotZero()` becomes `assertThat(b).isNotEqualTo((byte) 0)`.
            return embed(
                after.apply(
                    getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(),
                ctx,
                AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
          }

          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // Requires a call to `isNotZero(..)` together with the byte assert type and the absence of
      // the Refaster markers.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractByteAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractByteAssert isNotZero(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Rewrites `isOne()` into `isEqualTo((byte) 1)`; the flow matches the other single-template
   * recipes.
   */
  @NullMarked
  public static class AbstractByteAssertIsEqualToOneRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJByteRules.AbstractByteAssertIsEqualToOne`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractByteAssert#isEqualTo(byte)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          if (before == null) {
            // Matches only `isOne()` with no arguments on a byte assert receiver.
            before =
                JavaTemplate.builder("#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isOne()")
                    .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after =
                  JavaTemplate.builder(
                          "#{byteAssert:any(org.assertj.core.api.AbstractByteAssert<?>)}.isEqualTo((byte)1)")
                      .bindType("org.assertj.core.api.AbstractByteAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // Example: `assertThat(b).isOne()` becomes `assertThat(b).isEqualTo((byte) 1)`; the
            // cast in the template keeps the literal a `byte`.
            return embed(
                after.apply(
                    getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(),
                ctx,
                AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
          }

          // A non-matching invocation is passed to `super` unchanged, so traversal goes on into
          // its children.
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // Only sources that call `isOne(..)` on the byte assert type, and have neither Refaster
      // marker, reach this visitor.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractByteAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractByteAssert isOne(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
