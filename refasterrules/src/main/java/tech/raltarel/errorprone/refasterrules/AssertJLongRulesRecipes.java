/*
 * Defines five OpenRewrite recipes that rewrite AssertJ assertions on `long` values into plain
 * equality checks. `isCloseTo` and `isNotCloseTo` with a zero `Offset` or zero `Percentage` become
 * `isEqualTo` and `isNotEqualTo`, and `isZero`, `isNotZero` and `isOne` become comparisons against
 * the literal 0 or 1. The outer recipe only lists the nested recipes, which run as its children.
 * Each nested recipe wraps its visitor in a precondition, so only files already using the relevant
 * AssertJ type and method are visited. Each visitor builds its templates on first use, keeps them,
 * and for every method invocation either replaces a match in place or descends into the call's
 * children.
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

/** @see AssertJLongRules */
public class AssertJLongRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`AssertJLongRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The description is two lines joined by a newline; the second points readers to the rule
    // set's documentation.
    return "Refaster rules related to AssertJ assertions over `long`s."
        + "\n[Source](https://error-prone.raltarel.tech/refasterrules/AssertJLongRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // No child's output can feed another child, because the replacements produce only `isEqualTo`
    // and `isNotEqualTo`. Those calls match none of the match templates (`isCloseTo`,
    // `isNotCloseTo`, `isZero`, `isNotZero`, `isOne`), so the list order does not change the
    // result.
    return Arrays.asList(
        new AbstractLongAssertIsEqualToRecipe(),
        new AbstractLongAssertIsNotEqualToRecipe(),
        new AbstractLongAssertIsEqualToZeroRecipe(),
        new AbstractLongAssertIsNotEqualToZeroRecipe(),
        new AbstractLongAssertIsEqualToOneRecipe());
  }

  /** Refaster template `AssertJLongRules.AbstractLongAssertIsEqualTo`. */
  @NullMarked
  public static class AbstractLongAssertIsEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJLongRules.AbstractLongAssertIsEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractLongAssert#isEqualTo(long)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // A new visitor is created on every call, so the templates cached in its fields belong to
      // that visitor instance alone.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Matches `isCloseTo(expected, offset(0L))`. It stays null until the first invocation
            // is visited, because building it needs the ExecutionContext to load the AssertJ
            // classpath.
            JavaTemplate beforeWithOffset;
            // Matches the same call with `withPercentage(0)` as the tolerance. It is built only
            // after some invocation has failed the offset match.
            JavaTemplate beforeWithPercentage;
            // Replacement `isEqualTo(expected)`, shared by both match branches and built the first
            // time either of them matches.
            JavaTemplate after;

            // Tries the offset form first and returns as soon as it rewrites; the percentage form
            // is tried only on a miss. A zero offset or zero percentage allows no difference, so
            // both forms assert exact equality. For example, `assertThat(n).isCloseTo(5L,
            // offset(0L))` becomes `assertThat(n).isEqualTo(5L)`.
            @Override
            public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (beforeWithOffset == null) {
                // The two `#{name:any(type)}` holes capture the receiver assertion and the
                // expected value. `bindType` and the AssertJ classpath let the parser attribute
                // types, so only receivers of type `AbstractLongAssert` match.
                beforeWithOffset = JavaTemplate
                  .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isCloseTo(#{expected:any(long)}, org.assertj.core.data.Offset.offset(0L))")
                  .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              }
              JavaTemplate.Matcher matcher;
              // The matcher is reassigned for each attempt. On success, its parameters hold the
              // captured holes in declaration order: index 0 is the assertion and index 1 the
              // expected value.
              if ((matcher = beforeWithOffset.matcher(getCursor())).find()) {
                // These removals are queued before the edit and take effect after it. An import is
                // dropped only if nothing left in the file still refers to `Offset` or its static
                // `offset` method.
                maybeRemoveImport("org.assertj.core.data.Offset");
                maybeRemoveImport("org.assertj.core.data.Offset.offset");
                if (after == null) {
                  after = JavaTemplate
                    .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isEqualTo(#{expected:any(long)})")
                    .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                }
                // Replaces the whole matched invocation with the filled-in template. `embed` with
                // SHORTEN_NAMES turns the template's fully qualified names into simple names plus
                // imports. Returning here means the children of the replaced call are not visited.
                return embed(after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
              }
              if (beforeWithPercentage == null) {
                beforeWithPercentage = JavaTemplate
                  .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isCloseTo(#{expected:any(long)}, org.assertj.core.data.Percentage.withPercentage(0))")
                  .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              }
              // Same replacement as the offset branch; only the import cleanup differs, targeting
              // `Percentage` and `withPercentage`.
              if ((matcher = beforeWithPercentage.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.data.Percentage");
                maybeRemoveImport("org.assertj.core.data.Percentage.withPercentage");
                if (after == null) {
                  after = JavaTemplate
                    .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isEqualTo(#{expected:any(long)})")
                    .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                }
                return embed(after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
              }
              // No form matched, so the visit continues into the receiver and arguments, where
              // nested invocations are still checked.
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // The visitor runs only on files that use `AbstractLongAssert`, call its `isCloseTo`, and
      // call either `Offset.offset` or `Percentage.withPercentage`. Files referring to Refaster's
      // `BeforeTemplate` or OpenRewrite's `Semantics` are skipped, so rule definitions written
      // with those types are left untouched.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractLongAssert", true),
          new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isCloseTo(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
          Preconditions.or(
            new UsesMethod<>("org.assertj.core.data.Offset offset(..)", true),
            new UsesMethod<>("org.assertj.core.data.Percentage withPercentage(..)", true)
          )),
        visitor);
    }
  }

  /** Refaster template `AssertJLongRules.AbstractLongAssertIsNotEqualTo`. */
  @NullMarked
  public static class AbstractLongAssertIsNotEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJLongRules.AbstractLongAssertIsNotEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractLongAssert#isNotEqualTo(long)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Matches `isNotCloseTo(other, offset(0L))`, built lazily like the fields of the
            // equality recipe.
            JavaTemplate beforeWithOffset;
            JavaTemplate beforeWithPercentage;
            // Replacement `isNotEqualTo(other)`, shared by the offset and percentage branches.
            JavaTemplate after;

            // Mirrors the equality visitor with negated calls. A zero tolerance makes
            // `isNotCloseTo` fail exactly when the values are equal, so
            // `assertThat(n).isNotCloseTo(5L, withPercentage(0))` becomes
            // `assertThat(n).isNotEqualTo(5L)`.
            @Override
            public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (beforeWithOffset == null) {
                beforeWithOffset = JavaTemplate
                  .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isNotCloseTo(#{other:any(long)}, org.assertj.core.data.Offset.offset(0L))")
                  .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              }
              JavaTemplate.Matcher matcher;
              // Parameter 0 is the assertion and parameter 1 the compared value; both are passed
              // unchanged into the replacement.
              if ((matcher = beforeWithOffset.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.data.Offset");
                maybeRemoveImport("org.assertj.core.data.Offset.offset");
                if (after == null) {
                  after = JavaTemplate
                    .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isNotEqualTo(#{other:any(long)})")
                    .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                }
                return embed(after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
              }
              if (beforeWithPercentage == null) {
                beforeWithPercentage = JavaTemplate
                  .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isNotCloseTo(#{other:any(long)}, org.assertj.core.data.Percentage.withPercentage(0))")
                  .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              }
              // Reached only when the offset template did not match this invocation.
              if ((matcher = beforeWithPercentage.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.data.Percentage");
                maybeRemoveImport("org.assertj.core.data.Percentage.withPercentage");
                if (after == null) {
                  after = JavaTemplate
                    .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isNotEqualTo(#{other:any(long)})")
                    .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                }
                return embed(after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
              }
              // No match, so the children are still visited.
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Same filters as the equality recipe, except that the file must call `isNotCloseTo` instead
      // of `isCloseTo`.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractLongAssert", true),
          new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isNotCloseTo(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
          Preconditions.or(
            new UsesMethod<>("org.assertj.core.data.Offset offset(..)", true),
            new UsesMethod<>("org.assertj.core.data.Percentage withPercentage(..)", true)
          )),
        visitor);
    }
  }

  /** Refaster template `AssertJLongRules.AbstractLongAssertIsEqualToZero`. */
  @NullMarked
  public static class AbstractLongAssertIsEqualToZeroRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJLongRules.AbstractLongAssertIsEqualToZero`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractLongAssert#isEqualTo(long)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Matches a bare `isZero()` call on a long assertion; it has a single hole, for the
            // receiver.
            JavaTemplate before;
            JavaTemplate after;

            // For example, `assertThat(n).isZero()` becomes `assertThat(n).isEqualTo(0)`. The int
            // literal 0 widens to `long` when passed to `isEqualTo(long)`.
            @Override
            public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (before == null) {
                before = JavaTemplate
                  .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isZero()")
                  .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              }
              JavaTemplate.Matcher matcher;
              // No import cleanup is needed here, because the matched call uses no helper class
              // such as `Offset`.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate
                    .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isEqualTo(0)")
                    .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                }
                // Only parameter 0, the receiver, is captured and reused; the constant comes from
                // the replacement template itself.
                return embed(after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // This precondition has no `Offset` or `Percentage` clause, since the zero check needs no
      // tolerance object.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractLongAssert", true),
          new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isZero(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
        visitor);
    }
  }

  /** Refaster template `AssertJLongRules.AbstractLongAssertIsNotEqualToZero`. */
  @NullMarked
  public static class AbstractLongAssertIsNotEqualToZeroRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJLongRules.AbstractLongAssertIsNotEqualToZero`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractLongAssert#isNotEqualTo(long)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            // Turns `assertThat(n).isNotZero()` into `assertThat(n).isNotEqualTo(0)`, building
            // each template once per visitor and reusing it for later matches.
            @Override
            public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (before == null) {
                before = JavaTemplate
                  .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isNotZero()")
                  .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              }
              JavaTemplate.Matcher matcher;
              // On a miss, control falls through to the default traversal below instead of
              // returning early.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate
                    .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isNotEqualTo(0)")
                    .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                }
                return embed(after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Restricts the visitor to files that call `isNotZero` on `AbstractLongAssert`.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractLongAssert", true),
          new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isNotZero(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
        visitor);
    }
  }

  /** Refaster template `AssertJLongRules.AbstractLongAssertIsEqualToOne`. */
  @NullMarked
  public static class AbstractLongAssertIsEqualToOneRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJLongRules.AbstractLongAssertIsEqualToOne`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractLongAssert#isEqualTo(long)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            // Turns `assertThat(n).isOne()` into `assertThat(n).isEqualTo(1)`, using the same lazy
            // template setup as the zero recipes.
            @Override
            public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (before == null) {
                before = JavaTemplate
                  .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isOne()")
                  .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              }
              JavaTemplate.Matcher matcher;
              // Both templates are built against the same AssertJ classpath, so the matched
              // receiver type carries over into the replacement.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate
                    .builder("#{longAssert:any(org.assertj.core.api.AbstractLongAssert<?>)}.isEqualTo(1)")
                    .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                }
                // The receiver expression is reused as captured, so a chained receiver such as
                // `assertThat(a).as("x")` keeps its chain.
                return embed(after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Restricts the visitor to files that call `isOne` on `AbstractLongAssert`, skipping files
      // that refer to `BeforeTemplate` or `Semantics`.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractLongAssert", true),
          new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isOne(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
        visitor);
    }
  }
}
