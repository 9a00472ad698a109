/*
 * Rewrites AssertJ assertions over java.time.Duration values into the dedicated Duration assertion
 * methods, as nine OpenRewrite recipes gathered under one composite recipe. Each nested recipe's
 * getVisitor creates a fresh visitor. Its visitMethodInvocation lazily builds a "before" template,
 * matches it against the invocation under the cursor, and on a match replaces the whole invocation
 * with an "after" template filled with the captured expressions. Preconditions.check wraps every
 * visitor so it only runs on source files that mention the types and methods the before templates
 * need. The last three recipes each try two before templates in a fixed order and share one after
 * template between them.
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

/** A {@link Recipe} that groups the {@code AssertJDurationRules} Refaster recipes. */
public class AssertJDurationRulesRecipes extends Recipe {
  /** Instantiates a new {@link AssertJDurationRulesRecipes} instance. */
  public AssertJDurationRulesRecipes() {}

  @Override
  public String getDisplayName() {
    return "`AssertJDurationRules` Refaster recipes";
  }

  /**
   * The description joins two string pieces with a newline, so the second piece shows on its own
   * line wherever the text is rendered.
   */
  @Override
  public String getDescription() {
    return "Refaster rules related to AssertJ assertions over `Duration`s.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/AssertJDurationRules).";
  }

  /**
   * Returns the nine nested recipes in a fixed-size list built by Arrays.asList. Each nested
   * recipe builds and caches its own templates, so none depends on another being present. A new
   * nested recipe class has no effect until it is added here.
   */
  @Override
  public List<Recipe> getRecipeList() {
    return Arrays.asList(
        new AssertThatHasNanosRecipe(),
        new AssertThatHasMillisRecipe(),
        new AssertThatHasSecondsRecipe(),
        new AssertThatHasMinutesRecipe(),
        new AssertThatHasHoursRecipe(),
        new AssertThatHasDaysRecipe(),
        new AssertThatIsZeroRecipe(),
        new AssertThatIsPositiveRecipe(),
        new AssertThatIsNegativeRecipe());
  }

  /**
   * Prefer {@link org.assertj.core.api.AbstractDurationAssert#hasNanos(long)} over less explicit
   * alternatives.
   */
  @NullMarked
  public static class AssertThatHasNanosRecipe extends Recipe {
    /** Instantiates a new {@link AssertThatHasNanosRecipe} instance. */
    public AssertThatHasNanosRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJDurationRules.AssertThatHasNanos`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractDurationAssert#hasNanos(long)` over less explicit alternatives.";
    }

    /**
     * Each call creates a new visitor, so the templates cached in its fields belong to that one
     * instance. The visitor is then wrapped in the file-level preconditions at the end of this
     * method.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor v =
          new AbstractRefasterJavaVisitor() {
            // Template for the less explicit form. It is built on the first invocation that passes
            // the target-type guard and is then reused for every later invocation this visitor
            // sees.
            JavaTemplate before;
            // Replacement template, built only after a match has been found, so a file with no
            // match never parses it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
              // Guard inherited from the base visitor, tested before any template is built. When
              // it fails, the invocation goes to the default traversal untouched and no template
              // parsing is paid for.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractDurationAssert")) {
                return super.visitMethodInvocation(method, ctx);
              }
              if (before == null) {
                // Matches assertThat(d.toNanos()).isEqualTo(n) for any Duration expression d and
                // any long expression n. bindType declares the chain's result as
                // AbstractLongAssert<?>. The parser resolves the template's types against the
                // assertj-core-3 classpath resource obtained through ctx.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}.toNanos()).isEqualTo(#{otherNanos:any(long)})")
                        .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // find() tests the invocation at the cursor itself rather than searching deeper. On
              // success the matcher holds the captured expressions in placeholder order: actual
              // first, otherNanos second.
              if ((matcher = before.matcher(getCursor())).find()) {
                // After the rewrite the AbstractLongAssert chain is gone, so its import is queued
                // for removal. The maybe- form keeps the import if the file still uses that type
                // elsewhere.
                maybeRemoveImport("org.assertj.core.api.AbstractLongAssert");
                if (after == null) {
                  // The captured values are handed to this template by position, so it must keep
                  // the Duration placeholder before the long one, just as the before template
                  // does.
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).hasNanos(#{otherNanos:any(long)})")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // For assertThat(timeout.toNanos()).isEqualTo(500L), parameter(0) is timeout and
                // parameter(1) is 500L, giving assertThat(timeout).hasNanos(500L). The replace
                // coordinate swaps out the entire matched invocation. SHORTEN_NAMES asks embed to
                // shorten the fully qualified names the template spells out. Returning here skips
                // the default traversal of this invocation's children.
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0), matcher.parameter(1)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // No match: the default traversal continues, so invocations nested inside this one,
              // for example in its arguments, are still visited.
              return super.visitMethodInvocation(method, ctx);
            }
          };
      // The visitor only runs on files that use Duration, AbstractLongAssert, Duration.toNanos,
      // AbstractLongAssert.isEqualTo and Assertions.assertThat, and that reference neither the
      // Refaster BeforeTemplate annotation nor the OpenRewrite Semantics type. A file failing any
      // one check is skipped without calling the visitor.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<ExecutionContext>("java.time.Duration", true),
              new UsesType<ExecutionContext>("org.assertj.core.api.AbstractLongAssert", true),
              new UsesMethod<>("java.time.Duration toNanos(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          v);
    }
  }

  /**
   * Prefer {@link org.assertj.core.api.AbstractDurationAssert#hasMillis(long)} over less explicit
   * alternatives.
   */
  @NullMarked
  public static class AssertThatHasMillisRecipe extends Recipe {
    /** Instantiates a new {@link AssertThatHasMillisRecipe} instance. */
    public AssertThatHasMillisRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJDurationRules.AssertThatHasMillis`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractDurationAssert#hasMillis(long)` over less explicit alternatives.";
    }

    /**
     * Same flow as the nanosecond recipe with toMillis in place of toNanos. The visitor and its
     * template cache are new on each call.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor v =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
              // If the base visitor's target-type test fails, neither template is built and the
              // invocation is only traversed.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractDurationAssert")) {
                return super.visitMethodInvocation(method, ctx);
              }
              if (before == null) {
                // Matches assertThat(d.toMillis()).isEqualTo(n). Both templates name the second
                // placeholder otherMillis, but apply receives the values as a positional array, so
                // the placeholder order is what ties them together.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}.toMillis()).isEqualTo(#{otherMillis:any(long)})")
                        .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Reached on every invocation that passes the guard; only a successful find leads to
              // a rewrite.
              if ((matcher = before.matcher(getCursor())).find()) {
                // The replacement no longer goes through AbstractLongAssert, so its import may
                // become unused and is queued for removal.
                maybeRemoveImport("org.assertj.core.api.AbstractLongAssert");
                if (after == null) {
                  // Built with the same ctx-supplied AssertJ classpath as the before template, so
                  // hasMillis resolves against the same library.
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).hasMillis(#{otherMillis:any(long)})")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(elapsed.toMillis()).isEqualTo(1500L) captures elapsed and 1500L and
                // becomes assertThat(elapsed).hasMillis(1500L), with the whole invocation
                // replaced.
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0), matcher.parameter(1)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Without a match, the children of the invocation are still visited so nested
              // assertions can be rewritten.
              return super.visitMethodInvocation(method, ctx);
            }
          };
      // Same gate as the other unit recipes, with Duration.toMillis as the required method. If any
      // listed type or method is absent, or either excluded type is present, the file is not
      // visited.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<ExecutionContext>("java.time.Duration", true),
              new UsesType<ExecutionContext>("org.assertj.core.api.AbstractLongAssert", true),
              new UsesMethod<>("java.time.Duration toMillis(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          v);
    }
  }

  /**
   * Prefer {@link org.assertj.core.api.AbstractDurationAssert#hasSeconds(long)} over less explicit
   * alternatives.
   */
  @NullMarked
  public static class AssertThatHasSecondsRecipe extends Recipe {
    /** Instantiates a new {@link AssertThatHasSecondsRecipe} instance. */
    public AssertThatHasSecondsRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJDurationRules.AssertThatHasSeconds`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractDurationAssert#hasSeconds(long)` over less explicit alternatives.";
    }

    /**
     * Builds a seconds-specific visitor following the same match-then-replace sequence.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor v =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
              // Invocations failing the target-type test skip both template lookups.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractDurationAssert")) {
                return super.visitMethodInvocation(method, ctx);
              }
              if (before == null) {
                // Matches assertThat(d.toSeconds()).isEqualTo(n). Duration.toSeconds drops the
                // nanosecond part, so a 1.5-second duration yields 1 in the matched expression.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}.toSeconds()).isEqualTo(#{otherSeconds:any(long)})")
                        .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // The matcher variable is declared first and assigned inside the condition, so the
              // captured arguments stay available in the branch body.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Import cleanup happens only on a match, because only then does the
                // long-assertion chain disappear from the code.
                maybeRemoveImport("org.assertj.core.api.AbstractLongAssert");
                if (after == null) {
                  // Lazily built once per visitor. A file with many matches parses it a single
                  // time.
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).hasSeconds(#{otherSeconds:any(long)})")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(d.toSeconds()).isEqualTo(90L) becomes assertThat(d).hasSeconds(90L):
                // parameter(0) supplies d and parameter(1) supplies 90L.
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0), matcher.parameter(1)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Falls through to the default traversal when the pattern did not match.
              return super.visitMethodInvocation(method, ctx);
            }
          };
      // The required-method check names Duration.toSeconds here; otherwise the conditions match
      // those of the other unit recipes.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<ExecutionContext>("java.time.Duration", true),
              new UsesType<ExecutionContext>("org.assertj.core.api.AbstractLongAssert", true),
              new UsesMethod<>("java.time.Duration toSeconds(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          v);
    }
  }

  /**
   * Prefer {@link org.assertj.core.api.AbstractDurationAssert#hasMinutes(long)} over less explicit
   * alternatives.
   */
  @NullMarked
  public static class AssertThatHasMinutesRecipe extends Recipe {
    /** Instantiates a new {@link AssertThatHasMinutesRecipe} instance. */
    public AssertThatHasMinutesRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJDurationRules.AssertThatHasMinutes`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractDurationAssert#hasMinutes(long)` over less explicit alternatives.";
    }

    /**
     * Minutes variant of the unit recipe, sharing the same structure and caching rules.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor v =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
              // The guard is evaluated on every invocation before any template exists; returning
              // the super result keeps the tree unchanged at this node.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractDurationAssert")) {
                return super.visitMethodInvocation(method, ctx);
              }
              if (before == null) {
                // Matches assertThat(d.toMinutes()).isEqualTo(n). Duration.toMinutes truncates, so
                // a 90-second duration gives 1 in the matched expression.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}.toMinutes()).isEqualTo(#{otherMinutes:any(long)})")
                        .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // A failed find leaves the invocation as it is and falls through to the traversal
              // below.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Import removal is requested before the replacement is built, and only for the
                // long-assertion type.
                maybeRemoveImport("org.assertj.core.api.AbstractLongAssert");
                if (after == null) {
                  // The after template keeps actual in first position so that parameter(0) fills
                  // it.
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).hasMinutes(#{otherMinutes:any(long)})")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(span.toMinutes()).isEqualTo(3L) becomes
                // assertThat(span).hasMinutes(3L). The replacement takes the place of the whole
                // invocation.
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0), matcher.parameter(1)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Unmatched invocations are traversed normally so deeper expressions get their own
              // chance to match.
              return super.visitMethodInvocation(method, ctx);
            }
          };
      // Requires Duration.toMinutes along with the shared AssertJ types and methods, and excludes
      // files using the two template-definition types.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<ExecutionContext>("java.time.Duration", true),
              new UsesType<ExecutionContext>("org.assertj.core.api.AbstractLongAssert", true),
              new UsesMethod<>("java.time.Duration toMinutes(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          v);
    }
  }

  /**
   * Prefer {@link org.assertj.core.api.AbstractDurationAssert#hasHours(long)} over less explicit
   * alternatives.
   */
  @NullMarked
  public static class AssertThatHasHoursRecipe extends Recipe {
    /** Instantiates a new {@link AssertThatHasHoursRecipe} instance. */
    public AssertThatHasHoursRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJDurationRules.AssertThatHasHours`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractDurationAssert#hasHours(long)` over less explicit alternatives.";
    }

    /**
     * Hours variant; per-call visitor with its own lazily built templates.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor v =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
              // Checked first so that unrelated invocations cost no template parsing.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractDurationAssert")) {
                return super.visitMethodInvocation(method, ctx);
              }
              if (before == null) {
                // Matches assertThat(d.toHours()).isEqualTo(n). Duration.toHours truncates, so a
                // 150-minute duration gives 2.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}.toHours()).isEqualTo(#{otherHours:any(long)})")
                        .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Only the invocation at the cursor is compared, so each invocation in the tree is
              // tested once as the traversal reaches it.
              if ((matcher = before.matcher(getCursor())).find()) {
                // The rewritten code uses the duration assertion, so the long-assertion import is
                // dropped if nothing else needs it.
                maybeRemoveImport("org.assertj.core.api.AbstractLongAssert");
                if (after == null) {
                  // Created only on the first match and reused for all later matches in this
                  // visitor.
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).hasHours(#{otherHours:any(long)})")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(uptime.toHours()).isEqualTo(2L) becomes
                // assertThat(uptime).hasHours(2L), with both captured expressions passed on in
                // order.
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0), matcher.parameter(1)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // The invocation is left untouched and its subtree is visited.
              return super.visitMethodInvocation(method, ctx);
            }
          };
      // The same gate as the other unit recipes, naming Duration.toHours as the required method.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<ExecutionContext>("java.time.Duration", true),
              new UsesType<ExecutionContext>("org.assertj.core.api.AbstractLongAssert", true),
              new UsesMethod<>("java.time.Duration toHours(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          v);
    }
  }

  /**
   * Prefer {@link org.assertj.core.api.AbstractDurationAssert#hasDays(long)} over less explicit
   * alternatives.
   */
  @NullMarked
  public static class AssertThatHasDaysRecipe extends Recipe {
    /** Instantiates a new {@link AssertThatHasDaysRecipe} instance. */
    public AssertThatHasDaysRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJDurationRules.AssertThatHasDays`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractDurationAssert#hasDays(long)` over less explicit alternatives.";
    }

    /**
     * Days variant; the last of the single-template recipes.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor v =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
              // Invocations failing the base visitor's target-type test are only traversed.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractDurationAssert")) {
                return super.visitMethodInvocation(method, ctx);
              }
              if (before == null) {
                // Matches assertThat(d.toDays()).isEqualTo(n). Duration.toDays truncates, so a
                // 36-hour duration yields 1 in the matched expression.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}.toDays()).isEqualTo(#{otherDays:any(long)})")
                        .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // A successful find fixes the captures used by apply below.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Queues the now-unneeded long-assertion import for conditional removal.
                maybeRemoveImport("org.assertj.core.api.AbstractLongAssert");
                if (after == null) {
                  // Built against the same AssertJ classpath resource, declaring
                  // AbstractDurationAssert<?> as its result type.
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).hasDays(#{otherDays:any(long)})")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(retention.toDays()).isEqualTo(30L) becomes
                // assertThat(retention).hasDays(30L). Returning here means the replaced
                // invocation's old children are not traversed.
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0), matcher.parameter(1)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // No match: the default traversal continues into the invocation's children.
              return super.visitMethodInvocation(method, ctx);
            }
          };
      // Requires Duration.toDays plus the common AssertJ types and methods; files using the
      // excluded template-definition types are skipped.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<ExecutionContext>("java.time.Duration", true),
              new UsesType<ExecutionContext>("org.assertj.core.api.AbstractLongAssert", true),
              new UsesMethod<>("java.time.Duration toDays(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          v);
    }
  }

  /**
   * Prefer {@link org.assertj.core.api.AbstractDurationAssert#isZero()} over less explicit
   * alternatives.
   */
  @NullMarked
  public static class AssertThatIsZeroRecipe extends Recipe {
    /** Instantiates a new {@link AssertThatIsZeroRecipe} instance. */
    public AssertThatIsZeroRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJDurationRules.AssertThatIsZero`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractDurationAssert#isZero()` over less explicit alternatives.";
    }

    /**
     * Unlike the unit recipes, this visitor tries two before templates in a fixed order and
     * rewrites either one into the same isZero() call.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor v =
          new AbstractRefasterJavaVisitor() {
            // First form: the boolean from Duration.isZero() asserted to be true.
            JavaTemplate before;
            // Second form: the Duration itself compared with Duration.ZERO. It is built only once
            // an invocation has failed the first form.
            JavaTemplate before2;
            // Shared by both branches. Whichever branch matches first builds it and the other
            // reuses it, which works because both would build identical text.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
              // Guard shared by both forms; failing it skips both templates.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractDurationAssert")) {
                return super.visitMethodInvocation(method, ctx);
              }
              if (before == null) {
                // bindType is AbstractBooleanAssert<?> here because the matched chain ends in
                // isTrue() on a boolean assertion, not on a long one.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}.isZero()).isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // The first form is tried before the second. An invocation matching it returns
              // immediately, so it is never tested against the second.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Only this branch drops an import: the boolean-assertion chain disappears here,
                // whereas the second form already uses the duration assertion.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).isZero()")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Only one placeholder is captured. For assertThat(window.isZero()).isTrue(),
                // parameter(0) is window and the result is assertThat(window).isZero().
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Reached only when the first form did not match, so each invocation is rewritten by
              // at most one branch.
              if (before2 == null) {
                // Matches assertThat(d).isEqualTo(java.time.Duration.ZERO). The constant is part
                // of the pattern rather than a placeholder, so a comparison with another
                // zero-valued expression such as Duration.ofSeconds(0) does not match.
                before2 =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).isEqualTo(java.time.Duration.ZERO)")
                        .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Reuses the matcher variable; parameter(0) now refers to this template's captured
              // Duration.
              if ((matcher = before2.matcher(getCursor())).find()) {
                // The after template may already exist from an earlier first-form match in this
                // visitor.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).isZero()")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(window).isEqualTo(Duration.ZERO) also becomes
                // assertThat(window).isZero(). No import is removed because the assertion type is
                // unchanged.
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Neither form matched, so the default traversal continues into the invocation.
              return super.visitMethodInvocation(method, ctx);
            }
          };
      // Duration and assertThat must be used and both excluded types must be absent. The or admits
      // a file if either form's types and methods appear, so a file using only the isEqualTo form
      // is still visited. The equality method is named on AbstractAssert rather than on the
      // duration assertion.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<ExecutionContext>("java.time.Duration", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesType<ExecutionContext>(
                          "org.assertj.core.api.AbstractBooleanAssert", true),
                      new UsesMethod<>("java.time.Duration isZero(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true)),
                  Preconditions.and(
                      new UsesType<ExecutionContext>(
                          "org.assertj.core.api.AbstractDurationAssert", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractAssert isEqualTo(..)", true)))),
          v);
    }
  }

  /**
   * Prefer {@link org.assertj.core.api.AbstractDurationAssert#isPositive()} over less explicit
   * alternatives.
   */
  @NullMarked
  public static class AssertThatIsPositiveRecipe extends Recipe {
    /** Instantiates a new {@link AssertThatIsPositiveRecipe} instance. */
    public AssertThatIsPositiveRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJDurationRules.AssertThatIsPositive`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractDurationAssert#isPositive()` over less explicit alternatives.";
    }

    /**
     * Two-form recipe rewriting into isPositive(); same order and shared after template as the
     * zero recipe.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor v =
          new AbstractRefasterJavaVisitor() {
            // First form: Duration.isPositive() wrapped in a boolean assertion and asserted true.
            JavaTemplate before;
            // Second form: a comparison against Duration.ZERO; built only once an invocation has
            // failed the first form.
            JavaTemplate before2;
            // One replacement template serves both forms, since each produces
            // assertThat(d).isPositive().
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
              // Both forms are skipped for invocations failing the target-type guard.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractDurationAssert")) {
                return super.visitMethodInvocation(method, ctx);
              }
              if (before == null) {
                // The boolean-assertion form is matched first; its result type is bound as
                // AbstractBooleanAssert<?>.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}.isPositive()).isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                // The boolean-assertion import may become unused only in this branch, so only this
                // branch asks for its removal.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).isPositive()")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(ttl.isPositive()).isTrue() captures ttl and becomes
                // assertThat(ttl).isPositive().
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Built only when the first form failed, so files with just the boolean form never
              // parse it.
              if (before2 == null) {
                // Matches assertThat(d).isGreaterThan(java.time.Duration.ZERO); a comparison with
                // any other bound is left alone.
                before2 =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).isGreaterThan(java.time.Duration.ZERO)")
                        .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // A match here yields the same replacement as the first branch.
              if ((matcher = before2.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).isPositive()")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(ttl).isGreaterThan(Duration.ZERO) becomes
                // assertThat(ttl).isPositive().
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // No form matched; the subtree is visited as usual.
              return super.visitMethodInvocation(method, ctx);
            }
          };
      // The or admits files using either the isPositive/isTrue form or the isGreaterThan form.
      // isGreaterThan is named on AbstractComparableAssert, so the check looks for that method
      // name on that type.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<ExecutionContext>("java.time.Duration", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesType<ExecutionContext>(
                          "org.assertj.core.api.AbstractBooleanAssert", true),
                      new UsesMethod<>("java.time.Duration isPositive(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true)),
                  Preconditions.and(
                      new UsesType<ExecutionContext>(
                          "org.assertj.core.api.AbstractDurationAssert", true),
                      new UsesMethod<>(
                          "org.assertj.core.api.AbstractComparableAssert isGreaterThan(..)", true)))),
          v);
    }
  }

  /**
   * Prefer {@link org.assertj.core.api.AbstractDurationAssert#isNegative()} over less explicit
   * alternatives.
   */
  @NullMarked
  public static class AssertThatIsNegativeRecipe extends Recipe {
    /** Instantiates a new {@link AssertThatIsNegativeRecipe} instance. */
    public AssertThatIsNegativeRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJDurationRules.AssertThatIsNegative`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractDurationAssert#isNegative()` over less explicit alternatives.";
    }

    /**
     * Two-form recipe rewriting into isNegative(), mirroring the positive recipe with isLessThan
     * in place of isGreaterThan.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor v =
          new AbstractRefasterJavaVisitor() {
            // First form: Duration.isNegative() asserted true through a boolean assertion.
            JavaTemplate before;
            // Second form: a less-than comparison against Duration.ZERO; built only once an
            // invocation has failed the first form.
            JavaTemplate before2;
            // Shared replacement template for both forms.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
              // The guard runs before either template is built or matched.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractDurationAssert")) {
                return super.visitMethodInvocation(method, ctx);
              }
              if (before == null) {
                // The boolean-assertion pattern is tried first for each invocation.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}.isNegative()).isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                // Removal is requested only here, because only this branch removes a
                // boolean-assertion chain.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).isNegative()")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(offset.isNegative()).isTrue() becomes
                // assertThat(offset).isNegative().
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Reached only after the first form failed to match this invocation.
              if (before2 == null) {
                // Matches assertThat(d).isLessThan(java.time.Duration.ZERO). The zero constant is
                // fixed in the pattern, so comparisons with other bounds are not rewritten.
                before2 =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).isLessThan(java.time.Duration.ZERO)")
                        .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // On a match, the after template is built here if the first branch has not built it
              // already.
              if ((matcher = before2.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.time.Duration)}).isNegative()")
                          .bindType("org.assertj.core.api.AbstractDurationAssert<?>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // assertThat(offset).isLessThan(Duration.ZERO) becomes
                // assertThat(offset).isNegative().
                return embed(
                    after.apply(
                        getCursor(),
                        method.getCoordinates().replace(),
                        Arrays.asList(matcher.parameter(0)).toArray()),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Neither form matched; the default traversal continues.
              return super.visitMethodInvocation(method, ctx);
            }
          };
      // As in the positive recipe, the or admits files showing either form: the isNegative/isTrue
      // pair, or AbstractDurationAssert together with isLessThan named on
      // AbstractComparableAssert.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<ExecutionContext>("java.time.Duration", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesType<ExecutionContext>(
                          "org.assertj.core.api.AbstractBooleanAssert", true),
                      new UsesMethod<>("java.time.Duration isNegative(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true)),
                  Preconditions.and(
                      new UsesType<ExecutionContext>(
                          "org.assertj.core.api.AbstractDurationAssert", true),
                      new UsesMethod<>(
                          "org.assertj.core.api.AbstractComparableAssert isLessThan(..)", true)))),
          v);
    }
  }
}
