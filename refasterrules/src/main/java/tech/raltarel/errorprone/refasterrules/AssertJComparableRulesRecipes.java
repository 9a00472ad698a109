/*
 * Rewrites AssertJ assertions that test the sign of a `compareTo` result into the matching
 * `AbstractComparableAssert` method, for example `assertThat(a.compareTo(b)).isNegative()` into
 * `assertThat(a).isLessThan(b)`. The outer recipe rewrites nothing itself; it only exposes six
 * nested recipes. Each nested recipe builds a visitor that checks a method invocation against one
 * "before" template, captures the two `compareTo` operands and puts an "after" template in place
 * of the call. Both templates are built lazily and cached in the visitor's fields. Preconditions
 * keep each visitor away from source files that lack the types and methods its pattern needs.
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
 * Refaster recipes for {@link
 * tech.raltarel.errorprone.refasterrules.AssertJComparableRules.AssertThatIsEqualByComparingTo},
 * {@link tech.raltarel.errorprone.refasterrules.AssertJComparableRules.AssertThatIsGreaterThan},
 * {@link
 * tech.raltarel.errorprone.refasterrules.AssertJComparableRules.AssertThatIsGreaterThanOrEqualTo},
 * {@link tech.raltarel.errorprone.refasterrules.AssertJComparableRules.AssertThatIsLessThan},
 * {@link tech.raltarel.errorprone.refasterrules.AssertJComparableRules.AssertThatIsLessThanOrEqualTo},
 * {@link
 * tech.raltarel.errorprone.refasterrules.AssertJComparableRules.AssertThatIsNotEqualByComparingTo}
 */
public class AssertJComparableRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`AssertJComparableRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to AssertJ assertions over `Comparable`s.\n[Source](https://error-prone.raltarel.tech/refasterrules/AssertJComparableRules).";
  }

  /**
   * Each before pattern ends in a different `AbstractIntegerAssert` method, so any one invocation
   * can match at most one of these six recipes, and their order here does not change the result.
   */
  @Override
  public List<Recipe> getRecipeList() {
    return Arrays.asList(
        new AssertThatIsEqualByComparingToRecipe(),
        new AssertThatIsNotEqualByComparingToRecipe(),
        new AssertThatIsLessThanRecipe(),
        new AssertThatIsLessThanOrEqualToRecipe(),
        new AssertThatIsGreaterThanRecipe(),
        new AssertThatIsGreaterThanOrEqualToRecipe());
  }

  /**
   * Turns `assertThat(x.compareTo(y)).isEqualTo(0)` into `assertThat(x).isEqualByComparingTo(y)`,
   * because a zero `compareTo` result is what "equal by comparing" means.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class AssertThatIsEqualByComparingToRecipe extends Recipe {


    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJComparableRules.AssertThatIsEqualByComparingTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractComparableAssert#isEqualByComparingTo(Comparable)` over more contrived alternatives.";
    }

    /**
     * A new anonymous visitor is created on every call, so the cached templates in its fields
     * belong to that visitor instance only.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // Left null until the first invocation passes the type guard, because building it needs
        // the `ExecutionContext` for `classpathFromResources`, and that context is only available
        // inside a visit method.
        JavaTemplate before;
        // Built only after the first successful match, so files where nothing matches never parse
        // the replacement template.
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          // This guard comes from the base visitor. When it fails, no match is attempted, but
          // `super` still visits the invocation's children, so nested calls get their own chance
          // to match.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractComparableAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // `#{actual:any(T)}` and `#{other:any(T)}` capture trees of the same type variable
            // `T`, so both `compareTo` operands must share one `Comparable` type. `bindType` gives
            // the `AbstractIntegerAssert` that `assertThat` returns for the `int` result. The
            // AssertJ classes come from the `assertj-core-3` classpath resource, so the template
            // can be type-attributed.
            before =
                JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}.compareTo(#{other:any(T)})).isEqualTo(0)")
                    .bindType("org.assertj.core.api.AbstractIntegerAssert<?>")
                    .genericTypes(
                        "T extends java.lang.Comparable<? super T>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          // `find()` checks the element under the cursor, which is the invocation being visited,
          // against the before pattern. On success, `parameter(0)` holds the tree captured by
          // `actual` and `parameter(1)` the tree captured by `other`, in placeholder order.
          if ((matcher = before.matcher(getCursor())).find()) {
            // Once the `compareTo` assertion is replaced, an import of `AbstractIntegerAssert` may
            // no longer be used. `maybeRemoveImport` removes it only if the file no longer refers
            // to the type.
            maybeRemoveImport("org.assertj.core.api.AbstractIntegerAssert");

            if (after == null) {
              after =
                  JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}).isEqualByComparingTo(#{other:any(T)})")
                      .bindType("org.assertj.core.api.AbstractComparableAssert<?, T>")
                      .genericTypes(
                          "T extends java.lang.Comparable<? super T>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // For `assertThat(price.compareTo(limit)).isEqualTo(0)`, `parameter(0)` is `price` and
            // `parameter(1)` is `limit`, which gives
            // `assertThat(price).isEqualByComparingTo(limit)`. `embed` shortens the template's
            // fully qualified names, and `STATIC_IMPORT_ALWAYS` turns `Assertions.assertThat` into
            // a statically imported `assertThat`. The new node is returned without calling
            // `super`, so this method does not visit it again.
            return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx,
                EmbeddingOption.SHORTEN_NAMES,
                EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          // No match here, so default traversal goes on into receivers and arguments, which may
          // hold matching invocations.
          return super.visitMethodInvocation(elem, ctx);
        }
      };

      // The visitor runs only on source files that use `AbstractIntegerAssert`,
      // `Comparable.compareTo`, `AbstractIntegerAssert.isEqualTo` and `Assertions.assertThat`,
      // because the before template needs all four. Files that refer to Refaster's
      // `BeforeTemplate` or OpenRewrite's `Semantics` are skipped, so sources using those
      // template-defining types are not rewritten.
      return Preconditions.check(Preconditions.and(
          new UsesType("org.assertj.core.api.AbstractIntegerAssert", true),
          new UsesMethod("java.lang.Comparable compareTo(..)", true),
          new UsesMethod("org.assertj.core.api.AbstractIntegerAssert isEqualTo(..)", true),
          new UsesMethod("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))
      ),
          visitor
      );
    }
  }

  /**
   * Turns `assertThat(x.compareTo(y)).isNotEqualTo(0)` into
   * `assertThat(x).isNotEqualByComparingTo(y)`: any nonzero `compareTo` result, whatever its sign,
   * means the values do not compare as equal.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class AssertThatIsNotEqualByComparingToRecipe extends Recipe {


    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJComparableRules.AssertThatIsNotEqualByComparingTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractComparableAssert#isNotEqualByComparingTo(Comparable)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Same structure as the equality recipe. Only the trailing assertion method of the before
      // template and the comparable method of the after template differ.
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          // A failed guard skips matching for this node only; children are still traversed through
          // `super`.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractComparableAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // Matches only the literal `isNotEqualTo(0)`. A check against any other constant, such
            // as `isNotEqualTo(1)`, has a different meaning and is left unchanged.
            before =
                JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}.compareTo(#{other:any(T)})).isNotEqualTo(0)")
                    .bindType("org.assertj.core.api.AbstractIntegerAssert<?>")
                    .genericTypes(
                        "T extends java.lang.Comparable<? super T>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          // A successful match replaces the whole invocation chain rooted at the visited call,
          // from `assertThat` through `isNotEqualTo`.
          if ((matcher = before.matcher(getCursor())).find()) {
            maybeRemoveImport("org.assertj.core.api.AbstractIntegerAssert");

            if (after == null) {
              after =
                  JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}).isNotEqualByComparingTo(#{other:any(T)})")
                      .bindType("org.assertj.core.api.AbstractComparableAssert<?, T>")
                      .genericTypes(
                          "T extends java.lang.Comparable<? super T>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // Example: `assertThat(a.compareTo(b)).isNotEqualTo(0)` with `a` and `b` of the same
            // `Comparable` type becomes `assertThat(a).isNotEqualByComparingTo(b)`, with
            // `assertThat` statically imported.
            return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx,
                EmbeddingOption.SHORTEN_NAMES,
                EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(elem, ctx);
        }
      };

      // The third condition names `isNotEqualTo` so that files using only `isEqualTo` do not run
      // this visitor.
      return Preconditions.check(Preconditions.and(
          new UsesType("org.assertj.core.api.AbstractIntegerAssert", true),
          new UsesMethod("java.lang.Comparable compareTo(..)", true),
          new UsesMethod("org.assertj.core.api.AbstractIntegerAssert isNotEqualTo(..)", true),
          new UsesMethod("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))
      ),
          visitor
      );
    }
  }

  /**
   * Turns `assertThat(x.compareTo(y)).isNegative()` into `assertThat(x).isLessThan(y)`. A negative
   * `compareTo` result means `x` orders before `y`.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class AssertThatIsLessThanRecipe extends Recipe {


    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJComparableRules.AssertThatIsLessThan`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractComparableAssert#isLessThan(Comparable)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          // Matching is skipped unless the base visitor's target-type check passes. Traversal of
          // children still continues.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractComparableAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // Example: `Integer.valueOf(3).compareTo(5)` is negative, so the original assertion
            // passes. After the rewrite, `assertThat(3).isLessThan(5)` passes as well, because 3 <
            // 5.
            before =
                JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}.compareTo(#{other:any(T)})).isNegative()")
                    .bindType("org.assertj.core.api.AbstractIntegerAssert<?>")
                    .genericTypes(
                        "T extends java.lang.Comparable<? super T>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          // The operands are captured as whole expression trees, so a receiver such as
          // `list.get(0)` is carried into the new `assertThat` call unchanged.
          if ((matcher = before.matcher(getCursor())).find()) {
            maybeRemoveImport("org.assertj.core.api.AbstractIntegerAssert");

            if (after == null) {
              // The after template uses the same type variable `T` as the before template, so the
              // captured operands keep the type they were matched with.
              after =
                  JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}).isLessThan(#{other:any(T)})")
                      .bindType("org.assertj.core.api.AbstractComparableAssert<?, T>")
                      .genericTypes(
                          "T extends java.lang.Comparable<? super T>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // Operand order is kept: the `compareTo` receiver becomes the `assertThat` argument,
            // and the `compareTo` argument becomes the `isLessThan` argument. Swapping them would
            // invert the check.
            return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx,
                EmbeddingOption.SHORTEN_NAMES,
                EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(elem, ctx);
        }
      };

      // Requires `AbstractIntegerAssert.isNegative` in the file, along with the shared type and
      // method checks.
      return Preconditions.check(Preconditions.and(
          new UsesType("org.assertj.core.api.AbstractIntegerAssert", true),
          new UsesMethod("java.lang.Comparable compareTo(..)", true),
          new UsesMethod("org.assertj.core.api.AbstractIntegerAssert isNegative(..)", true),
          new UsesMethod("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))
      ),
          visitor
      );
    }
  }

  /**
   * Turns `assertThat(x.compareTo(y)).isNotPositive()` into
   * `assertThat(x).isLessThanOrEqualTo(y)`. A result of zero or less means `x` orders before or
   * equal to `y`.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class AssertThatIsLessThanOrEqualToRecipe extends Recipe {


    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJComparableRules.AssertThatIsLessThanOrEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractComparableAssert#isLessThanOrEqualTo(Comparable)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractComparableAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // Example with equal values: `Integer.valueOf(5).compareTo(5)` is 0, which is not
            // positive. `assertThat(5).isLessThanOrEqualTo(5)` also passes, so the boundary case
            // behaves the same before and after.
            before =
                JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}.compareTo(#{other:any(T)})).isNotPositive()")
                    .bindType("org.assertj.core.api.AbstractIntegerAssert<?>")
                    .genericTypes(
                        "T extends java.lang.Comparable<? super T>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          // Only the exact `isNotPositive()` call matches. An equivalent spelling such as
          // `isLessThanOrEqualTo(0)` on the int result is not recognised by this template.
          if ((matcher = before.matcher(getCursor())).find()) {
            maybeRemoveImport("org.assertj.core.api.AbstractIntegerAssert");

            if (after == null) {
              after =
                  JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}).isLessThanOrEqualTo(#{other:any(T)})")
                      .bindType("org.assertj.core.api.AbstractComparableAssert<?, T>")
                      .genericTypes(
                          "T extends java.lang.Comparable<? super T>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // The replacement returned here stands in for the visited invocation in the tree this
            // visitor produces.
            return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx,
                EmbeddingOption.SHORTEN_NAMES,
                EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(elem, ctx);
        }
      };

      // Requires `AbstractIntegerAssert.isNotPositive` in the file, along with the shared
      // conditions.
      return Preconditions.check(Preconditions.and(
          new UsesType("org.assertj.core.api.AbstractIntegerAssert", true),
          new UsesMethod("java.lang.Comparable compareTo(..)", true),
          new UsesMethod("org.assertj.core.api.AbstractIntegerAssert isNotPositive(..)", true),
          new UsesMethod("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))
      ),
          visitor
      );
    }
  }

  /**
   * Turns `assertThat(x.compareTo(y)).isPositive()` into `assertThat(x).isGreaterThan(y)`. A
   * positive `compareTo` result means `x` orders after `y`.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class AssertThatIsGreaterThanRecipe extends Recipe {


    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJComparableRules.AssertThatIsGreaterThan`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractComparableAssert#isGreaterThan(Comparable)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractComparableAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // Example: `Integer.valueOf(7).compareTo(2)` is positive, and
            // `assertThat(7).isGreaterThan(2)` passes too, because 7 > 2.
            before =
                JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}.compareTo(#{other:any(T)})).isPositive()")
                    .bindType("org.assertj.core.api.AbstractIntegerAssert<?>")
                    .genericTypes(
                        "T extends java.lang.Comparable<? super T>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            maybeRemoveImport("org.assertj.core.api.AbstractIntegerAssert");

            if (after == null) {
              // Like the other after templates, this one is built on the first match and reused
              // for every later match by the same visitor.
              after =
                  JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}).isGreaterThan(#{other:any(T)})")
                      .bindType("org.assertj.core.api.AbstractComparableAssert<?, T>")
                      .genericTypes(
                          "T extends java.lang.Comparable<? super T>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // The captured `other` operand becomes the argument of `isGreaterThan`.
            // `SHORTEN_NAMES` turns the fully qualified AssertJ names into imports where possible.
            return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx,
                EmbeddingOption.SHORTEN_NAMES,
                EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(elem, ctx);
        }
      };

      // Requires `AbstractIntegerAssert.isPositive` in the file, along with the shared conditions.
      return Preconditions.check(Preconditions.and(
          new UsesType("org.assertj.core.api.AbstractIntegerAssert", true),
          new UsesMethod("java.lang.Comparable compareTo(..)", true),
          new UsesMethod("org.assertj.core.api.AbstractIntegerAssert isPositive(..)", true),
          new UsesMethod("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))
      ),
          visitor
      );
    }
  }

  /**
   * Turns `assertThat(x.compareTo(y)).isNotNegative()` into
   * `assertThat(x).isGreaterThanOrEqualTo(y)`. A result of zero or more means `x` orders after or
   * equal to `y`.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class AssertThatIsGreaterThanOrEqualToRecipe extends Recipe {


    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJComparableRules.AssertThatIsGreaterThanOrEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractComparableAssert#isGreaterThanOrEqualTo(Comparable)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractComparableAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // Example: `Integer.valueOf(4).compareTo(4)` is 0, which is not negative, and
            // `assertThat(4).isGreaterThanOrEqualTo(4)` passes, so equal values give the same
            // result before and after.
            before =
                JavaTemplate.builder(
                        "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}.compareTo(#{other:any(T)})).isNotNegative()")
                    .bindType("org.assertj.core.api.AbstractIntegerAssert<?>")
                    .genericTypes(
                        "T extends java.lang.Comparable<? super T>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
          }

          JavaTemplate.Matcher matcher;
          // `find()` fails for an invocation whose shape differs, such as a bare `compareTo` call
          // without `assertThat`. That invocation then falls through to the default traversal
          // below.
          if ((matcher = before.matcher(getCursor())).find()) {
            maybeRemoveImport("org.assertj.core.api.AbstractIntegerAssert");

            if (after == null) {
              after =
                  JavaTemplate.builder(
                          "org.assertj.core.api.Assertions.assertThat(#{actual:any(T)}).isGreaterThanOrEqualTo(#{other:any(T)})")
                      .bindType("org.assertj.core.api.AbstractComparableAssert<?, T>")
                      .genericTypes(
                          "T extends java.lang.Comparable<? super T>")
                      .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                      .build();
            }

            // Returns the embedded replacement for `assertThat(x).isGreaterThanOrEqualTo(y)`, with
            // the static import of `assertThat` added.
            return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx,
                EmbeddingOption.SHORTEN_NAMES,
                EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(elem, ctx);
        }
      };

      // Requires `AbstractIntegerAssert.isNotNegative` in the file, along with the shared type and
      // method conditions and the two exclusions.
      return Preconditions.check(Preconditions.and(
          new UsesType("org.assertj.core.api.AbstractIntegerAssert", true),
          new UsesMethod("java.lang.Comparable compareTo(..)", true),
          new UsesMethod("org.assertj.core.api.AbstractIntegerAssert isNotNegative(..)", true),
          new UsesMethod("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))
      ),
          visitor
      );
    }
  }

}
