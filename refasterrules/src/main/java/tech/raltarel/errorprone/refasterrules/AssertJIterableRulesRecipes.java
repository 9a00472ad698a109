/*
 * Rewrites AssertJ assertions over iterables and collections into the matching iterable
 * assertions, using seven nested OpenRewrite recipes that the outer recipe only lists. Each nested
 * recipe's getVisitor wraps an anonymous AbstractRefasterJavaVisitor in a check precondition. That
 * visitor runs only on files that call Assertions.assertThat, use the types and methods of at
 * least one before pattern, and mention neither the BeforeTemplate annotation nor the Semantics
 * type. For each method invocation it builds its JavaTemplates lazily from the execution context
 * and tries the before patterns in a fixed order. On the first match it applies the after template
 * to the captured arguments, offers now-unused imports for removal, and embeds the result with
 * shortened names and a static assertThat import; invocations that match nothing go to the
 * superclass so traversal continues.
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
 * Recipes for the {@link AssertJIterableRules} refaster template.
 */
public class AssertJIterableRulesRecipes extends Recipe {
  /** Instantiates a new instance of this recipe. */
  public AssertJIterableRulesRecipes() {}

  /**
   * The outer recipe overrides no visitor, so everything it changes comes from the recipes
   * returned by getRecipeList.
   */
  @Override
  public String getDisplayName() {
    return "`AssertJIterableRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The closing delimiter sits on the last content line, so the returned text ends without a
    // trailing newline and its common indentation is stripped.
    return """
      Refaster rules related to AssertJ assertions over `Iterable`s.
      [Source](https://error-prone.raltarel.tech/refasterrules/AssertJIterableRules).""";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // A new instance of each nested recipe is created on every call, and each later builds its own
    // visitor and templates, so no state is shared between them.
    return Arrays.asList(
        new AssertThatIsEmptyRecipe(),
        new AssertThatIsNotEmptyRecipe(),
        new AssertThatSizeRecipe(),
        new AssertThatContainsRecipe(),
        new AssertThatDoesNotContainRecipe(),
        new AssertThatContainsAllRecipe(),
        new AssertThatContainsExactlyRecipe());
  }

  /**
   * Refaster template {@code AssertJIterableRules.AssertThatIsEmpty} as an OpenRewrite recipe.
   *
   * @see AssertJIterableRules.AssertThatIsEmpty
   */
  @NullMarked
  public static class AssertThatIsEmptyRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatIsEmptyRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJIterableRules.AssertThatIsEmpty`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(iterable).isEmpty()` over more contrived alternatives.";
    }

    /**
     * Each call creates a new visitor, so the template fields below live only as long as that
     * visitor; the precondition at the end decides which files it visits.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Pattern assertThat(actual.iterator()).isExhausted(); it is built on first use
            // because the parser classpath comes from the ExecutionContext, which only reaches the
            // visitor inside visit methods.
            JavaTemplate before;
            // Pattern assertThat(collection.isEmpty()).isTrue(); it is only consulted after the
            // iterator pattern fails on an invocation.
            JavaTemplate beforeCollection;
            // Replacement assertThat(actual).isEmpty(), shared by both branches; whichever branch
            // matches first builds it and later matches reuse it, which holds because both
            // branches build the same template.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // The null check means the template is parsed once per visitor instance instead of
              // once per invocation visited.
              if (before == null) {
                // These templates end with a semicolon and declare no bindType; the hole typed
                // java.lang.Iterable<E> with E as a generic type accepts an iterable of any
                // element type.
                before =
                    JavaTemplate.builder(
                            """
                            org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}.iterator()).isExhausted();""")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // One Matcher variable serves both patterns; each find() reassigns it, so
              // parameter(0) always belongs to the pattern that just matched.
              JavaTemplate.Matcher matcher;
              // find() tests the invocation under the cursor and on a hit captures the receiver of
              // iterator() as parameter 0. Example: assertThat(names.iterator()).isExhausted();
              // captures names.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              """
                              org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}).isEmpty();""")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Replaces the whole invocation with the after template filled with the captured
                // expression, so the example becomes assertThat(names).isEmpty();. SHORTEN_NAMES
                // turns the fully qualified names into imports and STATIC_IMPORT_ALWAYS makes
                // assertThat a static import. Returning here skips super, so the children of the
                // replaced node are not visited in this call.
                return embed(
                    after.apply(
                        getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Built only once an invocation has failed the iterator pattern, so a file holding
              // only iterator-based checks never parses it.
              if (beforeCollection == null) {
                beforeCollection =
                    JavaTemplate.builder(
                            """
                            org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Collection<E>)}.isEmpty()).isTrue();""")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Example: assertThat(list.isEmpty()).isTrue(); captures list as parameter 0 and
              // ends up as assertThat(list).isEmpty();.
              if ((matcher = beforeCollection.matcher(getCursor())).find()) {
                // The rewritten expression no longer needs Collection; maybeRemoveImport drops the
                // import only if nothing else in the file still uses it.
                maybeRemoveImport("java.util.Collection");
                // Needed here as well because this branch can be the visitor's first match, in
                // which case after is still null.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              """
                              org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}).isEmpty();""")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // When neither pattern matches, delegating to super keeps the traversal going, so
              // invocations nested in the receiver or arguments are still visited.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // File-level prefilter: assertThat must be called, and either Iterable.iterator with
      // isExhausted or Collection with Collection.isEmpty and isTrue must appear. The templates
      // still decide each individual match.
      return check(
          and(
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  and(
                      new UsesMethod<>("java.lang.Iterable iterator(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIteratorAssert isExhausted(..)", true)),
                  and(
                      new UsesType<>("java.util.Collection", true),
                      new UsesMethod<>("java.util.Collection isEmpty(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true)))),
          visitor);
    }
  }

  /**
   * Refaster template {@code AssertJIterableRules.AssertThatIsNotEmpty} as an OpenRewrite recipe.
   *
   * @see AssertJIterableRules.AssertThatIsNotEmpty
   */
  @NullMarked
  public static class AssertThatIsNotEmptyRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatIsNotEmptyRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJIterableRules.AssertThatIsNotEmpty`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(iterable).isNotEmpty()` over more contrived alternatives.";
    }

    /**
     * Same structure as the empty-check recipe, except that both patterns match expressions
     * without a trailing semicolon and a target-type check runs first.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate beforeCollection;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // The rewrite changes the expression's bound type from IteratorAssert or
              // AbstractBooleanAssert to IterableAssert, so invocations where
              // isAssignableToTargetType does not accept IterableAssert are handed straight to
              // super before any template is built.
              if (!isAssignableToTargetType("org.assertj.core.api.IterableAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Pattern assertThat(actual.iterator()).hasNext(); bindType records that the
                // matched expression yields an IteratorAssert<E>.
                before =
                    JavaTemplate.builder(
                            """
                            org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}.iterator()).hasNext()""")
                        .bindType("org.assertj.core.api.IteratorAssert<E>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: assertThat(items.iterator()).hasNext() captures items as parameter 0.
              if ((matcher = before.matcher(getCursor())).find()) {
                // IteratorAssert no longer appears in the replacement; its import goes only if no
                // other use remains in the file.
                maybeRemoveImport("org.assertj.core.api.IteratorAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              """
                              org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}).isNotEmpty()""")
                          .bindType("org.assertj.core.api.IterableAssert<E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Produces assertThat(items).isNotEmpty(), embedded with shortened names and a
                // static assertThat import.
                return embed(
                    after.apply(
                        getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Fallback pattern assertThat(collection.isEmpty()).isFalse(), bound to
              // AbstractBooleanAssert<?> and built only when the iterator form did not match.
              if (beforeCollection == null) {
                beforeCollection =
                    JavaTemplate.builder(
                            """
                            org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Collection<E>)}.isEmpty()).isFalse()""")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Example: assertThat(queue.isEmpty()).isFalse() captures queue and becomes
              // assertThat(queue).isNotEmpty(), a direct check instead of a negated boolean.
              if ((matcher = beforeCollection.matcher(getCursor())).find()) {
                // Both Collection and AbstractBooleanAssert drop out of this expression; each
                // import is removed only if the file no longer needs it.
                maybeRemoveImport("java.util.Collection");
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                // Built here too because this branch may be the first to match; both branches
                // build the same template, so sharing the field stays consistent.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              """
                              org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}).isNotEmpty()""")
                          .bindType("org.assertj.core.api.IterableAssert<E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Neither pattern matched, so traversal continues into the invocation's children.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Besides assertThat and the two excluded types, the file must reference Collection,
      // AbstractBooleanAssert, Collection.isEmpty and isFalse, or else IteratorAssert,
      // Iterable.iterator and hasNext; the required types mirror each pattern's bindType.
      return check(
          and(
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  and(
                      new UsesType<>("java.util.Collection", true),
                      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
                      new UsesMethod<>("java.util.Collection isEmpty(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true)),
                  and(
                      new UsesType<>("org.assertj.core.api.IteratorAssert", true),
                      new UsesMethod<>("java.lang.Iterable iterator(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIteratorAssert hasNext(..)", true)))),
          visitor);
    }
  }

  /**
   * Refaster template {@code AssertJIterableRules.AssertThatSize} as an OpenRewrite recipe.
   *
   * @see AssertJIterableRules.AssertThatSize
   */
  @NullMarked
  public static class AssertThatSizeRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatSizeRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJIterableRules.AssertThatSize`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(iterable).size()` over non-JDK or more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Matches assertThat(Iterables.size(actual)); the Guava call means its parser
            // classpath needs Guava as well as AssertJ.
            JavaTemplate before;
            // Matches assertThat(collection.size()), tried only after the Guava pattern fails.
            JavaTemplate before0;
            // Shared replacement assertThat(actual).size(); its bindType spells out every type
            // argument of AbstractIterableSizeAssert over an IterableAssert<E>.
            JavaTemplate after;

            // No target-type check precedes the matching here; the two patterns are tried in order
            // and both bind to AbstractIntegerAssert<?>.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            """
                            org.assertj.core.api.Assertions.assertThat(com.google.common.collect.Iterables.size(#{actual:any(java.lang.Iterable<E>)}))""")
                        .bindType("org.assertj.core.api.AbstractIntegerAssert<?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3", "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: assertThat(Iterables.size(words)) captures words and becomes
              // assertThat(words).size(). AbstractIterableSizeAssert is itself an integer
              // assertion, so following checks on the count still apply.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Neither Iterables nor AbstractIntegerAssert remains in the rewritten expression;
                // each import is removed only if otherwise unused.
                maybeRemoveImport("com.google.common.collect.Iterables");
                maybeRemoveImport("org.assertj.core.api.AbstractIntegerAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              """
                              org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}).size()""")
                          .bindType("org.assertj.core.api.AbstractIterableSizeAssert<org.assertj.core.api.IterableAssert<E>, java.lang.Iterable<? extends E>, E, org.assertj.core.api.ObjectAssert<E>>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Only the assertThat(...) call is replaced, so any assertion chained after it is
                // kept on the new size() receiver.
                return embed(
                    after.apply(
                        getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Built only after an invocation fails the Guava pattern.
              if (before0 == null) {
                before0 =
                    JavaTemplate.builder(
                            """
                            org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Collection<E>)}.size())""")
                        .bindType("org.assertj.core.api.AbstractIntegerAssert<?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Example: assertThat(map.values().size()) captures map.values() as parameter 0,
              // giving assertThat(map.values()).size().
              if ((matcher = before0.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.Collection");
                maybeRemoveImport("org.assertj.core.api.AbstractIntegerAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              """
                              org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}).size()""")
                          .bindType("org.assertj.core.api.AbstractIterableSizeAssert<org.assertj.core.api.IterableAssert<E>, java.lang.Iterable<? extends E>, E, org.assertj.core.api.ObjectAssert<E>>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Trace for a chain assertThat(Iterables.size(words)).isEqualTo(3): the outer
              // isEqualTo call matches neither pattern, super descends into its receiver, and that
              // inner call is replaced, giving assertThat(words).size().isEqualTo(3).
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // AbstractIntegerAssert is required whichever alternative applies, since both patterns bind
      // to it; then either Iterables with Iterables.size or Collection with Collection.size must
      // appear.
      return check(
          and(
              new UsesType<>("org.assertj.core.api.AbstractIntegerAssert", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  and(
                      new UsesType<>("com.google.common.collect.Iterables", true),
                      new UsesMethod<>("com.google.common.collect.Iterables size(..)", true)),
                  and(
                      new UsesType<>("java.util.Collection", true),
                      new UsesMethod<>("java.util.Collection size(..)", true)))),
          visitor);
    }
  }

  /**
   * Refaster template {@code AssertJIterableRules.AssertThatContains} as an OpenRewrite recipe.
   *
   * @see AssertJIterableRules.AssertThatContains
   */
  @NullMarked
  public static class AssertThatContainsRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatContainsRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJIterableRules.AssertThatContains`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectEnumerableAssert#contains(Object[])` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Invocations where IterableAssert, the replacement's bound type, is not accepted go
              // to super before any template is built.
              if (!isAssignableToTargetType("org.assertj.core.api.IterableAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Two holes: actual as Collection<E> and element as E, so the element's type must
                // fit the collection's element type for a match.
                before =
                    JavaTemplate.builder(
                            """
                            org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Collection<E>)}.contains(#{element:any(E)})).isTrue()""")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: assertThat(ids.contains(id)).isTrue() captures ids as parameter 0 and id
              // as parameter 1.
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.Collection");
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  // The actual hole here is typed Iterable<E>; a captured Collection fits because
                  // every Collection is an Iterable.
                  after =
                      JavaTemplate.builder(
                              """
                              org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}).contains(#{element:any(E)})""")
                          .bindType("org.assertj.core.api.IterableAssert<E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Parameters are passed in the order of the after template's holes, actual then
                // element, giving assertThat(ids).contains(id).
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Non-matching invocations continue to their children.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // With a single pattern the prefilter is one conjunction: Collection, AbstractBooleanAssert,
      // Collection.contains, isTrue and assertThat must all be referenced, and neither excluded
      // type may be.
      return check(
          and(
              new UsesType<>("java.util.Collection", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.util.Collection contains(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Refaster template {@code AssertJIterableRules.AssertThatDoesNotContain} as an OpenRewrite
   * recipe.
   *
   * @see AssertJIterableRules.AssertThatDoesNotContain
   */
  @NullMarked
  public static class AssertThatDoesNotContainRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatDoesNotContainRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJIterableRules.AssertThatDoesNotContain`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectEnumerableAssert#doesNotContain(Object[])` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Same guard as the contains recipe: without IterableAssert being accepted at the
              // cursor, the invocation is handed straight to super.
              if (!isAssignableToTargetType("org.assertj.core.api.IterableAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Mirror of the contains pattern ending in isFalse(), with the same actual and
                // element holes.
                before =
                    JavaTemplate.builder(
                            """
                            org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Collection<E>)}.contains(#{element:any(E)})).isFalse()""")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: assertThat(tags.contains(tag)).isFalse() captures tags and tag.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Collection and AbstractBooleanAssert drop out of the rewritten expression, so
                // their imports are offered for removal.
                maybeRemoveImport("java.util.Collection");
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  // Replacement assertThat(actual).doesNotContain(element), bound to
                  // IterableAssert<E>.
                  after =
                      JavaTemplate.builder(
                              """
                              org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}).doesNotContain(#{element:any(E)})""")
                          .bindType("org.assertj.core.api.IterableAssert<E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Captured arguments keep their order, so the example becomes
                // assertThat(tags).doesNotContain(tag).
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Non-matching invocations continue to their children.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Differs from the contains prefilter only in requiring isFalse instead of isTrue.
      return check(
          and(
              new UsesType<>("java.util.Collection", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.util.Collection contains(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Refaster template {@code AssertJIterableRules.AssertThatContainsAll} as an OpenRewrite recipe.
   *
   * @see AssertJIterableRules.AssertThatContainsAll
   */
  @NullMarked
  public static class AssertThatContainsAllRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatContainsAllRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJIterableRules.AssertThatContainsAll`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractIterableAssert#containsAll(Iterable)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Skips invocations where isAssignableToTargetType rejects IterableAssert, before
              // any template is built.
              if (!isAssignableToTargetType("org.assertj.core.api.IterableAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // The iterable hole is typed Collection<? extends E>, so the argument's elements
                // may be a subtype of actual's element type.
                before =
                    JavaTemplate.builder(
                            """
                            org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Collection<E>)}.containsAll(#{iterable:any(java.util.Collection<? extends E>)})).isTrue()""")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("E")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: assertThat(all.containsAll(some)).isTrue() captures all as parameter 0
              // and some as parameter 1.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Only the AbstractBooleanAssert import is offered for removal in this branch.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  // The iterable hole keeps its Collection<? extends E> type in the replacement,
                  // matching the pattern.
                  after =
                      JavaTemplate.builder(
                              """
                              org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<E>)}).containsAll(#{iterable:any(java.util.Collection<? extends E>)})""")
                          .bindType("org.assertj.core.api.IterableAssert<E>")
                          .genericTypes("E")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The example becomes assertThat(all).containsAll(some), with arguments in their
                // captured order.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Non-matching invocations continue to their children.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires Collection, AbstractBooleanAssert, Collection.containsAll, isTrue and assertThat,
      // and neither excluded type.
      return check(
          and(
              new UsesType<>("java.util.Collection", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.util.Collection containsAll(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Refaster template {@code AssertJIterableRules.AssertThatContainsExactly} as an OpenRewrite
   * recipe.
   *
   * @see AssertJIterableRules.AssertThatContainsExactly
   */
  @NullMarked
  public static class AssertThatContainsExactlyRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatContainsExactlyRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJIterableRules.AssertThatContainsExactly`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(iterable).containsExactly(element)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Skips invocations where IterableAssert, the replacement's bound type, is not
              // accepted at the cursor.
              if (!isAssignableToTargetType("org.assertj.core.api.IterableAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before == null) {
                // Two type variables: S for the iterable's elements and E extends S for the
                // expected value, so an expected value of a narrower type still matches. Guava is
                // on the classpath for getOnlyElement.
                before =
                    JavaTemplate.builder(
                            """
                            org.assertj.core.api.Assertions.assertThat(com.google.common.collect.Iterables.getOnlyElement(#{actual:any(java.lang.Iterable<S>)})).isEqualTo(#{expected:any(E)})""")
                        .bindType("org.assertj.core.api.ObjectAssert<S>")
                        .genericTypes("S", "E extends S")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "assertj-core-3", "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: assertThat(Iterables.getOnlyElement(results)).isEqualTo(expected)
              // captures results and expected.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Iterables and ObjectAssert drop out of the rewritten expression; their imports
                // are removed only if nothing else uses them.
                maybeRemoveImport("com.google.common.collect.Iterables");
                maybeRemoveImport("org.assertj.core.api.ObjectAssert");
                if (after == null) {
                  // Bound to IterableAssert<S>; its parser classpath has only AssertJ since Guava
                  // no longer appears.
                  after =
                      JavaTemplate.builder(
                              """
                              org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.Iterable<S>)}).containsExactly(#{expected:any(E)})""")
                          .bindType("org.assertj.core.api.IterableAssert<S>")
                          .genericTypes("S", "E extends S")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The example becomes assertThat(results).containsExactly(expected), a
                // single-element containsExactly on the iterable itself.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Non-matching invocations continue to their children.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // isEqualTo is required as a method of AbstractAssert even though the pattern binds to
      // ObjectAssert; Iterables, getOnlyElement and ObjectAssert must also appear.
      return check(
          and(
              new UsesType<>("com.google.common.collect.Iterables", true),
              new UsesType<>("org.assertj.core.api.ObjectAssert", true),
              new UsesMethod<>("com.google.common.collect.Iterables getOnlyElement(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
