/*
 * Rewrites AssertJ assertions on java.time.Instant values into the dedicated Instant assertion
 * methods, as one composite recipe that bundles six sub-recipes. Each sub-recipe returns an
 * OpenRewrite visitor that, on method invocations, lazily builds a "before" JavaTemplate, tries to
 * match it at the cursor, and on a match builds an "after" template and splices it in with the
 * captured arguments. The first four turn assertThat(comparison).isTrue() or isFalse() into one
 * comparison assertion. The last two merge two chained bound checks into one range assertion. Each
 * visitor is wrapped in file-level preconditions, so files lacking the involved types and methods
 * are never visited.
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
 * Refaster rules related to AssertJ assertions over {@link java.time.Instant}s.
 */
public class AssertJInstantRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`AssertJInstantRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return """
    Refaster rules related to AssertJ assertions over `Instant`s.
    [Source](https://refaster-docs.example/refasterrules/AssertJInstantRules).""";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // Every call creates fresh sub-recipe instances; template caching lives in each sub-recipe's
    // visitor, not in this list.
    return Arrays.asList(
      new AssertThatIsAfterRecipe(),
      new AssertThatIsBeforeOrEqualToRecipe(),
      new AssertThatIsBeforeRecipe(),
      new AssertThatIsAfterOrEqualToRecipe(),
      new AssertThatIsBetweenRecipe(),
      new AssertThatIsStrictlyBetweenRecipe()
    );
  }

  /**
   * Rewrites assertThat(actual.isAfter(other)).isTrue() to assertThat(actual).isAfter(other); for
   * example assertThat(deadline.isAfter(now)).isTrue() becomes assertThat(deadline).isAfter(now),
   * keeping argument order because parameter(0) and parameter(1) follow placeholder order in both
   * templates.
   */
  @NullMarked
  public static class AssertThatIsAfterRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJInstantRules.AssertThatIsAfter`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractInstantAssert#isAfter(Instant)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // A new anonymous visitor is made on each getVisitor call, so the templates cached in its
      // fields live only as long as this visitor instance.
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // Built on first use inside the visit method, because its parser classpath is resolved
        // from the ExecutionContext that only arrives there.
        JavaTemplate before;
        // Built only after the first successful match, so a file with no match never parses the
        // replacement template.
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(final J.MethodInvocation elem, final ExecutionContext ctx) {
          // The replacement produces an AbstractInstantAssert, and the rewrite is tried only where
          // isAssignableToTargetType accepts that type; otherwise the invocation's children are
          // still visited.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractInstantAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // Each placeholder accepts any expression of type Instant, and bindType gives the
            // whole pattern the AbstractBooleanAssert type that the matched chain has.
            before =
              // @formatter:off
              JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}.isAfter(#{other:any(java.time.Instant)})).isTrue()")
                  .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                  .javaParser(
                      JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              // @formatter:on
          }
          JavaTemplate.Matcher matcher;
          // find() tests the invocation under the cursor as a whole; on success the matcher holds
          // actual as parameter(0) and other as parameter(1).
          if ((matcher = before.matcher(getCursor())).find()) {
            // The matched chain was the reference to AbstractBooleanAssert; after replacement its
            // import is dropped if nothing else in the file still uses it.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after =
                // @formatter:off
                JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isAfter(#{other:any(java.time.Instant)})")
                    .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                    .javaParser(
                        JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                // @formatter:on
            }
            // The new expression replaces the entire invocation, and returning here skips visiting
            // its children through this call; SHORTEN_NAMES lets embed shorten the template's
            // fully qualified names.
            return embed(
              after.apply(
                getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
              getCursor(),
              ctx,
              EmbeddingOption.SHORTEN_NAMES);
          }
          // No match: keep walking into the receiver and arguments so nested invocations can still
          // be matched.
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // The visitor runs only on files using Instant, AbstractBooleanAssert, Instant.isAfter,
      // isTrue and Assertions.assertThat together, and skips files that reference the
      // BeforeTemplate or Semantics types.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("java.time.Instant", true),
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
          new UsesMethod<>("java.time.Instant isAfter(..)", true),
          new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
          new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
        visitor);
    }
  }

  /**
   * On Instants, actual.isAfter(other) being false means actual is at or before other, so
   * assertThat(a.isAfter(b)).isFalse() becomes assertThat(a).isBeforeOrEqualTo(b); for equal
   * instants both forms pass, and for a one second after b both fail.
   */
  @NullMarked
  public static class AssertThatIsBeforeOrEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJInstantRules.AssertThatIsBeforeOrEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractInstantAssert#isBeforeOrEqualTo(Instant)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(final J.MethodInvocation elem, final ExecutionContext ctx) {
          // Same target-type gate as the other single-comparison rules; non-matching nodes fall
          // through to normal traversal.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractInstantAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // Same shape as the isAfter rule, but the chain must end in isFalse() rather than
            // isTrue().
            before =
              // @formatter:off
              JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}.isAfter(#{other:any(java.time.Instant)})).isFalse()")
                  .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              // @formatter:on
          }
          JavaTemplate.Matcher matcher;
          // parameter(0) is actual and parameter(1) is other, fed to isBeforeOrEqualTo in that
          // same order.
          if ((matcher = before.matcher(getCursor())).find()) {
            // Removal only happens when the boolean assertion type is no longer referenced after
            // this rewrite.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after =
                // @formatter:off
                JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isBeforeOrEqualTo(#{other:any(java.time.Instant)})")
                    .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                // @formatter:on
            }
            // Replaces the whole isFalse() invocation, so the inner assertThat and isAfter calls
            // disappear with it.
            return embed(
              after.apply(
                getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
              getCursor(),
              ctx,
              EmbeddingOption.SHORTEN_NAMES);
          }
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // Preconditions mirror the pattern: isAfter on Instant plus isFalse on AbstractBooleanAssert
      // must both appear in the file.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("java.time.Instant", true),
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
          new UsesMethod<>("java.time.Instant isAfter(..)", true),
          new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
          new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
        visitor);
    }
  }

  /**
   * Rewrites assertThat(start.isBefore(end)).isTrue() to assertThat(start).isBefore(end), keeping
   * the two Instant arguments in their original order.
   */
  @NullMarked
  public static class AssertThatIsBeforeRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJInstantRules.AssertThatIsBefore`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractInstantAssert#isBefore(Instant)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(final J.MethodInvocation elem, final ExecutionContext ctx) {
          // Without this gate the visitor would try the template on every method invocation in the
          // file, whatever its type.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractInstantAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // The pattern requires isBefore on an Instant receiver wrapped directly in assertThat
            // and followed by isTrue().
            before =
              // @formatter:off
              JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}.isBefore(#{other:any(java.time.Instant)})).isTrue()")
                  .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              // @formatter:on
          }
          JavaTemplate.Matcher matcher;
          // On success, parameter(0) is the receiver of isBefore and parameter(1) its argument.
          if ((matcher = before.matcher(getCursor())).find()) {
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after =
                // @formatter:off
                JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isBefore(#{other:any(java.time.Instant)})")
                    .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                // @formatter:on
            }
            // The built replacement reuses the captured expressions, so their original source text
            // is carried over.
            return embed(
              after.apply(
                getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
              getCursor(),
              ctx,
              EmbeddingOption.SHORTEN_NAMES);
          }
          // Children are visited so that a matching pattern nested inside another expression can
          // still be found.
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // Requires isBefore on Instant and isTrue on AbstractBooleanAssert in the same file.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("java.time.Instant", true),
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
          new UsesMethod<>("java.time.Instant isBefore(..)", true),
          new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
          new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
        visitor);
    }
  }

  /**
   * actual.isBefore(other) being false means actual is at or after other, so
   * assertThat(a.isBefore(b)).isFalse() becomes assertThat(a).isAfterOrEqualTo(b); equal instants
   * pass both forms.
   */
  @NullMarked
  public static class AssertThatIsAfterOrEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJInstantRules.AssertThatIsAfterOrEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractInstantAssert#isAfterOrEqualTo(Instant)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(final J.MethodInvocation elem, final ExecutionContext ctx) {
          // Same target-type gate as the sibling single-comparison rules.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractInstantAssert")) {
            return super.visitMethodInvocation(elem, ctx);
          }
          if (before == null) {
            // Matches only the isFalse() form; the isTrue() form of isBefore is handled by
            // AssertThatIsBeforeRecipe.
            before =
              // @formatter:off
              JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}.isBefore(#{other:any(java.time.Instant)})).isFalse()")
                  .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              // @formatter:on
          }
          JavaTemplate.Matcher matcher;
          // Captures are actual then other, passed unchanged to isAfterOrEqualTo.
          if ((matcher = before.matcher(getCursor())).find()) {
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after =
                // @formatter:off
                JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isAfterOrEqualTo(#{other:any(java.time.Instant)})")
                    .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                // @formatter:on
            }
            // The whole chain is replaced; the boolean assertion import was already queued for
            // possible removal above.
            return embed(
              after.apply(
                getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
              getCursor(),
              ctx,
              EmbeddingOption.SHORTEN_NAMES);
          }
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // Requires isBefore on Instant and isFalse on AbstractBooleanAssert in the same file.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("java.time.Instant", true),
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
          new UsesMethod<>("java.time.Instant isBefore(..)", true),
          new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
          new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
        visitor);
    }
  }

  /**
   * Folds assertThat(x).isAfterOrEqualTo(lo).isBeforeOrEqualTo(hi), or the same two checks in the
   * other order, into assertThat(x).isBetween(lo, hi), keeping both bounds inclusive.
   */
  @NullMarked
  public static class AssertThatIsBetweenRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJInstantRules.AssertThatIsBetween`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractInstantAssert#isBetween(Instant, Instant)` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // Ascending-order pattern: lower bound checked first.
        JavaTemplate beforeAfterThenBefore;
        // Descending-order pattern: upper bound checked first.
        JavaTemplate beforeBeforeThenAfter;
        // Shared replacement used by both branches; whichever branch matches first builds it.
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(final J.MethodInvocation elem, final ExecutionContext ctx) {
          // Unlike the four single-comparison rules, this visitor has no target-type gate and
          // tries both patterns on every invocation it visits.
          if (beforeAfterThenBefore == null) {
            beforeAfterThenBefore =
              // @formatter:off
              JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isAfterOrEqualTo(#{startInclusive:any(java.time.Instant)}).isBeforeOrEqualTo(#{endInclusive:any(java.time.Instant)})")
                  .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              // @formatter:on
          }
          JavaTemplate.Matcher matcher;
          // The pattern spans the whole three-call chain, so only the outermost bound call
          // matches; captures are actual, startInclusive, endInclusive, already in the
          // replacement's order.
          if ((matcher = beforeAfterThenBefore.matcher(getCursor())).find()) {
            if (after == null) {
              after =
                // @formatter:off
                JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isBetween(#{startInclusive:any(java.time.Instant)}, #{endInclusive:any(java.time.Instant)})")
                    .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                // @formatter:on
            }
            return embed(
              after.apply(
                getCursor(),
                elem.getCoordinates().replace(),
                matcher.parameter(0),
                matcher.parameter(1),
                matcher.parameter(2)),
              getCursor(),
              ctx,
              EmbeddingOption.SHORTEN_NAMES);
          }
          // Tried only when the ascending pattern failed; the same matcher variable is reused.
          if (beforeBeforeThenAfter == null) {
            beforeBeforeThenAfter =
              // @formatter:off
              JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isBeforeOrEqualTo(#{endInclusive:any(java.time.Instant)}).isAfterOrEqualTo(#{startInclusive:any(java.time.Instant)})")
                  .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              // @formatter:on
          }
          // Placeholders appear here as actual, end, start: for
          // assertThat(t).isBeforeOrEqualTo(hi).isAfterOrEqualTo(lo), parameter(1) is hi and
          // parameter(2) is lo, yielding isBetween(lo, hi).
          if ((matcher = beforeBeforeThenAfter.matcher(getCursor())).find()) {
            if (after == null) {
              after =
                // @formatter:off
                JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isBetween(#{startInclusive:any(java.time.Instant)}, #{endInclusive:any(java.time.Instant)})")
                    .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                // @formatter:on
            }
            // This template captures the end bound before the start bound, so swap them.
            return embed(
              after.apply(
                getCursor(),
                elem.getCoordinates().replace(),
                matcher.parameter(0),
                matcher.parameter(2),
                matcher.parameter(1)),
              getCursor(),
              ctx,
              EmbeddingOption.SHORTEN_NAMES);
          }
          // Neither ordering matched, so traversal continues into the receiver chain and
          // arguments.
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // Both bound methods must be used on AbstractInstantAssert in the file;
      // AbstractBooleanAssert is not required because no boolean assertion is involved.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("java.time.Instant", true),
          new UsesType<>("org.assertj.core.api.AbstractInstantAssert", true),
          new UsesMethod<>("org.assertj.core.api.AbstractInstantAssert isAfterOrEqualTo(..)", true),
          new UsesMethod<>("org.assertj.core.api.AbstractInstantAssert isBeforeOrEqualTo(..)", true),
          new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
        visitor);
    }
  }

  /**
   * Folds assertThat(x).isAfter(lo).isBefore(hi), or the reverse order, into
   * assertThat(x).isStrictlyBetween(lo, hi); with exclusive bounds, x equal to lo fails both the
   * original chain and the replacement.
   */
  @NullMarked
  public static class AssertThatIsStrictlyBetweenRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJInstantRules.AssertThatIsStrictlyBetween`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractInstantAssert#isStrictlyBetween(Instant, Instant)` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // Pattern with the lower exclusive bound checked first.
        JavaTemplate beforeAfterThenBefore;
        // Pattern with the upper exclusive bound checked first.
        JavaTemplate beforeBeforeThenAfter;
        // Shared replacement, built by whichever branch matches first.
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(final J.MethodInvocation elem, final ExecutionContext ctx) {
          // No target-type gate here either; both patterns are tried for every visited invocation.
          if (beforeAfterThenBefore == null) {
            beforeAfterThenBefore =
              // @formatter:off
              JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isAfter(#{startExclusive:any(java.time.Instant)}).isBefore(#{endExclusive:any(java.time.Instant)})")
                  .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              // @formatter:on
          }
          JavaTemplate.Matcher matcher;
          // Captures arrive as actual, startExclusive, endExclusive, matching the replacement's
          // placeholder order directly.
          if ((matcher = beforeAfterThenBefore.matcher(getCursor())).find()) {
            if (after == null) {
              after =
                // @formatter:off
                JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isStrictlyBetween(#{startExclusive:any(java.time.Instant)}, #{endExclusive:any(java.time.Instant)})")
                    .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                // @formatter:on
            }
            return embed(
              after.apply(
                getCursor(),
                elem.getCoordinates().replace(),
                matcher.parameter(0),
                matcher.parameter(1),
                matcher.parameter(2)),
              getCursor(),
              ctx,
              EmbeddingOption.SHORTEN_NAMES);
          }
          // Reached only when the ascending pattern found no match.
          if (beforeBeforeThenAfter == null) {
            beforeBeforeThenAfter =
              // @formatter:off
              JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isBefore(#{endExclusive:any(java.time.Instant)}).isAfter(#{startExclusive:any(java.time.Instant)})")
                  .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                  .build();
              // @formatter:on
          }
          // Here parameter(1) is the isBefore argument and parameter(2) the isAfter argument, so
          // for isBefore(hi).isAfter(lo) the result is isStrictlyBetween(lo, hi).
          if ((matcher = beforeBeforeThenAfter.matcher(getCursor())).find()) {
            if (after == null) {
              after =
                // @formatter:off
                JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Instant)}).isStrictlyBetween(#{startExclusive:any(java.time.Instant)}, #{endExclusive:any(java.time.Instant)})")
                    .bindType("org.assertj.core.api.AbstractInstantAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                    .build();
                // @formatter:on
            }
            // This template captures the end bound before the start bound, so swap them.
            return embed(
              after.apply(
                getCursor(),
                elem.getCoordinates().replace(),
                matcher.parameter(0),
                matcher.parameter(2),
                matcher.parameter(1)),
              getCursor(),
              ctx,
              EmbeddingOption.SHORTEN_NAMES);
          }
          // No match in either order, so the visitor descends into the invocation's children.
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // Requires the strict isAfter and isBefore methods on AbstractInstantAssert, plus Instant
      // and assertThat, in the same file.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("java.time.Instant", true),
          new UsesType<>("org.assertj.core.api.AbstractInstantAssert", true),
          new UsesMethod<>("org.assertj.core.api.AbstractInstantAssert isAfter(..)", true),
          new UsesMethod<>("org.assertj.core.api.AbstractInstantAssert isBefore(..)", true),
          new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
          Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
          Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
        visitor);
    }
  }
}
