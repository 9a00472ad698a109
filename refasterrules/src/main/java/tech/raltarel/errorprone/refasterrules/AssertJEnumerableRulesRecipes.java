/*
 * Bundles eight OpenRewrite recipes that rewrite AssertJ assertions on collection-like subjects
 * into their dedicated EnumerableAssert forms, for example assertThat(xs).size().isEqualTo(3) into
 * assertThat(xs).hasSize(3). The outer recipe only lists the nested recipes. Each nested recipe
 * builds a visitor that, at every method invocation, tries its before templates in a fixed order
 * and replaces the first match with its one after template. Templates are compiled lazily against
 * bundled AssertJ classpath resources (Guava as well for one template) and cached in the visitor's
 * fields. A Preconditions check wraps each visitor, so it only runs on source files that reference
 * the types and methods its templates need.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.Preconditions.and;
import static org.openrewrite.Preconditions.check;
import static org.openrewrite.Preconditions.not;
import static org.openrewrite.Preconditions.or;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;
import org.openrewrite.java.tree.J;

/**
 * Rewrite-migration recipes for {@link
 * tech.raltarel.errorprone.refasterrules.AssertJEnumerableRules.EnumerableAssertIsNotEmpty}, {@link
 * tech.raltarel.errorprone.refasterrules.AssertJEnumerableRules.EnumerableAssertHasSize}, {@link
 * tech.raltarel.errorprone.refasterrules.AssertJEnumerableRules.EnumerableAssertHasSizeLessThan},
 * {@link
 * tech.raltarel.errorprone.refasterrules.AssertJEnumerableRules.EnumerableAssertHasSizeLessThanOrEqualTo},
 * {@link
 * tech.raltarel.errorprone.refasterrules.AssertJEnumerableRules.EnumerableAssertHasSizeGreaterThan},
 * {@link
 * tech.raltarel.errorprone.refasterrules.AssertJEnumerableRules.EnumerableAssertHasSizeGreaterThanOrEqualTo},
 * {@link
 * tech.raltarel.errorprone.refasterrules.AssertJEnumerableRules.EnumerableAssertHasSizeBetween}, and
 * {@link
 * tech.raltarel.errorprone.refasterrules.AssertJEnumerableRules.EnumerableAssertHasSameSizeAs}.
 */
public class AssertJEnumerableRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`AssertJEnumerableRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to AssertJ assertions over enumerable objects.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/AssertJEnumerableRules).";
  }

  /**
   * This composite recipe has no visitor of its own, so all rewriting happens in these nested
   * recipes, each with its own visitor and precondition. Each call builds a new list of fresh
   * instances. The output of one recipe can match another's pattern:
   * assertThat(a).size().isEqualTo(b.size()) becomes assertThat(a).hasSize(b.size()) here, which
   * is the shape the last recipe in the list turns into hasSameSizeAs(b).
   */
  @Override
  public List<Recipe> getRecipeList() {
    return Arrays.asList(
        new EnumerableAssertIsNotEmptyRecipe(),
        new EnumerableAssertHasSizeRecipe(),
        new EnumerableAssertHasSizeLessThanRecipe(),
        new EnumerableAssertHasSizeLessThanOrEqualToRecipe(),
        new EnumerableAssertHasSizeGreaterThanRecipe(),
        new EnumerableAssertHasSizeGreaterThanOrEqualToRecipe(),
        new EnumerableAssertHasSizeBetweenRecipe(),
        new EnumerableAssertHasSameSizeAsRecipe());
  }

  /**
   * A {@link Recipe} that replaces various suboptimal idioms for non-emptiness assertion with a
   * call to {@code assertThat(…).isNotEmpty()}.
   */
  @NullMarked
  public static class EnumerableAssertIsNotEmptyRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJEnumerableRules.EnumerableAssertIsNotEmpty`";
    }

    @Override
    public String getDescription() {
      return "Prefer `EnumerableAssert#isNotEmpty()` over more contrived alternatives.";
    }

    /**
     * Each call builds a new visitor, so the cached templates last only as long as that visitor.
     * The visitor is handed out only behind the precondition at the end, so files that cannot
     * contain any of the six patterns are never traversed.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Compiled templates, null until first needed. before1 through before6 are the shapes
            // tried in numeric order, and after is the one replacement shared by all six matches.
            JavaTemplate before1;
            JavaTemplate before2;
            JavaTemplate before3;
            JavaTemplate before4;
            JavaTemplate before5;
            JavaTemplate before6;
            JavaTemplate after;

            // Called for every method invocation in a visited file. The six templates are checked
            // in order, each compiled just before its first check, and the first one that matches
            // the invocation at the cursor replaces it. If none matches, the default traversal
            // continues into the invocation's receiver and arguments.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // When the helper inherited from AbstractRefasterJavaVisitor rejects
              // EnumerableAssert at this point, no template is compiled or tried for this
              // invocation, but its children are still visited through the superclass.
              if (!isAssignableToTargetType("org.assertj.core.api.EnumerableAssert"))
                return super.visitMethodInvocation(elem, ctx);

              // Matches assertThat(xs).hasSizeGreaterThan(0). The 0 is literal template text, not
              // a placeholder, so only that argument form can match. The enumerableAssert
              // placeholder captures the receiver as parameter 0, and the parser gets the
              // assertj-core-3 classpath resource so the AssertJ types in the template resolve.
              if (before1 == null) {
                before1 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeGreaterThan(0)")
                        .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Shared by every template test below. Each test reassigns it, so after a successful
              // find() it holds the captures of the template that just matched.
              JavaTemplate.Matcher matcher;
              if ((matcher = before1.matcher(this.getCursor())).find()) {
                // The after template is shared by all six branches and built by whichever branch
                // matches first. Its text must therefore stay identical in every branch: a
                // branch's own copy is used only if that branch is the first to match in this
                // visitor's life.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.isNotEmpty()")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Replaces the whole matched invocation with the captured receiver followed by
                // isNotEmpty(), so assertThat(xs).hasSizeGreaterThan(0) becomes
                // assertThat(xs).isNotEmpty(). SHORTEN_NAMES turns fully qualified names in the
                // new code into simple names backed by imports. Returning here skips the later
                // templates and the superclass traversal of this invocation.
                return embed(
                    after.apply(this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Same as the first check, but for hasSizeGreaterThanOrEqualTo(1). A size of at
              // least 1 means non-empty, so assertThat(xs).hasSizeGreaterThanOrEqualTo(1) becomes
              // assertThat(xs).isNotEmpty(). As before, the 1 is fixed text rather than a
              // placeholder.
              if (before2 == null) {
                before2 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeGreaterThanOrEqualTo(1)")
                        .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              if ((matcher = before2.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.isNotEmpty()")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Matches the long chain assertThat(xs).size().isNotEqualTo(0).returnToIterable().
              // Its value is the iterable assertion again, so the bind type is
              // AbstractIterableAssert. The receiver is declared as AbstractIterableAssert because
              // the template calls size() on it, yet the after template accepts the same capture
              // as an EnumerableAssert.
              if (before3 == null) {
                before3 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isNotEqualTo(0)"
                                + ".returnToIterable()")
                        .bindType("org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // The visitor reaches the outer returnToIterable() call before the calls in its
              // receiver chain. A match here therefore consumes the whole four-call chain, and the
              // shorter patterns below never see its inner part.
              if ((matcher = before3.matcher(this.getCursor())).find()) {
                // Offers the AbstractIterableAssert import for removal. It is dropped only if
                // nothing else in the file still refers to that type after the rewrite.
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.isNotEmpty()")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Same long chain with isPositive() in place of isNotEqualTo(0). A size cannot be
              // negative, so both mean non-empty:
              // assertThat(xs).size().isPositive().returnToIterable() becomes
              // assertThat(xs).isNotEmpty().
              if (before4 == null) {
                before4 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isPositive()"
                                + ".returnToIterable()")
                        .bindType("org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              if ((matcher = before4.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.isNotEmpty()")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Short chain without returnToIterable(). assertThat(xs).size().isNotEqualTo(0)
              // evaluates to the size assertion, not the iterable assertion, so the bind type
              // spells out a fully parameterised AbstractIterableSizeAssert type, with E as the
              // element type throughout.
              if (before5 == null) {
                before5 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isNotEqualTo(0)")
                        .bindType(
                            "org.assertj.core.api.AbstractIterableSizeAssert<"
                                + "? extends org.assertj.core.api.AbstractIterableAssert<"
                                + "? extends org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>,"
                                + " ? extends java.lang.Iterable<? extends E>,"
                                + " E,"
                                + " ? extends org.assertj.core.api.AbstractAssert<"
                                + "? extends org.assertj.core.api.AbstractAssert<?, E>,"
                                + " E>>,"
                                + " ? extends java.lang.Iterable<? extends E>,"
                                + " E,"
                                + " ? extends org.assertj.core.api.AbstractAssert<"
                                + "? extends org.assertj.core.api.AbstractAssert<?, E>,"
                                + " E>>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Matches such a short chain wherever it stands, for example as a whole statement.
              // assertThat(xs).size().isNotEqualTo(0) becomes assertThat(xs).isNotEmpty().
              if ((matcher = before5.matcher(this.getCursor())).find()) {
                // Each of these three type names appears in the bind type, so each is offered for
                // import removal. An import stays wherever the file still uses that type.
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                maybeRemoveImport("org.assertj.core.api.AbstractIterableSizeAssert");
                maybeRemoveImport("org.assertj.core.api.AbstractAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.isNotEmpty()")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Short-chain form of isPositive(): assertThat(xs).size().isPositive() becomes
              // assertThat(xs).isNotEmpty(). It carries the same long bind type as the previous
              // template, because both expressions end on the size assertion.
              if (before6 == null) {
                before6 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isPositive()")
                        .bindType(
                            "org.assertj.core.api.AbstractIterableSizeAssert<"
                                + "? extends org.assertj.core.api.AbstractIterableAssert<"
                                + "? extends org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>,"
                                + " ? extends java.lang.Iterable<? extends E>,"
                                + " E,"
                                + " ? extends org.assertj.core.api.AbstractAssert<"
                                + "? extends org.assertj.core.api.AbstractAssert<?, E>,"
                                + " E>>,"
                                + " ? extends java.lang.Iterable<? extends E>,"
                                + " E,"
                                + " ? extends org.assertj.core.api.AbstractAssert<"
                                + "? extends org.assertj.core.api.AbstractAssert<?, E>,"
                                + " E>>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              if ((matcher = before6.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                maybeRemoveImport("org.assertj.core.api.AbstractIterableSizeAssert");
                maybeRemoveImport("org.assertj.core.api.AbstractAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.isNotEmpty()")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // No template matched, so the base visitor continues into the receiver and
              // arguments, where a nested assertion may still match.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The visitor runs only on files that use neither Refaster's BeforeTemplate annotation nor
      // OpenRewrite's Semantics type, and that use the types and methods of at least one template.
      // The six alternatives line up with the templates: the first two with the short size()
      // chains, the next two with the chains ending in returnToIterable(), and the last two with
      // the hasSizeGreaterThan and hasSizeGreaterThanOrEqualTo calls. The true argument makes
      // UsesType count implicit uses and makes UsesMethod also match overrides.
      return check(
          and(
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  and(
                      new UsesType<>("org.assertj.core.api.AbstractAssert", true),
                      new UsesType<>("org.assertj.core.api.AbstractIterableAssert", true),
                      new UsesType<>("org.assertj.core.api.AbstractIterableSizeAssert", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isNotEqualTo(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert size(..)", true)),
                  and(
                      new UsesType<>("org.assertj.core.api.AbstractAssert", true),
                      new UsesType<>("org.assertj.core.api.AbstractIterableAssert", true),
                      new UsesType<>("org.assertj.core.api.AbstractIterableSizeAssert", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isPositive(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert size(..)", true)),
                  and(
                      new UsesType<>("org.assertj.core.api.AbstractIterableAssert", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isNotEqualTo(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert size(..)", true),
                      new UsesMethod<>(
                          "org.assertj.core.api.AbstractIterableSizeAssert returnToIterable(..)", true)),
                  and(
                      new UsesType<>("org.assertj.core.api.AbstractIterableAssert", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isPositive(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert size(..)", true),
                      new UsesMethod<>(
                          "org.assertj.core.api.AbstractIterableSizeAssert returnToIterable(..)", true)),
                  and(
                      new UsesType<>("org.assertj.core.api.EnumerableAssert", true),
                      new UsesMethod<>("org.assertj.core.api.EnumerableAssert hasSizeGreaterThan(..)", true)),
                  and(
                      new UsesType<>("org.assertj.core.api.EnumerableAssert", true),
                      new UsesMethod<>(
                          "org.assertj.core.api.EnumerableAssert hasSizeGreaterThanOrEqualTo(..)", true)))),
          visitor);
    }
  }

  /**
   * A {@link Recipe} that replaces various suboptimal idioms for size assertion with a call to
   * {@code assertThat(…).hasSize(…)}.
   */
  @NullMarked
  public static class EnumerableAssertHasSizeRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJEnumerableRules.EnumerableAssertHasSize`";
    }

    @Override
    public String getDescription() {
      return "Prefer `EnumerableAssert#hasSize(int)` over more verbose alternatives.";
    }

    /**
     * Same scheme as the non-emptiness recipe, with two shapes of
     * assertThat(xs).size().isEqualTo(n), one ending in returnToIterable() and one not. Both
     * become assertThat(xs).hasSize(n).
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // before1 holds the long chain and before2 the short one. after is shared by both and
            // compiled on the first match.
            JavaTemplate before1;
            JavaTemplate before2;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Same target-type guard as in the other recipes. A rejected invocation skips both
              // templates but still has its children visited.
              if (!isAssignableToTargetType("org.assertj.core.api.EnumerableAssert"))
                return super.visitMethodInvocation(elem, ctx);

              // expected is a placeholder for any int expression and is captured as parameter 1,
              // next to the receiver at parameter 0. So assertThat(xs).size().isEqualTo(n +
              // 1).returnToIterable() also matches, with n + 1 captured as written.
              if (before1 == null) {
                before1 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isEqualTo(#{expected:any(int)})"
                                + ".returnToIterable()")
                        .bindType("org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // The chain ending in returnToIterable() is tried first. The outer call is visited
              // before the inner isEqualTo(...) call, so a match here replaces the whole chain and
              // the inner call is not visited afterwards by this method.
              if ((matcher = before1.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                // The after template declares its placeholders in the same order as before1 and
                // before2, which is why parameter(0) and parameter(1) are passed straight through
                // in that order.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSize(#{expected:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Example: assertThat(xs).size().isEqualTo(3).returnToIterable() yields the
                // captures assertThat(xs) and 3 and becomes assertThat(xs).hasSize(3).
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              if (before2 == null) {
                // Short form without returnToIterable(). The bind type is the size assertion with
                // wildcards around E, because the expression ends on that assertion rather than on
                // the iterable one.
                before2 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isEqualTo(#{expected:any(int)})")
                        .bindType(
                            "org.assertj.core.api.AbstractIterableSizeAssert<"
                                + "?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Reached only when the long form did not match at this invocation. Example:
              // assertThat(xs).size().isEqualTo(0) becomes assertThat(xs).hasSize(0).
              if ((matcher = before2.matcher(this.getCursor())).find()) {
                // The short form names the size assertion type as well, so both imports are
                // offered for removal; each is kept if the file still uses it.
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                maybeRemoveImport("org.assertj.core.api.AbstractIterableSizeAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSize(#{expected:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Every shape needs AbstractIterableAssert, AbstractIntegerAssert.isEqualTo and
      // AbstractIterableAssert.size. The inner or tells the short form, which involves the
      // AbstractIterableSizeAssert type, apart from the long form, which calls its
      // returnToIterable(). Files using Refaster's BeforeTemplate or OpenRewrite's Semantics are
      // skipped.
      return check(
          and(
              new UsesType<>("org.assertj.core.api.AbstractIterableAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert size(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  new UsesType<>("org.assertj.core.api.AbstractIterableSizeAssert", true),
                  new UsesMethod<>(
                      "org.assertj.core.api.AbstractIterableSizeAssert returnToIterable(..)", true))),
          visitor);
    }
  }

  /**
   * A {@link Recipe} that replaces various suboptimal idioms for size assertion with a call to
   * {@code assertThat(…).hasSizeLessThan(…)}.
   */
  @NullMarked
  public static class EnumerableAssertHasSizeLessThanRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJEnumerableRules.EnumerableAssertHasSizeLessThan`";
    }

    @Override
    public String getDescription() {
      return "Prefer `EnumerableAssert#hasSizeLessThan(int)` over more verbose alternatives.";
    }

    /**
     * Turns assertThat(xs).size().isLessThan(n), with or without a trailing returnToIterable(),
     * into assertThat(xs).hasSizeLessThan(n). The boundary expression is copied unchanged, so the
     * strict comparison is kept.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before1;
            JavaTemplate before2;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.EnumerableAssert"))
                return super.visitMethodInvocation(elem, ctx);

              // boundary accepts any int expression. It becomes parameter 1 and is passed to the
              // after template unchanged.
              if (before1 == null) {
                before1 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isLessThan(#{boundary:any(int)})"
                                + ".returnToIterable()")
                        .bindType("org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // The long chain is tried first so that it is replaced as a whole at its outermost
              // call. assertThat(xs).size().isLessThan(5).returnToIterable() yields the captures
              // assertThat(xs) and 5.
              if ((matcher = before1.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeLessThan(#{boundary:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // These captures are rebuilt as assertThat(xs).hasSizeLessThan(5). The bound stays
                // exclusive, so a size of 4 passes and a size of 5 fails in both the old and the
                // new form.
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Short form ending on the size assertion, hence the AbstractIterableSizeAssert bind
              // type with E as the element type.
              if (before2 == null) {
                before2 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isLessThan(#{boundary:any(int)})")
                        .bindType(
                            "org.assertj.core.api.AbstractIterableSizeAssert<"
                                + "?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Example: assertThat(xs).size().isLessThan(limit) becomes
              // assertThat(xs).hasSizeLessThan(limit), with limit carried over as written.
              if ((matcher = before2.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                maybeRemoveImport("org.assertj.core.api.AbstractIterableSizeAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeLessThan(#{boundary:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Same gate as the other size-comparison recipes, keyed to AbstractIntegerAssert.isLessThan.
      // The inner or admits files with either the short form (size assertion type) or the long
      // form (returnToIterable call).
      return check(
          and(
              new UsesType<>("org.assertj.core.api.AbstractIterableAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isLessThan(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert size(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  new UsesType<>("org.assertj.core.api.AbstractIterableSizeAssert", true),
                  new UsesMethod<>(
                      "org.assertj.core.api.AbstractIterableSizeAssert returnToIterable(..)", true))),
          visitor);
    }
  }

  /**
   * A {@link Recipe} that replaces various suboptimal idioms for size assertion with a call to
   * {@code assertThat(…).hasSizeLessThanOrEqualTo(…)}.
   */
  @NullMarked
  public static class EnumerableAssertHasSizeLessThanOrEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJEnumerableRules.EnumerableAssertHasSizeLessThanOrEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `EnumerableAssert#hasSizeLessThanOrEqualTo(int)` over more verbose"
          + " alternatives.";
    }

    /**
     * Same two-shape scheme for isLessThanOrEqualTo. With a bound of 3, sizes 0 through 3 pass in
     * both the old and the new form, so the boundary is copied as is.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before1;
            JavaTemplate before2;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.EnumerableAssert"))
                return super.visitMethodInvocation(elem, ctx);

              // Long chain: assertThat(xs).size().isLessThanOrEqualTo(3).returnToIterable(), with
              // the receiver as parameter 0 and the bound as parameter 1.
              if (before1 == null) {
                before1 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isLessThanOrEqualTo(#{boundary:any(int)})"
                                + ".returnToIterable()")
                        .bindType("org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Checked before the short form so that the returnToIterable() call disappears
              // together with the rest of the chain.
              if ((matcher = before1.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeLessThanOrEqualTo(#{boundary:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Short chain assertThat(xs).size().isLessThanOrEqualTo(n), whose value is the size
              // assertion, as the bind type states.
              if (before2 == null) {
                before2 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isLessThanOrEqualTo(#{boundary:any(int)})")
                        .bindType(
                            "org.assertj.core.api.AbstractIterableSizeAssert<"
                                + "?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Both type names may lose their last use here, so both imports are offered for
              // removal.
              if ((matcher = before2.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                maybeRemoveImport("org.assertj.core.api.AbstractIterableSizeAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeLessThanOrEqualTo(#{boundary:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Gated on AbstractIntegerAssert.isLessThanOrEqualTo plus size(), with the same exclusions
      // and the same short-form/long-form alternative as the sibling recipes.
      return check(
          and(
              new UsesType<>("org.assertj.core.api.AbstractIterableAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isLessThanOrEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert size(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  new UsesType<>("org.assertj.core.api.AbstractIterableSizeAssert", true),
                  new UsesMethod<>(
                      "org.assertj.core.api.AbstractIterableSizeAssert returnToIterable(..)", true))),
          visitor);
    }
  }

  /**
   * A {@link Recipe} that replaces various suboptimal idioms for size assertion with a call to
   * {@code assertThat(…).hasSizeGreaterThan(…)}.
   */
  @NullMarked
  public static class EnumerableAssertHasSizeGreaterThanRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJEnumerableRules.EnumerableAssertHasSizeGreaterThan`";
    }

    @Override
    public String getDescription() {
      return "Prefer `EnumerableAssert#hasSizeGreaterThan(int)` over more verbose alternatives.";
    }

    /**
     * Strict lower bound: assertThat(xs).size().isGreaterThan(n) becomes
     * assertThat(xs).hasSizeGreaterThan(n). With n written as the literal 0, the result is itself
     * one of the shapes the non-emptiness recipe matches.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before1;
            JavaTemplate before2;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.EnumerableAssert"))
                return super.visitMethodInvocation(elem, ctx);

              // Long chain ending in returnToIterable(), bound to AbstractIterableAssert because
              // that is the type returnToIterable() hands back.
              if (before1 == null) {
                before1 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isGreaterThan(#{boundary:any(int)})"
                                + ".returnToIterable()")
                        .bindType("org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: assertThat(xs).size().isGreaterThan(2).returnToIterable() becomes
              // assertThat(xs).hasSizeGreaterThan(2). Size 3 passes and size 2 fails in both
              // forms.
              if ((matcher = before1.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeGreaterThan(#{boundary:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Short chain without returnToIterable(), bound to the size assertion type.
              if (before2 == null) {
                before2 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isGreaterThan(#{boundary:any(int)})")
                        .bindType(
                            "org.assertj.core.api.AbstractIterableSizeAssert<"
                                + "?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Example: assertThat(xs).size().isGreaterThan(min) becomes
              // assertThat(xs).hasSizeGreaterThan(min). Both imports that only the old chain may
              // have needed are offered for removal.
              if ((matcher = before2.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                maybeRemoveImport("org.assertj.core.api.AbstractIterableSizeAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeGreaterThan(#{boundary:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Gated on AbstractIntegerAssert.isGreaterThan and size(), with the inner or covering the
      // short and the long form.
      return check(
          and(
              new UsesType<>("org.assertj.core.api.AbstractIterableAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isGreaterThan(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert size(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  new UsesType<>("org.assertj.core.api.AbstractIterableSizeAssert", true),
                  new UsesMethod<>(
                      "org.assertj.core.api.AbstractIterableSizeAssert returnToIterable(..)", true))),
          visitor);
    }
  }

  /**
   * A {@link Recipe} that replaces various suboptimal idioms for size assertion with a call to
   * {@code assertThat(…).hasSizeGreaterThanOrEqualTo(…)}.
   */
  @NullMarked
  public static class EnumerableAssertHasSizeGreaterThanOrEqualToRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJEnumerableRules.EnumerableAssertHasSizeGreaterThanOrEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `EnumerableAssert#hasSizeGreaterThanOrEqualTo(int)` over more verbose"
          + " alternatives.";
    }

    /**
     * Inclusive lower bound: assertThat(xs).size().isGreaterThanOrEqualTo(n) becomes
     * assertThat(xs).hasSizeGreaterThanOrEqualTo(n). With n written as the literal 1, the result
     * is one of the shapes the non-emptiness recipe matches.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before1;
            JavaTemplate before2;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.EnumerableAssert"))
                return super.visitMethodInvocation(elem, ctx);

              // Long chain with returnToIterable(). boundary captures any int expression as
              // parameter 1.
              if (before1 == null) {
                before1 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isGreaterThanOrEqualTo(#{boundary:any(int)})"
                                + ".returnToIterable()")
                        .bindType("org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: assertThat(xs).size().isGreaterThanOrEqualTo(2).returnToIterable()
              // becomes assertThat(xs).hasSizeGreaterThanOrEqualTo(2). Size 2 passes and size 1
              // fails in both forms.
              if ((matcher = before1.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeGreaterThanOrEqualTo(#{boundary:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Short chain ending on the size assertion. It is tried only after the long form has
              // failed at this invocation.
              if (before2 == null) {
                before2 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isGreaterThanOrEqualTo(#{boundary:any(int)})")
                        .bindType(
                            "org.assertj.core.api.AbstractIterableSizeAssert<"
                                + "?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Example: assertThat(xs).size().isGreaterThanOrEqualTo(k) becomes
              // assertThat(xs).hasSizeGreaterThanOrEqualTo(k).
              if ((matcher = before2.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                maybeRemoveImport("org.assertj.core.api.AbstractIterableSizeAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeGreaterThanOrEqualTo(#{boundary:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Gated on AbstractIntegerAssert.isGreaterThanOrEqualTo and size(), with the same exclusions
      // and the same short-form/long-form alternative.
      return check(
          and(
              new UsesType<>("org.assertj.core.api.AbstractIterableAssert", true),
              new UsesMethod<>(
                  "org.assertj.core.api.AbstractIntegerAssert isGreaterThanOrEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert size(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  new UsesType<>("org.assertj.core.api.AbstractIterableSizeAssert", true),
                  new UsesMethod<>(
                      "org.assertj.core.api.AbstractIterableSizeAssert returnToIterable(..)", true))),
          visitor);
    }
  }

  /**
   * A {@link Recipe} that replaces various suboptimal idioms for size assertion with a call to
   * {@code assertThat(…).hasSizeBetween(…)}.
   */
  @NullMarked
  public static class EnumerableAssertHasSizeBetweenRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJEnumerableRules.EnumerableAssertHasSizeBetween`";
    }

    @Override
    public String getDescription() {
      return "Prefer `EnumerableAssert#hasSizeBetween(int, int)` over more verbose alternatives.";
    }

    /**
     * Three captures per match, always in the order receiver, lower bound, higher bound. The after
     * template lists its placeholders in that same order.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before1;
            JavaTemplate before2;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.EnumerableAssert"))
                return super.visitMethodInvocation(elem, ctx);

              // The two bounds are separate placeholders, so only an isBetween call with two int
              // arguments matches. Parameter 1 is the lower bound and parameter 2 the higher
              // bound.
              if (before1 == null) {
                before1 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isBetween(#{lowerBoundary:any(int)},"
                                + " #{higherBoundary:any(int)})"
                                + ".returnToIterable()")
                        .bindType("org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // The long form is tried first, so a chain ending in returnToIterable() is replaced
              // whole at its outermost call.
              if ((matcher = before1.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeBetween(#{lowerBoundary:any(int)},"
                                  + " #{higherBoundary:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Example: assertThat(xs).size().isBetween(2, 5).returnToIterable() becomes
                // assertThat(xs).hasSizeBetween(2, 5). Both bounds stay inclusive, so sizes 2
                // through 5 pass in either form.
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1),
                        matcher.parameter(2)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Short form without returnToIterable(), bound to the size assertion type.
              if (before2 == null) {
                before2 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.AbstractIterableAssert<?, ?, E, ?>)}.size()"
                                + ".isBetween(#{lowerBoundary:any(int)},"
                                + " #{higherBoundary:any(int)})")
                        .bindType(
                            "org.assertj.core.api.AbstractIterableSizeAssert<"
                                + "?, ?, E, ?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Example: assertThat(xs).size().isBetween(lo, hi) becomes
              // assertThat(xs).hasSizeBetween(lo, hi). The bound expressions are moved, not
              // swapped or evaluated.
              if ((matcher = before2.matcher(this.getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractIterableAssert");
                maybeRemoveImport("org.assertj.core.api.AbstractIterableSizeAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, E>)}.hasSizeBetween(#{lowerBoundary:any(int)},"
                                  + " #{higherBoundary:any(int)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1),
                        matcher.parameter(2)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Gated on AbstractIntegerAssert.isBetween and size(), with the same exclusions and the same
      // short-form/long-form alternative as the other size recipes.
      return check(
          and(
              new UsesType<>("org.assertj.core.api.AbstractIterableAssert", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isBetween(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert size(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  new UsesType<>("org.assertj.core.api.AbstractIterableSizeAssert", true),
                  new UsesMethod<>(
                      "org.assertj.core.api.AbstractIterableSizeAssert returnToIterable(..)", true))),
          visitor);
    }
  }

  /**
   * A {@link Recipe} that prefers {@code assertThat(…).hasSameSizeAs(…)} over {@code
   * assertThat(…).hasSize(…)} calls whose argument is the size of another object.
   */
  @NullMarked
  public static class EnumerableAssertHasSameSizeAsRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJEnumerableRules.EnumerableAssertHasSameSizeAs`";
    }

    @Override
    public String getDescription() {
      return "Prefer `EnumerableAssert#hasSameSizeAs(Iterable)` over more verbose alternatives.";
    }

    /**
     * Unlike the other visitors, this one has no target-type guard, so all four templates are
     * tried at every method invocation in files that pass the precondition.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Four before shapes, one for each way the hasSize argument obtains another object's
            // size: Guava's Iterables.size, Collection.size(), array length and
            // CharSequence.length(). after is shared by all four.
            JavaTemplate before1;
            JavaTemplate before2;
            JavaTemplate before3;
            JavaTemplate before4;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Declares two type variables: S for the asserted subject's element type and E for
              // the other object's. Only this template needs the guava-33 classpath resource,
              // because its text calls Iterables.size; the after template compiles against AssertJ
              // alone.
              if (before1 == null) {
                before1 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, S>)}.hasSize(com.google.common.collect.Iterables.size(#{other:any(java.lang.Iterable<E>)}))")
                        .bindType("org.assertj.core.api.EnumerableAssert<?, S>")
                        .genericTypes("S", "E")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3", "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: assertThat(xs).hasSize(Iterables.size(ys)) becomes
              // assertThat(xs).hasSameSizeAs(ys). Parameter 1 is ys itself, not the Iterables.size
              // call around it.
              if ((matcher = before1.matcher(this.getCursor())).find()) {
                // The Iterables.size call disappears with the match, so the Iterables import is
                // offered for removal and stays if other code in the file still uses it.
                maybeRemoveImport("com.google.common.collect.Iterables");
                // Built by whichever of the four branches matches first. Every branch carries the
                // same text, so the cached copy fits all of them.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, S>)}.hasSameSizeAs(#{other:any(java.lang.Iterable<E>)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, S>")
                          .genericTypes("S", "E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Collection form: assertThat(xs).hasSize(ys.size()) with ys a Collection becomes
              // assertThat(xs).hasSameSizeAs(ys).
              if (before2 == null) {
                before2 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, S>)}.hasSize(#{other:any(java.util.Collection<E>)}.size())")
                        .bindType("org.assertj.core.api.EnumerableAssert<?, S>")
                        .genericTypes("S", "E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              if ((matcher = before2.matcher(this.getCursor())).find()) {
                // Collection only appears in the matched pattern, so its import is offered for
                // removal and is kept if the file still uses the type.
                maybeRemoveImport("java.util.Collection");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, S>)}.hasSameSizeAs(#{other:any(java.lang.Iterable<E>)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, S>")
                          .genericTypes("S", "E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Array form, which matches the length field rather than a method call:
              // assertThat(xs).hasSize(arr.length) becomes assertThat(xs).hasSameSizeAs(arr).
              if (before3 == null) {
                before3 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, S>)}.hasSize(#{other:any(E[])}.length)")
                        .bindType("org.assertj.core.api.EnumerableAssert<?, S>")
                        .genericTypes("S", "E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              if ((matcher = before3.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, S>)}.hasSameSizeAs(#{other:any(java.lang.Iterable<E>)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, S>")
                          .genericTypes("S", "E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // CharSequence form: assertThat(xs).hasSize(s.length()), with s any CharSequence
              // such as a String, becomes assertThat(xs).hasSameSizeAs(s).
              if (before4 == null) {
                before4 =
                    JavaTemplate.builder(
                            "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, S>)}.hasSize(#{other:any(java.lang.CharSequence)}.length())")
                        .bindType("org.assertj.core.api.EnumerableAssert<?, S>")
                        .genericTypes("S", "E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              if ((matcher = before4.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{enumerableAssert:any(org.assertj.core.api.EnumerableAssert<?, S>)}.hasSameSizeAs(#{other:any(java.lang.Iterable<E>)})")
                          .bindType("org.assertj.core.api.EnumerableAssert<?, S>")
                          .genericTypes("S", "E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // None of the four shapes matched, so traversal continues into the receiver and
              // arguments, where a nested hasSize call may still match.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires EnumerableAssert and a call to its hasSize, which all four templates share. The
      // way the size is obtained (Iterables, Collection, array or CharSequence) is left to the
      // templates. Files using Refaster's BeforeTemplate or OpenRewrite's Semantics are skipped.
      return check(
          and(
              new UsesType<>("org.assertj.core.api.EnumerableAssert", true),
              new UsesMethod<>("org.assertj.core.api.EnumerableAssert hasSize(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
