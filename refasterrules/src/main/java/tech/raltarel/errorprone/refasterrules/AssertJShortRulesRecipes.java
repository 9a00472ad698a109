/*
 * Defines five OpenRewrite recipes that rewrite AssertJ assertions on short values into explicit
 * isEqualTo or isNotEqualTo calls, and groups them under one parent recipe. Each nested recipe
 * wraps its visitor in preconditions, so files that lack AbstractShortAssert and the targeted
 * assertion method are skipped, as are files that reference Refaster's BeforeTemplate or
 * OpenRewrite's Semantics type. For each method invocation, the visitor checks the cursor against
 * one or two "before" JavaTemplates. On a match it applies the "after" template in place of the
 * whole invocation and passes the captured sub-expressions in order. Templates are built lazily on
 * first use and cached in fields of the visitor, so later visits reuse them. An invocation that
 * matches nothing goes to the superclass visit, which keeps walking into its children.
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
 * A collection of recipes for the Refaster rules in {@code AssertJShortRules}.
 */
public class AssertJShortRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    // Label shown for the parent recipe, which only composes the nested recipes and has no visitor
    // of its own.
    return "`AssertJShortRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // Text block, so the line break after the first sentence is part of the returned description.
    return """
Refaster rules related to AssertJ assertions over `short`s.
[Source](https://error-prone.raltarel.tech/refasterrules/AssertJShortRules).""";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // Builds fresh recipe instances on each call and returns them in this order; Arrays.asList
    // gives a fixed-size list, so callers cannot add or remove entries.
    return Arrays.asList(
        new AbstractShortAssertIsEqualToRecipe(),
        new AbstractShortAssertIsNotEqualToRecipe(),
        new AbstractShortAssertIsEqualToZeroRecipe(),
        new AbstractShortAssertIsNotEqualToZeroRecipe(),
        new AbstractShortAssertIsEqualToOneRecipe());
  }

  /**
   * Prefer {@code AbstractShortAssert#isEqualTo(short)} over less explicit alternatives.
   */
  @NullMarked
  public static class AbstractShortAssertIsEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJShortRules.AbstractShortAssertIsEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractShortAssert#isEqualTo(short)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // All conditions must hold before the visitor runs on a file: it uses AbstractShortAssert
      // and calls isCloseTo, it does not reference the Refaster template annotation or Semantics,
      // and it calls at least one of the two tolerance factories that the "before" patterns need.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractShortAssert", true),
              new UsesMethod<>(
                  "org.assertj.core.api.AbstractShortAssert isCloseTo(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>(
                      "org.assertj.core.data.Offset offset(..)", true),
                  new UsesMethod<>(
                      "org.assertj.core.data.Percentage withPercentage(..)", true))),
          new AbstractRefasterJavaVisitor() {
            // Both "before" templates start null and are only built inside visitMethodInvocation,
            // because building needs the ExecutionContext to load the AssertJ classpath.
            JavaTemplate beforeWithOffset;
            JavaTemplate beforeWithPercentage;

            // Shared by both match branches, since each rewrites to the same isEqualTo form; the
            // first branch that matches builds it and the other reuses it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // Built once per visitor instance; classpathFromResources loads the assertj-core-3
              // artifact through ctx so the template's AssertJ types resolve during matching.
              if (beforeWithOffset == null) {
                beforeWithOffset = JavaTemplate.builder(
                    "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isCloseTo(#{expected:any(short)}, org.assertj.core.data.Offset.offset((short)0))")
                    .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion()
                        .classpathFromResources(ctx, "assertj-core-3"))
                    .build();
              }

              JavaTemplate.Matcher matcher;
              // Matches only when the tolerance is written as offset((short) 0), and a zero offset
              // is plain equality; for example assertThat(s).isCloseTo(x, offset((short) 0))
              // becomes assertThat(s).isEqualTo(x).
              if ((matcher = beforeWithOffset.matcher(getCursor())).find()) {
                // maybeRemoveImport drops the type import and the static import only if nothing
                // else in the file still uses them after the rewrite.
                maybeRemoveImport("org.assertj.core.data.Offset");
                maybeRemoveImport("org.assertj.core.data.Offset.offset");

                if (after == null) {
                  after = JavaTemplate.builder(
                      "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isEqualTo(#{expected:any(short)})")
                      .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion()
                          .classpathFromResources(ctx, "assertj-core-3"))
                      .build();
                }
                // parameter(0) is the assert object and parameter(1) the expected value, in
                // template placeholder order; replace() swaps out the whole invocation, and
                // SHORTEN_NAMES turns the template's qualified names back into simple names with
                // imports.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(),
                        matcher.parameter(0), matcher.parameter(1)),
                    getCursor(),
                    ctx, EmbeddingOption.SHORTEN_NAMES);
              }

              // Reached only when the offset pattern did not match, so the percentage template is
              // not built for files where every candidate matches the offset form.
              if (beforeWithPercentage == null) {
                // A zero percentage tolerance also means exact equality; the pattern matches only
                // the literal 0 passed to withPercentage, so any non-zero tolerance is left alone.
                beforeWithPercentage = JavaTemplate.builder(
                    "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isCloseTo(#{expected:any(short)}, org.assertj.core.data.Percentage.withPercentage(0))")
                    .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion()
                        .classpathFromResources(ctx, "assertj-core-3"))
                    .build();
              }
              // Returns on the first match, so an invocation is rewritten at most once per visit,
              // and this visitor does not descend into the replaced node here.
              if ((matcher = beforeWithPercentage.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.data.Percentage");
                maybeRemoveImport("org.assertj.core.data.Percentage.withPercentage");

                if (after == null) {
                  after = JavaTemplate.builder(
                      "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isEqualTo(#{expected:any(short)})")
                      .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion()
                          .classpathFromResources(ctx, "assertj-core-3"))
                      .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(),
                        matcher.parameter(0), matcher.parameter(1)),
                    getCursor(),
                    ctx, EmbeddingOption.SHORTEN_NAMES);
              }

              // Neither zero-tolerance form matched, so the invocation is left as is and its
              // children (arguments and receiver chain) are still visited.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer {@code AbstractShortAssert#isNotEqualTo(short)} over less explicit alternatives.
   */
  @NullMarked
  public static class AbstractShortAssertIsNotEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJShortRules.AbstractShortAssertIsNotEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractShortAssert#isNotEqualTo(short)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Same gating as the isCloseTo recipe, but for isNotCloseTo; the or-clause again requires a
      // call to offset or withPercentage somewhere in the file.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractShortAssert", true),
              new UsesMethod<>(
                  "org.assertj.core.api.AbstractShortAssert isNotCloseTo(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>(
                      "org.assertj.core.data.Offset offset(..)", true),
                  new UsesMethod<>(
                      "org.assertj.core.data.Percentage withPercentage(..)", true))),
          new AbstractRefasterJavaVisitor() {
            // Lazily built "before" patterns, cached for the life of this visitor instance.
            JavaTemplate beforeWithOffset;
            JavaTemplate beforeWithPercentage;

            // Single shared replacement template for both branches, built by whichever branch
            // matches first.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // Built on first visit because the AssertJ classpath is only available through ctx.
              if (beforeWithOffset == null) {
                beforeWithOffset = JavaTemplate.builder(
                    "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isNotCloseTo(#{other:any(short)}, org.assertj.core.data.Offset.offset((short)0))")
                    .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion()
                        .classpathFromResources(ctx, "assertj-core-3"))
                    .build();
              }

              JavaTemplate.Matcher matcher;
              // A zero offset turns "not close to" into "not equal"; for example
              // assertThat(s).isNotCloseTo(y, offset((short) 0)) becomes
              // assertThat(s).isNotEqualTo(y).
              if ((matcher = beforeWithOffset.matcher(getCursor())).find()) {
                // Only removes these imports if the rewrite left no other use of Offset or offset
                // in the file.
                maybeRemoveImport("org.assertj.core.data.Offset");
                maybeRemoveImport("org.assertj.core.data.Offset.offset");

                if (after == null) {
                  after = JavaTemplate.builder(
                      "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isNotEqualTo(#{other:any(short)})")
                      .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion()
                          .classpathFromResources(ctx, "assertj-core-3"))
                      .build();
                }
                // parameter(0) is the assert object and parameter(1) the compared value, bound to
                // shortAssert and other in the replacement.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(),
                        matcher.parameter(0), matcher.parameter(1)),
                    getCursor(),
                    ctx, EmbeddingOption.SHORTEN_NAMES);
              }

              // Tried only after the offset form fails to match.
              if (beforeWithPercentage == null) {
                beforeWithPercentage = JavaTemplate.builder(
                    "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isNotCloseTo(#{other:any(short)}, org.assertj.core.data.Percentage.withPercentage(0))")
                    .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion()
                        .classpathFromResources(ctx, "assertj-core-3"))
                    .build();
              }
              // Matches only withPercentage(0); non-zero percentages keep their isNotCloseTo
              // meaning and are not touched.
              if ((matcher = beforeWithPercentage.matcher(getCursor())).find()) {
                // Removed only if no other use of Percentage or withPercentage remains.
                maybeRemoveImport("org.assertj.core.data.Percentage");
                maybeRemoveImport("org.assertj.core.data.Percentage.withPercentage");

                if (after == null) {
                  after = JavaTemplate.builder(
                      "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isNotEqualTo(#{other:any(short)})")
                      .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion()
                          .classpathFromResources(ctx, "assertj-core-3"))
                      .build();
                }
                // Same replacement and name shortening as the offset branch, so both forms end up
                // as identical isNotEqualTo calls.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(),
                        matcher.parameter(0), matcher.parameter(1)),
                    getCursor(),
                    ctx, EmbeddingOption.SHORTEN_NAMES);
              }

              // No match, so normal traversal continues into the invocation's children.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer {@code AbstractShortAssert#isEqualTo(short)} over less explicit alternatives.
   */
  @NullMarked
  public static class AbstractShortAssertIsEqualToZeroRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJShortRules.AbstractShortAssertIsEqualToZero`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractShortAssert#isEqualTo(short)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Unlike the tolerance recipes there is no or-clause, because the isZero pattern needs no
      // helper factory.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractShortAssert", true),
              new UsesMethod<>(
                  "org.assertj.core.api.AbstractShortAssert isZero(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // before holds the isZero pattern and after the isEqualTo replacement; both stay null
            // until the first visited invocation needs them.
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // Built lazily because the template parser loads the AssertJ classpath from ctx.
              if (before == null) {
                before = JavaTemplate.builder(
                    "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isZero()")
                    .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion()
                        .classpathFromResources(ctx, "assertj-core-3"))
                    .build();
              }

              JavaTemplate.Matcher matcher;
              // The pattern has only the receiver placeholder, so any AbstractShortAssert
              // expression followed by isZero() matches.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  // The cast keeps the literal a short value; for example assertThat(s).isZero()
                  // becomes assertThat(s).isEqualTo((short) 0).
                  after = JavaTemplate.builder(
                      "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isEqualTo((short)0)")
                      .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion()
                          .classpathFromResources(ctx, "assertj-core-3"))
                      .build();
                }
                // Only parameter(0), the assert object, is captured and passed; no imports are
                // removed because the pattern used no helper types.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx, EmbeddingOption.SHORTEN_NAMES);
              }

              // No match, so the invocation and its children go through the default traversal.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer {@code AbstractShortAssert#isNotEqualTo(short)} over less explicit alternatives.
   */
  @NullMarked
  public static class AbstractShortAssertIsNotEqualToZeroRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJShortRules.AbstractShortAssertIsNotEqualToZero`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractShortAssert#isNotEqualTo(short)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Runs only where isNotZero is called on an AbstractShortAssert and the file has neither the
      // Refaster annotation nor Semantics.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractShortAssert", true),
              new UsesMethod<>(
                  "org.assertj.core.api.AbstractShortAssert isNotZero(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Cached templates, null until the first method invocation is visited.
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // Built on first use, since the ctx-backed classpath is needed to resolve
              // AbstractShortAssert.
              if (before == null) {
                before = JavaTemplate.builder(
                    "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isNotZero()")
                    .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion()
                        .classpathFromResources(ctx, "assertj-core-3"))
                    .build();
              }

              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  // For example assertThat(s).isNotZero() becomes
                  // assertThat(s).isNotEqualTo((short) 0); the cast makes the zero a short value.
                  after = JavaTemplate.builder(
                      "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isNotEqualTo((short)0)")
                      .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion()
                          .classpathFromResources(ctx, "assertj-core-3"))
                      .build();
                }
                // Replaces the whole isNotZero() call and passes through the single captured
                // receiver expression.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx, EmbeddingOption.SHORTEN_NAMES);
              }

              // Unmatched invocations go to the default visit so nested calls can still be
              // checked.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer {@code AbstractShortAssert#isEqualTo(short)} over less explicit alternatives.
   */
  @NullMarked
  public static class AbstractShortAssertIsEqualToOneRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJShortRules.AbstractShortAssertIsEqualToOne`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractShortAssert#isEqualTo(short)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Same gating as the other literal recipes, keyed on a call to isOne on an
      // AbstractShortAssert.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractShortAssert", true),
              new UsesMethod<>(
                  "org.assertj.core.api.AbstractShortAssert isOne(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Lazily built pattern and replacement, reused on every later visit by this visitor
            // instance.
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // Deferred until a visit supplies ctx, which classpathFromResources needs to load
              // assertj-core-3.
              if (before == null) {
                before = JavaTemplate.builder(
                    "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isOne()")
                    .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                    .javaParser(JavaParser.fromJavaVersion()
                        .classpathFromResources(ctx, "assertj-core-3"))
                    .build();
              }

              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  // For example assertThat(s).isOne() becomes assertThat(s).isEqualTo((short) 1);
                  // the cast keeps the expected value a short.
                  after = JavaTemplate.builder(
                      "#{shortAssert:any(org.assertj.core.api.AbstractShortAssert<?>)}.isEqualTo((short)1)")
                      .bindType("org.assertj.core.api.AbstractShortAssert<?>")
                      .javaParser(JavaParser.fromJavaVersion()
                          .classpathFromResources(ctx, "assertj-core-3"))
                      .build();
                }
                // Only the receiver is captured, so the replacement keeps the original assert
                // expression unchanged apart from the method call.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx, EmbeddingOption.SHORTEN_NAMES);
              }

              // No match, so traversal continues into the invocation's children.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }
}
