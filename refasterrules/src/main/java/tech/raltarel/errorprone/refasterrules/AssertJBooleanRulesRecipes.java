/*
 * Rewrites AssertJ boolean assertions into their most direct form, using OpenRewrite recipes
 * grouped under one parent recipe. The parent returns six nested recipes. Each nested recipe
 * builds a visitor that tests every method invocation against one or two "before" JavaTemplates.
 * On a match, the visitor replaces the invocation with an "after" template filled with the
 * captured sub-expressions. Templates are built lazily inside the visitor, because parsing them
 * needs the ExecutionContext to load the AssertJ classpath, and they are then cached on that
 * visitor. A Preconditions gate runs each visitor only in source files that reference the types
 * and methods its pattern needs.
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

/** A {@link Recipe} grouping the {@code AssertJBooleanRules} Refaster recipes. */
public class AssertJBooleanRulesRecipes extends Recipe {
  /** Instantiates a new instance. */
  public AssertJBooleanRulesRecipes() {}

  @Override
  public String getDisplayName() {
    return "`AssertJBooleanRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to AssertJ assertions over `boolean`s.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/AssertJBooleanRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // The composite recipe lists and runs its children in this order, and each call creates new
    // instances, so no recipe object is shared between two calls.
    return Arrays.asList(
        new AbstractBooleanAssertIsEqualToRecipe(),
        new AbstractBooleanAssertIsNotEqualToRecipe(),
        new AbstractBooleanAssertIsTrueRecipe(),
        new AssertThatIsTrueRecipe(),
        new AbstractBooleanAssertIsFalseRecipe(),
        new AssertThatIsFalseRecipe());
  }

  /** Prefer {@link AbstractBooleanAssert#isEqualTo(Object)} over more contrived alternatives. */
  @NullMarked
  public static class AbstractBooleanAssertIsEqualToRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AbstractBooleanAssertIsEqualToRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBooleanRules.AbstractBooleanAssertIsEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractBooleanAssert#isEqualTo(Object)` over more contrived alternatives.";
    }

    /**
     * Returns a fresh anonymous visitor on each call, so the template fields below are cached per
     * visitor and never shared between calls; the caller receives it wrapped in the precondition
     * check built at the end.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Matcher for assert.isNotEqualTo(!expected); it stays null until the first invocation
            // is visited, because building it needs the ctx passed to the visit method.
            JavaTemplate before;
            // Replacement template, built only after the first successful match, so a file with no
            // match never parses it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                org.openrewrite.java.tree.J.MethodInvocation elem, ExecutionContext ctx) {
              // Lazy initialization: classpathFromResources needs ctx to find the AssertJ jar, so
              // the template's placeholders and calls can be type-attributed. After the first
              // visit, the same template is reused for every later invocation this visitor sees.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isNotEqualTo(!#{expected:any(boolean)})")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Tests the invocation at the current cursor. The negation must appear literally in
              // the argument, so isNotEqualTo(flag) with a plain variable does not match and is
              // left alone.
              JavaTemplate.Matcher matcher = before.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isEqualTo(#{expected:any(boolean)})")
                          .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Captures are passed in placeholder order: parameter(0) is the assert expression
                // and parameter(1) is the operand without its '!'. For example,
                // assertThat(x).isNotEqualTo(!y) becomes assertThat(x).isEqualTo(y), which means
                // the same because for booleans x != !y exactly when x == y. SHORTEN_NAMES turns
                // the template's fully qualified names into simple names and adds the imports they
                // need.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // With no match, the default traversal continues into the receiver and the
              // arguments, so nested invocations can still be rewritten; a matched call returns
              // above, and this call does not visit the replacement's children.
              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // The visitor runs only where every condition holds: the file uses AbstractBooleanAssert and
      // its isNotEqualTo, and references neither the Refaster BeforeTemplate annotation nor the
      // OpenRewrite template Semantics type. Files that reference either of those two types are
      // skipped entirely.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isNotEqualTo(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Prefer {@link AbstractBooleanAssert#isNotEqualTo(Object)} over more contrived alternatives.
   */
  @NullMarked
  public static class AbstractBooleanAssertIsNotEqualToRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AbstractBooleanAssertIsNotEqualToRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBooleanRules.AbstractBooleanAssertIsNotEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractBooleanAssert#isNotEqualTo(Object)` over more contrived alternatives.";
    }

    /**
     * Mirrors the isEqualTo recipe above with the two calls swapped; each call creates a new
     * visitor, with its own lazily built templates.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Matches assert.isEqualTo(!other), where the negation is written literally in the
            // argument.
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                org.openrewrite.java.tree.J.MethodInvocation elem, ExecutionContext ctx) {
              // Built on first visit, because the AssertJ classpath lookup needs ctx.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isEqualTo(!#{other:any(boolean)})")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Only the exact shape isEqualTo(!...) matches; isEqualTo(false) or isEqualTo(x) are
              // handled by other recipes or not at all.
              JavaTemplate.Matcher matcher = before.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isNotEqualTo(#{other:any(boolean)})")
                          .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // parameter(0) fills the assert placeholder and parameter(1) fills the operand:
                // assertThat(a).isEqualTo(!b) becomes assertThat(a).isNotEqualTo(b), since for
                // booleans a == !b exactly when a != b.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Unmatched invocations are traversed normally, so calls nested inside arguments are
              // still checked.
              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Requires isEqualTo, the method this recipe's "before" pattern calls, rather than the
      // isNotEqualTo that the previous recipe requires.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isEqualTo(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@link AbstractBooleanAssert#isTrue()} over less explicit alternatives. */
  @NullMarked
  public static class AbstractBooleanAssertIsTrueRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AbstractBooleanAssertIsTrueRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBooleanRules.AbstractBooleanAssertIsTrue`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractBooleanAssert#isTrue()` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Holds two alternative matchers that share one replacement; the visitor tries them in a
      // fixed order and the first match wins.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Matches assert.isEqualTo(true) with the literal true; a variable that happens to
            // hold true does not match.
            JavaTemplate beforeEqualsTrue;
            // Matches assert.isNotEqualTo(false); it is built only when the first pattern fails,
            // so a visitor that only ever sees isEqualTo(true) matches never builds it.
            JavaTemplate beforeNotEqualsFalse;
            // Shared replacement assert.isTrue(); whichever branch matches first builds it, and
            // the other branch then reuses it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                org.openrewrite.java.tree.J.MethodInvocation elem, ExecutionContext ctx) {
              // First pattern, built lazily because the classpath lookup needs ctx.
              if (beforeEqualsTrue == null) {
                beforeEqualsTrue =
                    JavaTemplate.builder(
                            "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isEqualTo(true)")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // If this matches, the method returns before the second pattern is tried or even
              // built.
              JavaTemplate.Matcher matcher = beforeEqualsTrue.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isTrue()")
                          .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Only one capture exists, the assert expression, because the literal argument is
                // dropped: assertThat(done).isEqualTo(true) becomes assertThat(done).isTrue().
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Reached only when isEqualTo(true) did not match.
              if (beforeNotEqualsFalse == null) {
                beforeNotEqualsFalse =
                    JavaTemplate.builder(
                            "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isNotEqualTo(false)")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Reuses the same matcher variable; the earlier failed match is no longer needed.
              matcher = beforeNotEqualsFalse.matcher(getCursor());
              if (matcher.find()) {
                // The null check is repeated because the first branch may never have run, leaving
                // the replacement unbuilt on this path.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isTrue()")
                          .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(done).isNotEqualTo(false) becomes assertThat(done).isTrue(); for a
                // boolean, not being false is the same as being true.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Neither pattern matched, so traversal continues into the receiver and the
              // arguments.
              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // The or-clause lets the visitor run when a file uses either isEqualTo or isNotEqualTo,
      // because each one can feed one of the two patterns.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isEqualTo(..)", true),
                  new UsesMethod<>(
                      "org.assertj.core.api.AbstractBooleanAssert isNotEqualTo(..)", true))),
          visitor);
    }
  }

  /** Prefer {@link AbstractBooleanAssert#isTrue()} over more contrived alternatives. */
  @NullMarked
  public static class AssertThatIsTrueRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatIsTrueRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBooleanRules.AssertThatIsTrue`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractBooleanAssert#isTrue()` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                org.openrewrite.java.tree.J.MethodInvocation elem, ExecutionContext ctx) {
              // The pattern names Assertions.assertThat with its full name and requires a literal
              // negation inside it, so assertThat(!x).isFalse() matches but a call on some other
              // boolean assert object does not.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(!#{actual:any(boolean)}).isFalse()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Tests the whole chained invocation at the cursor; the visited node is the outer
              // isFalse() call, whose receiver is the assertThat call.
              JavaTemplate.Matcher matcher = before.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(boolean)}).isTrue()")
                          .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The negation is removed and the terminal check is flipped:
                // assertThat(!ready).isFalse() becomes assertThat(ready).isTrue().
                // STATIC_IMPORT_ALWAYS writes assertThat as a statically imported call rather than
                // a qualified one.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Both isFalse and Assertions.assertThat must appear in the file, since the pattern needs
      // the two calls chained together.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@link AbstractBooleanAssert#isFalse()} over less explicit alternatives. */
  @NullMarked
  public static class AbstractBooleanAssertIsFalseRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AbstractBooleanAssertIsFalseRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBooleanRules.AbstractBooleanAssertIsFalse`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractBooleanAssert#isFalse()` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Matches assert.isEqualTo(false) with the literal false.
            JavaTemplate beforeEqualsFalse;
            // Matches assert.isNotEqualTo(true); it is built only when the first pattern fails.
            JavaTemplate beforeNotEqualsTrue;
            // Shared replacement assert.isFalse(), built by whichever branch matches first.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                org.openrewrite.java.tree.J.MethodInvocation elem, ExecutionContext ctx) {
              // First pattern, built on first visit because it needs ctx.
              if (beforeEqualsFalse == null) {
                beforeEqualsFalse =
                    JavaTemplate.builder(
                            "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isEqualTo(false)")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher = beforeEqualsFalse.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isFalse()")
                          .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Reached only when isEqualTo(false) did not match the current invocation.
              if (beforeNotEqualsTrue == null) {
                beforeNotEqualsTrue =
                    JavaTemplate.builder(
                            "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isNotEqualTo(true)")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // The same matcher variable now holds the second pattern's result.
              matcher = beforeNotEqualsTrue.matcher(getCursor());
              if (matcher.find()) {
                // The null check is repeated here because this branch can match before the first
                // branch has ever built the replacement.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{booleanAssert:any(org.assertj.core.api.AbstractBooleanAssert<?>)}.isFalse()")
                          .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(open).isNotEqualTo(true) becomes assertThat(open).isFalse(); only the
                // assert expression is captured, and the literal is discarded.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Either equality method can feed a pattern, so one of them is enough for the visitor to
      // run.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isEqualTo(..)", true),
                  new UsesMethod<>(
                      "org.assertj.core.api.AbstractBooleanAssert isNotEqualTo(..)", true))),
          visitor);
    }
  }

  /** Prefer {@link AbstractBooleanAssert#isFalse()} over more contrived alternatives. */
  @NullMarked
  public static class AssertThatIsFalseRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatIsFalseRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJBooleanRules.AssertThatIsFalse`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractBooleanAssert#isFalse()` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                org.openrewrite.java.tree.J.MethodInvocation elem, ExecutionContext ctx) {
              // Matches assertThat(!x).isTrue(), where the negation is written literally inside
              // the full-named Assertions.assertThat call.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(!#{actual:any(boolean)}).isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // The visited node is the outer isTrue() call, whose receiver chain contains the
              // negated assertThat argument.
              JavaTemplate.Matcher matcher = before.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(boolean)}).isFalse()")
                          .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The negation is removed and the check is flipped: assertThat(!empty).isTrue()
                // becomes assertThat(empty).isFalse(), with assertThat written as a static import.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Requires isTrue rather than isFalse, together with Assertions.assertThat, matching the
      // calls in this recipe's pattern.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
