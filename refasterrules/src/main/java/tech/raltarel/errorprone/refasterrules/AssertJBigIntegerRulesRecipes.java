/*
 * Rewrites AssertJ assertions on `BigInteger` values into plain equality checks, using OpenRewrite
 * templates. The outer recipe does no rewriting itself and only lists five nested recipes. Each
 * nested recipe's `getVisitor` builds an anonymous visitor and wraps it in a precondition that
 * skips files lacking the relevant types or methods. For each method invocation, the visitor
 * compiles its "before" templates lazily and tries them in a fixed order. On the first match it
 * applies an "after" template to the captured receiver (and value), then embeds the result with
 * shortened names; otherwise it keeps traversing. The compiled templates are cached in the
 * visitor's fields and built on first use from the visiting `ExecutionContext`.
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
 * Rewrite-based recipes for the Refaster rules in {@link AssertJBigIntegerRules}.
 */
public class AssertJBigIntegerRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`AssertJBigIntegerRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The newline puts the summary sentence and the source reference on separate lines of the
    // description.
    return "Refaster rules related to AssertJ assertions over `BigInteger`s.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/AssertJBigIntegerRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // Running the composite runs these five recipes in this order. `Arrays.asList` returns a
    // fixed-size list, so callers can replace entries but cannot add or remove them.
    return Arrays.asList(
        new AbstractBigIntegerAssertIsEqualToRecipe(),
        new AbstractBigIntegerAssertIsNotEqualToRecipe(),
        new AbstractBigIntegerAssertIsEqualToZeroRecipe(),
        new AbstractBigIntegerAssertIsNotEqualToZeroRecipe(),
        new AbstractBigIntegerAssertIsEqualToOneRecipe());
  }

  /**
   * {@link AssertJBigIntegerRules.AbstractBigIntegerAssertIsEqualTo} as a Rewrite {@link Recipe}.
   */
  @NullMarked
  public static class AbstractBigIntegerAssertIsEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBigIntegerRules.AbstractBigIntegerAssertIsEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractBigIntegerAssert#isEqualTo(Object)` over more contrived alternatives.";
    }

    /**
     * Each call creates a new anonymous visitor, so its template fields start out null and are
     * filled during that visitor's first visits.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Pattern for `isCloseTo(expected, Offset.offset(BigInteger.ZERO))`. It is built
            // lazily because building it needs the `ExecutionContext` that is passed to the visit
            // method.
            JavaTemplate beforeOffset;
            // Pattern for `isCloseTo(expected, Percentage.withPercentage(0))`. It is built on the
            // first visit whose invocation does not match the offset pattern.
            JavaTemplate beforePercentage;
            // Replacement template used by both branches. Both build it from the same pattern
            // string, so whichever branch matches first creates it and the other reuses it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // The null check builds the template once per visitor instance. `bindType` types the
              // whole snippet as `AbstractBigIntegerAssert<?>`, and the parser resolves the
              // AssertJ names against the `assertj-core-3` classpath resource loaded through
              // `ctx`.
              if (this.beforeOffset == null) {
                this
                    .beforeOffset = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}"
                            + ".isCloseTo(#{expected:any(java.math.BigInteger)}, org.assertj.core.data.Offset"
                            + ".offset(java.math.BigInteger.ZERO))")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              // A single matcher variable serves both attempts; after a failed `find()` it is
              // overwritten with the percentage template's matcher.
              JavaTemplate.Matcher matcher;
              // The matcher tests the invocation under the cursor against the pattern. On success,
              // parameter 0 holds the assert receiver and parameter 1 holds the expected
              // `BigInteger` expression.
              if ((matcher = this.beforeOffset.matcher(getCursor())).find()) {

                // `maybeRemoveImport` drops the import only if nothing in the file still refers to
                // `Offset` after the rewrite, so other uses of `Offset` keep their import.
                maybeRemoveImport("org.assertj.core.data.Offset");

                // Covers a static import of `offset`, which lets sources write `offset(...)`
                // unqualified. It is removed under the same rule, only when no longer referenced.
                maybeRemoveImport("org.assertj.core.data.Offset.offset");

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isEqualTo(#{expected:any(java.math.BigInteger)})")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                // With a zero offset, `isCloseTo` passes only for an exact match. So
                // `assertThat(x).isCloseTo(y, offset(BigInteger.ZERO))` becomes
                // `assertThat(x).isEqualTo(y)`, and `SHORTEN_NAMES` turns the template's qualified
                // names back into simple ones. Returning here skips `super.visitMethodInvocation`,
                // so this call does not visit the replaced invocation's subtree.
                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0),
                        matcher.parameter(1)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // Reached only when the offset pattern did not match. A tolerance of zero percent
              // likewise accepts only the exact value, so this form is equivalent to `isEqualTo`
              // too.
              if (this.beforePercentage == null) {
                this
                    .beforePercentage = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}"
                            + ".isCloseTo(#{expected:any(java.math.BigInteger)}, org.assertj.core.data.Percentage"
                            + ".withPercentage(0))")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              // The two patterns differ in the second argument of `isCloseTo`, so a single
              // invocation can match at most one of them. The order only decides which template is
              // tried first.
              if ((matcher = this.beforePercentage.matcher(getCursor())).find()) {

                // Only the `Percentage` imports are scheduled here; the `Offset` imports are left
                // alone because this branch did not remove any `Offset` reference.
                maybeRemoveImport("org.assertj.core.data.Percentage");

                maybeRemoveImport("org.assertj.core.data.Percentage.withPercentage");

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isEqualTo(#{expected:any(java.math.BigInteger)})")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                // Example: `assertThat(x).isCloseTo(y, withPercentage(0))` becomes
                // `assertThat(x).isEqualTo(y)`, with the same parameter order as the offset
                // branch.
                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0),
                        matcher.parameter(1)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // Neither pattern matched, so the base visitor continues into this invocation's
              // select and arguments, where nested invocations can still match.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The visitor runs on a file only if the file uses `BigInteger`, `AbstractBigIntegerAssert`
      // and `isCloseTo`, plus either `offset` or `withPercentage`. Files that use the
      // `BeforeTemplate` annotation or `Semantics` are skipped entirely. This check runs before
      // any template is built, so files that fail it cost no template compilation.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.math.BigInteger", true),

              new UsesType<>("org.assertj.core.api.AbstractBigIntegerAssert", true),

              new UsesMethod<>("org.assertj.core.api.AbstractBigIntegerAssert isCloseTo(..)", true),

              Preconditions
                  .not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),

              Preconditions.or(
                  new UsesMethod<>("org.assertj.core.data.Offset offset(..)", true),
                  new UsesMethod<>("org.assertj.core.data.Percentage withPercentage(..)", true))),
          visitor);
    }
  }

  /**
   * {@link AssertJBigIntegerRules.AbstractBigIntegerAssertIsNotEqualTo} as a Rewrite {@link
   * Recipe}.
   */
  @NullMarked
  public static class AbstractBigIntegerAssertIsNotEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBigIntegerRules.AbstractBigIntegerAssertIsNotEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractBigIntegerAssert#isNotEqualTo(Object)` over more contrived alternatives.";
    }

    /**
     * Mirrors the `isEqualTo` recipe, but rewrites `isNotCloseTo` with a zero tolerance into
     * `isNotEqualTo`. It keeps the same lazy template fields and the same order: offset first,
     * then percentage.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // With a zero offset, `isNotCloseTo` fails only when the values are exactly equal,
            // which is the behaviour of `isNotEqualTo`. The placeholder name `other` is used here
            // in place of `expected`.
            JavaTemplate beforeOffset;
            JavaTemplate beforePercentage;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (this.beforeOffset == null) {
                this
                    .beforeOffset = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}"
                            + ".isNotCloseTo(#{other:any(java.math.BigInteger)}, org.assertj.core.data.Offset"
                            + ".offset(java.math.BigInteger.ZERO))")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              JavaTemplate.Matcher matcher;
              // On a match, parameter 0 is the assert receiver and parameter 1 is the compared
              // `BigInteger` expression.
              if ((matcher = this.beforeOffset.matcher(getCursor())).find()) {

                maybeRemoveImport("org.assertj.core.data.Offset");

                maybeRemoveImport("org.assertj.core.data.Offset.offset");

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isNotEqualTo(#{other:any(java.math.BigInteger)})")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                // Example: `assertThat(x).isNotCloseTo(y, offset(BigInteger.ZERO))` becomes
                // `assertThat(x).isNotEqualTo(y)`. Because the method returns here, the percentage
                // pattern is never tried on this invocation.
                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0),
                        matcher.parameter(1)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // Built on the first visit that misses the offset pattern; from then on it stays
              // cached in the visitor.
              if (this.beforePercentage == null) {
                this
                    .beforePercentage = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}"
                            + ".isNotCloseTo(#{other:any(java.math.BigInteger)}, org.assertj.core.data.Percentage"
                            + ".withPercentage(0))")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              // `withPercentage(0)` sets no tolerance, so the rewrite to `isNotEqualTo` keeps the
              // assertion's outcome for every input pair.
              if ((matcher = this.beforePercentage.matcher(getCursor())).find()) {

                maybeRemoveImport("org.assertj.core.data.Percentage");

                maybeRemoveImport("org.assertj.core.data.Percentage.withPercentage");

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isNotEqualTo(#{other:any(java.math.BigInteger)})")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                // Example: `assertThat(x).isNotCloseTo(y, withPercentage(0))` becomes
                // `assertThat(x).isNotEqualTo(y)`.
                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0),
                        matcher.parameter(1)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // Falls back to normal traversal so that invocations nested inside this one are
              // still examined.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Same gate as the equality recipe, except that the file must use `isNotCloseTo` instead of
      // `isCloseTo`.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.math.BigInteger", true),

              new UsesType<>("org.assertj.core.api.AbstractBigIntegerAssert", true),

              new UsesMethod<>(
                  "org.assertj.core.api.AbstractBigIntegerAssert isNotCloseTo(..)", true),

              Preconditions
                  .not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),

              Preconditions.or(
                  new UsesMethod<>("org.assertj.core.data.Offset offset(..)", true),
                  new UsesMethod<>("org.assertj.core.data.Percentage withPercentage(..)", true))),
          visitor);
    }
  }

  /**
   * {@link AssertJBigIntegerRules.AbstractBigIntegerAssertIsEqualToZero} as a Rewrite {@link
   * Recipe}.
   */
  @NullMarked
  public static class AbstractBigIntegerAssertIsEqualToZeroRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBigIntegerRules.AbstractBigIntegerAssertIsEqualToZero`";
    }

    @Override
    public String getDescription() {
      return "Prefer `isEqualTo(0)` over more contrived alternatives.";
    }

    /**
     * Rewrites three spellings of "equals zero" on a `BigInteger` assert into `isEqualTo(0)`. Each
     * pattern captures only the receiver, so the replacement takes a single parameter.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // `isZero()` pattern, tried first.
            JavaTemplate beforeIsZero;
            // `isEqualTo(0L)` pattern. It matches the long literal written in the template.
            JavaTemplate beforeIsEqualToLong;
            // `isEqualTo(BigInteger.ZERO)` pattern, tried last.
            JavaTemplate beforeIsEqualToBigIntegerZero;
            // Shared `isEqualTo(0)` replacement. All three branches build it from the same string,
            // so the first matching branch creates it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (this.beforeIsZero == null) {
                this
                    .beforeIsZero = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}" +
                            ".isZero()")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              JavaTemplate.Matcher matcher;
              // On a match, parameter 0 is the receiver expression. No imports change, because
              // `isZero()` names no type.
              if ((matcher = this.beforeIsZero.matcher(getCursor())).find()) {

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isEqualTo(0)")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                // Example: `assertThat(x).isZero()` becomes `assertThat(x).isEqualTo(0)`.
                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // Built on the first visit that misses the `isZero()` pattern.
              if (this.beforeIsEqualToLong == null) {
                this
                    .beforeIsEqualToLong = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}" +
                            ".isEqualTo(0L)")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              // The literal `0L` carries no type reference, so this branch schedules no import
              // removal.
              if ((matcher = this.beforeIsEqualToLong.matcher(getCursor())).find()) {

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isEqualTo(0)")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                // Example: `assertThat(x).isEqualTo(0L)` becomes `assertThat(x).isEqualTo(0)`.
                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // Built on the first visit that misses both earlier patterns.
              if (this.beforeIsEqualToBigIntegerZero == null) {
                this
                    .beforeIsEqualToBigIntegerZero = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}" +
                            ".isEqualTo(java.math.BigInteger.ZERO)")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              // This is the only branch in this recipe that removes a `BigInteger` reference from
              // the source.
              if ((matcher = this.beforeIsEqualToBigIntegerZero.matcher(getCursor())).find()) {

                // The import stays if `BigInteger` is still used elsewhere in the file, which is
                // common in tests that build their own values.
                maybeRemoveImport("java.math.BigInteger");

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isEqualTo(0)")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                // Example: `assertThat(x).isEqualTo(BigInteger.ZERO)` becomes
                // `assertThat(x).isEqualTo(0)`.
                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // No pattern matched, so traversal continues into child nodes.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The file must use `AbstractBigIntegerAssert` and must not use `BeforeTemplate` or
      // `Semantics`. It must also use either `isEqualTo` on `AbstractBigIntegerAssert`, or
      // `isZero`, or both `BigInteger` and `AbstractAssert#isEqualTo`.
      // `isEqualTo(BigInteger.ZERO)` can dispatch to the inherited `AbstractAssert` method, which
      // the third alternative covers.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBigIntegerAssert", true),

              Preconditions
                  .not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),

              Preconditions.or(

                  new UsesMethod<>(
                      "org.assertj.core.api.AbstractBigIntegerAssert isEqualTo(..)", true),

                  new UsesMethod<>("org.assertj.core.api.AbstractBigIntegerAssert isZero(..)", true),

                  Preconditions.and(
                      new UsesType<>("java.math.BigInteger", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractAssert isEqualTo(..)", true)))),
          visitor);
    }
  }

  /**
   * {@link AssertJBigIntegerRules.AbstractBigIntegerAssertIsNotEqualToZero} as a Rewrite {@link
   * Recipe}.
   */
  @NullMarked
  public static class AbstractBigIntegerAssertIsNotEqualToZeroRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBigIntegerRules.AbstractBigIntegerAssertIsNotEqualToZero`";
    }

    @Override
    public String getDescription() {
      return "Prefer `isNotEqualTo(0)` over more contrived alternatives.";
    }

    /**
     * Negated counterpart of the zero recipe: `isNotZero()`, `isNotEqualTo(0L)` and
     * `isNotEqualTo(BigInteger.ZERO)` all become `isNotEqualTo(0)`.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Pattern tried first; it captures only the receiver.
            JavaTemplate beforeIsNotZero;
            JavaTemplate beforeIsNotEqualToLong;
            JavaTemplate beforeIsNotEqualToBigIntegerZero;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (this.beforeIsNotZero == null) {
                this
                    .beforeIsNotZero = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}" +
                            ".isNotZero()")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: `assertThat(x).isNotZero()` becomes `assertThat(x).isNotEqualTo(0)`. No
              // imports change.
              if ((matcher = this.beforeIsNotZero.matcher(getCursor())).find()) {

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isNotEqualTo(0)")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                // Embedding shortens qualified names; parameter 0 fills the single receiver
                // placeholder.
                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // Built lazily on the first visit that misses `isNotZero()`.
              if (this.beforeIsNotEqualToLong == null) {
                this
                    .beforeIsNotEqualToLong = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}" +
                            ".isNotEqualTo(0L)")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              // Example: `assertThat(x).isNotEqualTo(0L)` becomes `assertThat(x).isNotEqualTo(0)`.
              if ((matcher = this.beforeIsNotEqualToLong.matcher(getCursor())).find()) {

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isNotEqualTo(0)")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // Built lazily on the first visit that misses both earlier patterns.
              if (this.beforeIsNotEqualToBigIntegerZero == null) {
                this
                    .beforeIsNotEqualToBigIntegerZero = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}" +
                            ".isNotEqualTo(java.math.BigInteger.ZERO)")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              // Only this branch drops a `BigInteger` reference, so only this branch schedules its
              // import for removal.
              if ((matcher = this.beforeIsNotEqualToBigIntegerZero.matcher(getCursor())).find()) {

                // The import is removed only when no other reference to `BigInteger` remains in
                // the file.
                maybeRemoveImport("java.math.BigInteger");

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isNotEqualTo(0)")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // No pattern matched; children are still visited.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Besides the shared exclusions, the file must use `AbstractBigIntegerAssert` and at least
      // one of `AbstractAssert#isNotEqualTo` or `isNotZero`.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBigIntegerAssert", true),

              Preconditions
                  .not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),

              Preconditions.or(

                  new UsesMethod<>("org.assertj.core.api.AbstractAssert isNotEqualTo(..)", true),

                  new UsesMethod<>("org.assertj.core.api.AbstractBigIntegerAssert isNotZero(..)",
                      true),

                  Preconditions.and(
                      new UsesType<>("java.math.BigInteger", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractAssert isNotEqualTo(..)", true)))),
          visitor);
    }
  }

  /**
   * {@link AssertJBigIntegerRules.AbstractBigIntegerAssertIsEqualToOne} as a Rewrite {@link
   * Recipe}.
   */
  @NullMarked
  public static class AbstractBigIntegerAssertIsEqualToOneRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBigIntegerRules.AbstractBigIntegerAssertIsEqualToOne`";
    }

    @Override
    public String getDescription() {
      return "Prefer `isEqualTo(1)` over more contrived alternatives.";
    }

    /**
     * Rewrites `isOne()`, `isEqualTo(1L)` and `isEqualTo(BigInteger.ONE)` into `isEqualTo(1)`,
     * using the same three-step order as the zero recipe.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Pattern tried first.
            JavaTemplate beforeIsOne;
            // Long-literal pattern, tried second.
            JavaTemplate beforeIsEqualToOneLong;
            // `BigInteger.ONE` pattern, tried third.
            JavaTemplate beforeIsEqualToBigIntegerOne;
            // Shared `isEqualTo(1)` replacement, created by whichever branch matches first.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Built once per visitor with the `assertj-core-3` classpath, like every other
              // template in this file.
              if (this.beforeIsOne == null) {
                this
                    .beforeIsOne = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}" +
                            ".isOne()")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: `assertThat(x).isOne()` becomes `assertThat(x).isEqualTo(1)`.
              if ((matcher = this.beforeIsOne.matcher(getCursor())).find()) {

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isEqualTo(1)")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                // Only the receiver is captured and passed on.
                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // Built only after a visit has failed the `isOne()` pattern.
              if (this.beforeIsEqualToOneLong == null) {
                this
                    .beforeIsEqualToOneLong = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}" +
                            ".isEqualTo(1L)")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              // Example: `assertThat(x).isEqualTo(1L)` becomes `assertThat(x).isEqualTo(1)`. No
              // imports change.
              if ((matcher = this.beforeIsEqualToOneLong.matcher(getCursor())).find()) {

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isEqualTo(1)")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // Built only after a visit has failed both earlier patterns.
              if (this.beforeIsEqualToBigIntegerOne == null) {
                this
                    .beforeIsEqualToBigIntegerOne = JavaTemplate
                    .builder(
                        "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}" +
                            ".isEqualTo(java.math.BigInteger.ONE)")

                    .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                    .build();
              }
              // Example: `assertThat(x).isEqualTo(BigInteger.ONE)` becomes
              // `assertThat(x).isEqualTo(1)`.
              if ((matcher = this.beforeIsEqualToBigIntegerOne.matcher(getCursor())).find()) {

                // Removed only if the rewrite left the file with no remaining `BigInteger`
                // reference.
                maybeRemoveImport("java.math.BigInteger");

                if (this.after == null) {
                  this.after = JavaTemplate.builder(
                      "#{bigIntegerAssert:any(org.assertj.core.api.AbstractBigIntegerAssert<?>)}.isEqualTo(1)")

                      .bindType("org.assertj.core.api.AbstractBigIntegerAssert<?>")

                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))

                      .build();
                }

                return embed(

                    this.after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),

                        matcher.parameter(0)
                    ),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES
                );
              }
              // No match; normal traversal continues into nested invocations.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Same gate shape as the zero recipe, with `isOne` in place of `isZero`.
      // `AbstractAssert#isEqualTo` together with `BigInteger` covers the `BigInteger.ONE` form.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBigIntegerAssert", true),

              Preconditions
                  .not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),

              Preconditions.or(

                  new UsesMethod<>(
                      "org.assertj.core.api.AbstractBigIntegerAssert isEqualTo(..)", true),

                  new UsesMethod<>("org.assertj.core.api.AbstractBigIntegerAssert isOne(..)", true),

                  Preconditions.and(
                      new UsesType<>("java.math.BigInteger", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractAssert isEqualTo(..)", true)))),
          visitor);
    }
  }
}
