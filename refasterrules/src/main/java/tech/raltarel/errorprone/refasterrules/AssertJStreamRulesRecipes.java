/*
 * Rewrites AssertJ assertions over Java streams into assertions made directly on the stream, by
 * grouping eight OpenRewrite recipes under one parent recipe. Each nested recipe returns a
 * visitor. At every method invocation, that visitor tries its "before" JavaTemplates in a fixed
 * order and replaces the first match with an "after" template filled with the captured
 * expressions. It then shortens names and turns assertThat into a static import. Templates are
 * built lazily on first use and cached in fields of the visitor instance, so one parsed pattern
 * serves every later invocation that instance visits. A file-level precondition wraps each
 * visitor, so files without the needed types and methods, or that reference Refaster's
 * BeforeTemplate or OpenRewrite's Semantics, are not visited.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES;
import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS;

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

/** A {@link Recipe} that runs {@link AssertJStreamRules}. */
public class AssertJStreamRulesRecipes extends Recipe {
  /** Instantiates a new instance. */
  public AssertJStreamRulesRecipes() {}

  /**
   * Name OpenRewrite shows for the composite; it names the whole rule group, while each nested
   * recipe names its own rule.
   */
  @Override
  public String getDisplayName() {
    return "`AssertJStreamRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The two concatenated parts are split by a newline: a one-sentence summary, then a markdown
    // reference line.
    return "Refaster rules related to AssertJ assertions over `Stream`s.\n"
        + "[Source](https://rules.example/refasterrules/AssertJStreamRules).";
  }

  /**
   * The children listed here run as part of this recipe. To add a rewrite, write a nested Recipe
   * class and add an instance to this list.
   */
  @Override
  public List<Recipe> getRecipeList() {
    // Arrays.asList returns a fixed-size list, so callers can replace entries but cannot add or
    // remove them. A new instance of each child is created on every call.
    return Arrays.asList(
        new AssertThatIsEmptyRecipe(),
        new AssertThatIsNotEmptyRecipe(),
        new AssertThatHasSizeRecipe(),
        new AssertThatFilteredOnRecipe(),
        new AssertThatNoneMatchRecipe(),
        new AssertThatAllMatchRecipe(),
        new AssertThatAnyMatchRecipe(),
        new AssertThatRecipe());
  }

  /** Prefer {@code assertThat(stream).isEmpty()} over less efficient alternatives. */
  @NullMarked
  public static class AssertThatIsEmptyRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatIsEmptyRecipe() {}

    /**
     * The name embeds the rule name AssertThatIsEmpty that this recipe mirrors; the other nested
     * recipes follow the same scheme.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStreamRules.AssertThatIsEmpty`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(stream).isEmpty()` over less efficient alternatives.";
    }

    /**
     * A new visitor object is created on each call, so its template fields start out null for
     * every visitor handed out. The visitor is returned only inside Preconditions.check, never on
     * its own.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Pattern for assertThat(stream.findAny()).isEmpty(); stays null until the first
            // invocation is visited.
            JavaTemplate beforeFindAny;
            JavaTemplate beforeFindFirst;
            // Covers toArray() without arguments, whose Object[] result AssertJ checks with an
            // array assertion.
            JavaTemplate beforeToArray;
            // Covers toArray with an array generator; the generator is captured but left out of
            // the rewrite.
            JavaTemplate beforeToArrayWithGenerator;
            JavaTemplate beforeToList;
            // The three collect patterns differ only in the upper bound of the collector's result
            // type: Iterable, Collection or List.
            JavaTemplate beforeCollectToIterable;
            JavaTemplate beforeCollectToCollection;
            JavaTemplate beforeCollectToList;
            // One replacement template is shared by all eight branches, because each of them
            // produces the same assertThat(stream).isEmpty() shape. Whichever branch matches first
            // builds it, and later matches reuse it.
            JavaTemplate after;

            // Tries the patterns in field order and returns on the first match, so at most one
            // rewrite happens per invocation node. When nothing matches, the call falls through to
            // the default traversal.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Reassigned before each attempt; after a successful find it holds that template's
              // captures in placeholder order.
              JavaTemplate.Matcher matcher;
              // Built only when this visitor first sees an invocation, so a visitor that the
              // precondition keeps out of every file never parses a template.
              if (beforeFindAny == null) {
                // The #{actual:any(java.util.stream.Stream<T>)} placeholder captures any
                // expression of Stream type as parameter 0. genericTypes declares T and S as
                // template type variables. The parser takes the AssertJ 3 jar from classpath
                // resources, so assertThat and isEmpty resolve to typed methods the matcher can
                // compare against.
                beforeFindAny =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.findAny()).isEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: for assertThat(names.findAny()).isEmpty(); the cursor is on the isEmpty
              // call, find() succeeds, and parameter 0 is the expression names.
              if ((matcher = beforeFindAny.matcher(getCursor())).find()) {
                // The same null check appears in every branch because any of them may be the first
                // to match in a visitor's lifetime.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // apply swaps the whole matched invocation for the filled template, giving
                // org.assertj.core.api.Assertions.assertThat(names).isEmpty(). embed then applies
                // SHORTEN_NAMES and STATIC_IMPORT_ALWAYS, so the result reads
                // assertThat(names).isEmpty() with a static import added.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              // findFirst and findAny lead to the same rewrite. Each has its own pattern because
              // the matcher compares method names exactly.
              if (beforeFindFirst == null) {
                beforeFindFirst =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.findFirst()).isEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(items.findFirst()).isEmpty(); becomes
              // assertThat(items).isEmpty(); with items as parameter 0.
              if ((matcher = beforeFindFirst.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeToArray == null) {
                beforeToArray =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.toArray()).isEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(ids.toArray()).isEmpty(); becomes assertThat(ids).isEmpty();
              // the array is no longer built in the rewritten assertion.
              if ((matcher = beforeToArray.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              // The function placeholder captures the generator, such as String[]::new, as
              // parameter 1. S[] lets the generated array's element type differ from the stream's
              // T.
              if (beforeToArrayWithGenerator == null) {
                beforeToArrayWithGenerator =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.toArray(#{function:any(java.util.function.IntFunction<S[]>)})).isEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              if ((matcher = beforeToArrayWithGenerator.matcher(getCursor())).find()) {
                // The generator's type may have been the file's only reference to IntFunction.
                // maybeRemoveImport removes the import only if no reference remains after the
                // visit.
                maybeRemoveImport("java.util.function.IntFunction");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Only parameter 0 is passed on, so
                // assertThat(s.toArray(String[]::new)).isEmpty(); becomes assertThat(s).isEmpty();
                // and the generator expression is dropped.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              // Parsing toList() needs a JDK that has Stream.toList; fromJavaVersion parses with
              // the running JDK's version.
              if (beforeToList == null) {
                beforeToList =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.toList()).isEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.toList()).isEmpty(); becomes assertThat(s).isEmpty(); no
              // imports change, because toList names no extra type.
              if ((matcher = beforeToList.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              // Matches collect with any collector whose result extends Iterable<S>, such as a set
              // collector. The collector is captured as parameter 1 and dropped.
              if (beforeCollectToIterable == null) {
                beforeCollectToIterable =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.collect(#{collector:any(java.util.stream.Collector<T, ?, ? extends java.lang.Iterable<S>>)})).isEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // This is tried before the Collection and List forms. Only the first match runs, and
              // that match alone decides which imports are scheduled for removal.
              if ((matcher = beforeCollectToIterable.matcher(getCursor())).find()) {
                // Only Collector's import is considered here; the next two branches also consider
                // Collection or List.
                maybeRemoveImport("java.util.stream.Collector");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              // Same shape as the Iterable pattern, with the collector's result bounded by
              // Collection<S>.
              if (beforeCollectToCollection == null) {
                beforeCollectToCollection =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.collect(#{collector:any(java.util.stream.Collector<T, ?, ? extends java.util.Collection<S>>)})).isEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              if ((matcher = beforeCollectToCollection.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.stream.Collector");
                // Collection may appear only in the removed collector's declared type; its import
                // goes only if nothing else in the file uses it.
                maybeRemoveImport("java.util.Collection");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeCollectToList == null) {
                beforeCollectToList =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.collect(#{collector:any(java.util.stream.Collector<T, ?, ? extends java.util.List<S>>)})).isEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.collect(toList())).isEmpty(); becomes
              // assertThat(s).isEmpty(), provided the earlier patterns did not already match.
              if ((matcher = beforeCollectToList.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.stream.Collector");
                // List is considered for removal only in this branch. Removal stays conditional,
                // since List is often used elsewhere in the same file.
                maybeRemoveImport("java.util.List");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              // No pattern matched, so the default traversal continues and nested invocations,
              // such as one inside a lambda argument, are still visited.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The visitor runs only on files that use Stream and Assertions.assertThat, reference
      // neither BeforeTemplate nor Semantics, and contain at least one stream-method and
      // assertion-method pair from the or-group. These are file-wide tests: a file calling findAny
      // in one place and AbstractOptionalAssert.isEmpty in another passes, and the templates still
      // decide what is rewritten. The last group, with no Collection or List requirement, is the
      // one that admits the Iterable collector form.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.stream.Stream", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream findAny(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractOptionalAssert isEmpty(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream findFirst(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractOptionalAssert isEmpty(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream toArray(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractObjectArrayAssert isEmpty(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream toList(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isEmpty(..)", true)),
                  Preconditions.and(
                      new UsesType<>("java.util.Collection", true),
                      new UsesType<>("java.util.stream.Collector", true),
                      new UsesMethod<>("java.util.stream.Stream collect(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isEmpty(..)", true)),
                  Preconditions.and(
                      new UsesType<>("java.util.List", true),
                      new UsesType<>("java.util.stream.Collector", true),
                      new UsesMethod<>("java.util.stream.Stream collect(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isEmpty(..)", true)),
                  Preconditions.and(
                      new UsesType<>("java.util.function.IntFunction", true),
                      new UsesMethod<>("java.util.stream.Stream toArray(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractObjectArrayAssert isEmpty(..)",
                          true)),
                  Preconditions.and(
                      new UsesType<>("java.util.stream.Collector", true),
                      new UsesMethod<>("java.util.stream.Stream collect(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isEmpty(..)", true)))),
          visitor);
    }
  }

  /** Prefer {@code assertThat(stream).isNotEmpty()} over less efficient alternatives. */
  @NullMarked
  public static class AssertThatIsNotEmptyRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatIsNotEmptyRecipe() {}

    /**
     * The name embeds the rule name AssertThatIsNotEmpty, mirrored by this recipe.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStreamRules.AssertThatIsNotEmpty`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(stream).isNotEmpty()` over less efficient alternatives.";
    }

    /**
     * The overall structure matches the isEmpty recipe, with one extra count-based pattern tried
     * first; each call again produces a visitor whose fields start out empty.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Pattern for assertThat(stream.count()).isNotEqualTo(0); this count form has no
            // counterpart in the isEmpty recipe.
            JavaTemplate beforeCount;
            // The find patterns here end in isPresent rather than isEmpty, because the Optional
            // assertion is checked for a value.
            JavaTemplate beforeFindAny;
            JavaTemplate beforeFindFirst;
            JavaTemplate beforeToArray;
            JavaTemplate beforeToArrayWithGenerator;
            JavaTemplate beforeToList;
            JavaTemplate beforeCollectToIterable;
            JavaTemplate beforeCollectToCollection;
            JavaTemplate beforeCollectToList;
            // A single isNotEmpty template serves all nine branches and is built by whichever
            // branch matches first.
            JavaTemplate after;

            // Patterns are tried in field order, starting with count, and the first match returns.
            // The branches are otherwise laid out like the isEmpty visitor.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              JavaTemplate.Matcher matcher;
              if (beforeCount == null) {
                // The 0 in the template is a literal, so only a comparison with zero matches. A
                // check such as isNotEqualTo(1) is left alone.
                beforeCount =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.count()).isNotEqualTo(0);")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(events.count()).isNotEqualTo(0); becomes
              // assertThat(events).isNotEmpty(); with events as parameter 0.
              if ((matcher = beforeCount.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isNotEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Only the stream is passed to after; the count() call and the literal are gone
                // from the output.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeFindAny == null) {
                beforeFindAny =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.findAny()).isPresent();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.findAny()).isPresent(); becomes assertThat(s).isNotEmpty();.
              if ((matcher = beforeFindAny.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isNotEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeFindFirst == null) {
                beforeFindFirst =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.findFirst()).isPresent();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.findFirst()).isPresent(); becomes
              // assertThat(s).isNotEmpty(); this is the same output as for findAny.
              if ((matcher = beforeFindFirst.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isNotEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeToArray == null) {
                beforeToArray =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.toArray()).isNotEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.toArray()).isNotEmpty(); becomes
              // assertThat(s).isNotEmpty();.
              if ((matcher = beforeToArray.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isNotEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeToArrayWithGenerator == null) {
                beforeToArrayWithGenerator =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.toArray(#{function:any(java.util.function.IntFunction<S[]>)})).isNotEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // The generator captured as parameter 1 is discarded, as in the isEmpty recipe.
              if ((matcher = beforeToArrayWithGenerator.matcher(getCursor())).find()) {
                // Removed only if IntFunction is no longer referenced once the generator
                // expression is gone.
                maybeRemoveImport("java.util.function.IntFunction");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isNotEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeToList == null) {
                beforeToList =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.toList()).isNotEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.toList()).isNotEmpty(); becomes assertThat(s).isNotEmpty();.
              if ((matcher = beforeToList.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isNotEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeCollectToIterable == null) {
                beforeCollectToIterable =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.collect(#{collector:any(java.util.stream.Collector<T, ?, ? extends java.lang.Iterable<S>>)})).isNotEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // The Iterable form is tried before Collection and List, and the first match decides
              // the import removals.
              if ((matcher = beforeCollectToIterable.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.stream.Collector");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isNotEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeCollectToCollection == null) {
                beforeCollectToCollection =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.collect(#{collector:any(java.util.stream.Collector<T, ?, ? extends java.util.Collection<S>>)})).isNotEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Besides Collector, Collection's import becomes a removal candidate, because the
              // rewritten line no longer names it.
              if ((matcher = beforeCollectToCollection.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.stream.Collector");
                maybeRemoveImport("java.util.Collection");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isNotEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeCollectToList == null) {
                beforeCollectToList =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.collect(#{collector:any(java.util.stream.Collector<T, ?, ? extends java.util.List<S>>)})).isNotEmpty();")
                        .genericTypes("T", "S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // This is the last pattern; reaching it means every earlier one failed on this
              // invocation.
              if ((matcher = beforeCollectToList.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.stream.Collector");
                maybeRemoveImport("java.util.List");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).isNotEmpty();")
                          .genericTypes("T", "S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              // With no match the node stays unchanged here, but its children are still visited.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Like the isEmpty guard, each or-group pairs a stream method with the assertion that
      // follows it. count pairs with AbstractLongAssert.isNotEqualTo because count returns a long,
      // and assertThat of a long gives a long assertion. find pairs with
      // AbstractOptionalAssert.isPresent, since findAny and findFirst return Optional.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.stream.Stream", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream count(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isNotEqualTo(..)",
                          true)),
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream findAny(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractOptionalAssert isPresent(..)",
                          true)),
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream findFirst(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractOptionalAssert isPresent(..)",
                          true)),
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream toArray(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractObjectArrayAssert isNotEmpty(..)",
                          true)),
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream toList(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isNotEmpty(..)",
                          true)),
                  Preconditions.and(
                      new UsesType<>("java.util.Collection", true),
                      new UsesType<>("java.util.stream.Collector", true),
                      new UsesMethod<>("java.util.stream.Stream collect(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isNotEmpty(..)",
                          true)),
                  Preconditions.and(
                      new UsesType<>("java.util.List", true),
                      new UsesType<>("java.util.stream.Collector", true),
                      new UsesMethod<>("java.util.stream.Stream collect(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isNotEmpty(..)",
                          true)),
                  Preconditions.and(
                      new UsesType<>("java.util.function.IntFunction", true),
                      new UsesMethod<>("java.util.stream.Stream toArray(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractObjectArrayAssert isNotEmpty(..)",
                          true)),
                  Preconditions.and(
                      new UsesType<>("java.util.stream.Collector", true),
                      new UsesMethod<>("java.util.stream.Stream collect(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isNotEmpty(..)",
                          true)))),
          visitor);
    }
  }

  /** Prefer {@code assertThat(stream).hasSize(size)} over more contrived alternatives. */
  @NullMarked
  public static class AssertThatHasSizeRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatHasSizeRecipe() {}

    /**
     * The name embeds the rule name AssertThatHasSize, mirrored by this recipe.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStreamRules.AssertThatHasSize`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(stream).hasSize(size)` over more contrived alternatives.";
    }

    /**
     * This visitor has a single pattern, so its guard below is one conjunction with no or-group.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate beforeCountIsEqualTo;
            // Built together with the pattern's first match; bound as ListAssert<T>, which is the
            // type hasSize returns here.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              JavaTemplate.Matcher matcher;
              // isAssignableToTargetType, inherited from the base visitor, is asked about
              // ListAssert, the type bound on after. When it reports false, no template is tried
              // and only the default traversal runs.
              if (!isAssignableToTargetType("org.assertj.core.api.ListAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }

              if (beforeCountIsEqualTo == null) {
                // bindType declares that the matched expression has type AbstractLongAssert. The
                // #{expected:any(int)} placeholder captures the size as parameter 1.
                beforeCountIsEqualTo =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.count()).isEqualTo(#{expected:any(int)})")
                        .bindType("org.assertj.core.api.AbstractLongAssert<?>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.count()).isEqualTo(3) becomes assertThat(s).hasSize(3), with
              // s as parameter 0 and 3 as parameter 1.
              if ((matcher = beforeCountIsEqualTo.matcher(getCursor())).find()) {
                // AbstractLongAssert's import is dropped only if nothing refers to it after the
                // rewrite.
                maybeRemoveImport("org.assertj.core.api.AbstractLongAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).hasSize(#{expected:any(int)})")
                          .bindType("org.assertj.core.api.ListAssert<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The captures are applied in placeholder order: parameter 0 fills actual and
                // parameter 1 fills expected.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Every condition must hold, including use of both Stream.count and
      // AbstractLongAssert.isEqualTo somewhere in the file.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.stream.Stream", true),
              new UsesType<>("org.assertj.core.api.AbstractLongAssert", true),
              new UsesMethod<>("java.util.stream.Stream count(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractLongAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code assertThat(stream).filteredOn(predicate)} over more contrived alternatives. */
  @NullMarked
  public static class AssertThatFilteredOnRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatFilteredOnRecipe() {}

    /**
     * The name embeds the rule name AssertThatFilteredOn, mirrored by this recipe.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStreamRules.AssertThatFilteredOn`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(stream).filteredOn(predicate)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate beforeFilter;
            // Binds the same ListAssert<T> as the pattern, so both sides of the rewrite claim the
            // same expression type.
            JavaTemplate after;

            // Unlike the hasSize visitor, no target-type check comes before the match; the single
            // pattern is tried on every invocation.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              JavaTemplate.Matcher matcher;
              if (beforeFilter == null) {
                // genericTypes S and T extends S let the predicate take a supertype of the
                // stream's element type, for example a Predicate<Object> on a Stream<String>.
                // Parameter 0 is the stream and parameter 1 is the predicate.
                beforeFilter =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.filter(#{predicate:any(java.util.function.Predicate<S>)}))")
                        .bindType("org.assertj.core.api.ListAssert<T>")
                        .genericTypes("S", "T extends S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(words.filter(w -> w.isEmpty())) becomes
              // assertThat(words).filteredOn(w -> w.isEmpty()); the filter moves from the stream
              // onto the assertion.
              if ((matcher = beforeFilter.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).filteredOn(#{predicate:any(java.util.function.Predicate<S>)})")
                          .bindType("org.assertj.core.api.ListAssert<T>")
                          .genericTypes("S", "T extends S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Both captures are passed in order, so the predicate expression, lambda or method
                // reference, is carried over unchanged.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Predicate and ListAssert must both appear in the file, along with Stream.filter and
      // Assertions.assertThat.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.function.Predicate", true),
              new UsesType<>("java.util.stream.Stream", true),
              new UsesType<>("org.assertj.core.api.ListAssert", true),
              new UsesMethod<>("java.util.stream.Stream filter(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code assertThat(stream).noneMatch(predicate)} over more contrived alternatives. */
  @NullMarked
  public static class AssertThatNoneMatchRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatNoneMatchRecipe() {}

    /**
     * The name embeds the rule name AssertThatNoneMatch, mirrored by this recipe.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStreamRules.AssertThatNoneMatch`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(stream).noneMatch(predicate)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Three patterns all lead to one noneMatch assertion. Their templates end in a semicolon, as
      // do those of the two emptiness recipes.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Pattern for assertThat(stream).filteredOn(predicate).isEmpty(); this is the form the
            // filteredOn recipe can leave behind.
            JavaTemplate beforeFilteredOnIsEmpty;
            JavaTemplate beforeAnyMatchIsFalse;
            JavaTemplate beforeNoneMatchIsTrue;
            // One noneMatch template, shared by all three branches, that takes the stream and the
            // predicate.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              JavaTemplate.Matcher matcher;
              if (beforeFilteredOnIsEmpty == null) {
                beforeFilteredOnIsEmpty =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).filteredOn(#{predicate:any(java.util.function.Predicate<S>)}).isEmpty();")
                        .genericTypes("S", "T extends S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s).filteredOn(p).isEmpty(); becomes
              // assertThat(s).noneMatch(p); with s as parameter 0 and p as parameter 1.
              if ((matcher = beforeFilteredOnIsEmpty.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).noneMatch(#{predicate:any(java.util.function.Predicate<S>)});")
                          .genericTypes("S", "T extends S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Parameters 0 and 1 are passed in placeholder order; the filteredOn and isEmpty
                // calls disappear.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeAnyMatchIsFalse == null) {
                beforeAnyMatchIsFalse =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.anyMatch(#{predicate:any(java.util.function.Predicate<S>)})).isFalse();")
                        .genericTypes("S", "T extends S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.anyMatch(p)).isFalse(); becomes assertThat(s).noneMatch(p);.
              // Asserting that no element matches is the same as asserting that anyMatch is false.
              if ((matcher = beforeAnyMatchIsFalse.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).noneMatch(#{predicate:any(java.util.function.Predicate<S>)});")
                          .genericTypes("S", "T extends S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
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
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeNoneMatchIsTrue == null) {
                beforeNoneMatchIsTrue =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.noneMatch(#{predicate:any(java.util.function.Predicate<S>)})).isTrue();")
                        .genericTypes("S", "T extends S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.noneMatch(p)).isTrue(); becomes assertThat(s).noneMatch(p);
              // the boolean result is replaced by a check on the stream.
              if ((matcher = beforeNoneMatchIsTrue.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).noneMatch(#{predicate:any(java.util.function.Predicate<S>)});")
                          .genericTypes("S", "T extends S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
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
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              // No form matched, so traversal continues into the receiver and arguments.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Besides Predicate, Stream and assertThat, the file must have at least one pair: anyMatch
      // with isFalse, noneMatch with isTrue, or filteredOn with isEmpty on an iterable assertion.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.function.Predicate", true),
              new UsesType<>("java.util.stream.Stream", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream anyMatch(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("java.util.stream.Stream noneMatch(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert filteredOn(..)",
                          true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isEmpty(..)",
                          true)))),
          visitor);
    }
  }

  /** Prefer {@code ListAssert#allMatch(Predicate)} over more contrived alternatives. */
  @NullMarked
  public static class AssertThatAllMatchRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatAllMatchRecipe() {}

    /**
     * The name embeds the rule name AssertThatAllMatch, mirrored by this recipe.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStreamRules.AssertThatAllMatch`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ListAssert#allMatch(Predicate)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate beforeAllMatchIsTrue;
            // Bound as ListAssert<T>, which matches the type checked before any template is tried.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              JavaTemplate.Matcher matcher;
              // As in the hasSize visitor, the ListAssert target-type check comes first. When it
              // fails, matching is skipped and only the children are visited.
              if (!isAssignableToTargetType("org.assertj.core.api.ListAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }

              if (beforeAllMatchIsTrue == null) {
                // The matched expression is bound as AbstractBooleanAssert<?>, the type that
                // isTrue returns on the boolean assertion.
                beforeAllMatchIsTrue =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.allMatch(#{predicate:any(java.util.function.Predicate<S>)})).isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("S", "T extends S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.allMatch(p)).isTrue() becomes assertThat(s).allMatch(p),
              // with parameter 0 as s and parameter 1 as p.
              if ((matcher = beforeAllMatchIsTrue.matcher(getCursor())).find()) {
                // The boolean assertion type may no longer be named once isTrue is replaced, so
                // its import becomes a removal candidate.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).allMatch(#{predicate:any(java.util.function.Predicate<S>)})")
                          .bindType("org.assertj.core.api.ListAssert<T>")
                          .genericTypes("S", "T extends S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The predicate capture is passed through as written, so its element type still
                // fits the S bound.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // One conjunction: the file must use AbstractBooleanAssert, Stream.allMatch and isTrue
      // together with the common conditions.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.function.Predicate", true),
              new UsesType<>("java.util.stream.Stream", true),
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.util.stream.Stream allMatch(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code assertThat(stream).anyMatch(predicate)} over more contrived alternatives. */
  @NullMarked
  public static class AssertThatAnyMatchRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatAnyMatchRecipe() {}

    /**
     * The name embeds the rule name AssertThatAnyMatch, mirrored by this recipe.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStreamRules.AssertThatAnyMatch`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(stream).anyMatch(predicate)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Three patterns, the mirror of the noneMatch recipe, all lead to anyMatch on a ListAssert.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate beforeFilteredOnIsNotEmpty;
            JavaTemplate beforeAnyMatchIsTrue;
            JavaTemplate beforeNoneMatchIsFalse;
            // One anyMatch template, bound as ListAssert<T>, shared by all three branches.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              JavaTemplate.Matcher matcher;
              // The ListAssert target-type check gates all three patterns at once. It comes before
              // any template is built, so on a failed check no template is even parsed.
              if (!isAssignableToTargetType("org.assertj.core.api.ListAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }

              if (beforeFilteredOnIsNotEmpty == null) {
                // Bound as ListAssert<T> because filteredOn(...).isNotEmpty() returns the list
                // assertion itself.
                beforeFilteredOnIsNotEmpty =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).filteredOn(#{predicate:any(java.util.function.Predicate<S>)}).isNotEmpty()")
                        .bindType("org.assertj.core.api.ListAssert<T>")
                        .genericTypes("S", "T extends S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s).filteredOn(p).isNotEmpty() becomes
              // assertThat(s).anyMatch(p).
              if ((matcher = beforeFilteredOnIsNotEmpty.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).anyMatch(#{predicate:any(java.util.function.Predicate<S>)})")
                          .bindType("org.assertj.core.api.ListAssert<T>")
                          .genericTypes("S", "T extends S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The stream and the predicate go back in placeholder order, so both are kept
                // unchanged.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeAnyMatchIsTrue == null) {
                // Bound as AbstractBooleanAssert<?>, since isTrue is called on the boolean
                // returned by anyMatch.
                beforeAnyMatchIsTrue =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.anyMatch(#{predicate:any(java.util.function.Predicate<S>)})).isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("S", "T extends S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.anyMatch(p)).isTrue() becomes assertThat(s).anyMatch(p).
              if ((matcher = beforeAnyMatchIsTrue.matcher(getCursor())).find()) {
                // Only this branch and the noneMatch one drop AbstractBooleanAssert; the
                // filteredOn branch names no boolean assertion.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).anyMatch(#{predicate:any(java.util.function.Predicate<S>)})")
                          .bindType("org.assertj.core.api.ListAssert<T>")
                          .genericTypes("S", "T extends S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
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
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              if (beforeNoneMatchIsFalse == null) {
                beforeNoneMatchIsFalse =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}.noneMatch(#{predicate:any(java.util.function.Predicate<S>)})).isFalse()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("S", "T extends S")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(s.noneMatch(p)).isFalse() becomes assertThat(s).anyMatch(p). A
              // false noneMatch means at least one element matches.
              if ((matcher = beforeNoneMatchIsFalse.matcher(getCursor())).find()) {
                // Removal is still conditional: other boolean assertions in the file keep the
                // import.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.stream.Stream<T>)}).anyMatch(#{predicate:any(java.util.function.Predicate<S>)})")
                          .bindType("org.assertj.core.api.ListAssert<T>")
                          .genericTypes("S", "T extends S")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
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
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              // Falls through when the target-type check passed but none of the three forms
              // matched.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // In each or-group the assertion type is required alongside its methods:
      // AbstractBooleanAssert for the anyMatch and noneMatch forms, and ListAssert for the
      // filteredOn form.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.function.Predicate", true),
              new UsesType<>("java.util.stream.Stream", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
                      new UsesMethod<>("java.util.stream.Stream anyMatch(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true)),
                  Preconditions.and(
                      new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
                      new UsesMethod<>("java.util.stream.Stream noneMatch(..)", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true)),
                  Preconditions.and(
                      new UsesType<>("org.assertj.core.api.ListAssert", true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert filteredOn(..)",
                          true),
                      new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isNotEmpty(..)",
                          true)))),
          visitor);
    }
  }

  /** Prefer {@code assertThat(collection)} over more contrived alternatives. */
  @NullMarked
  public static class AssertThatRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatRecipe() {}

    /**
     * The name embeds the rule name AssertThat, mirrored by this recipe.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStreamRules.AssertThat`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(collection)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // One pattern: a stream over a collection passed to assertThat is replaced by the collection
      // itself.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate beforeStream;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              JavaTemplate.Matcher matcher;
              // The check uses AbstractCollectionAssert, which is the type bound on after here,
              // not ListAssert as in the hasSize visitor.
              if (!isAssignableToTargetType("org.assertj.core.api.AbstractCollectionAssert")) {
                return super.visitMethodInvocation(elem, ctx);
              }

              if (beforeStream == null) {
                // The Collection<T> placeholder captures the receiver of stream() as parameter 0.
                // The matched expression is bound as the ListAssert<T> that assertThat returns for
                // a stream.
                beforeStream =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Collection<T>)}.stream())")
                        .bindType("org.assertj.core.api.ListAssert<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }

              // Example: assertThat(users.stream()) becomes assertThat(users), keeping any
              // assertion calls that follow.
              if ((matcher = beforeStream.matcher(getCursor())).find()) {
                // ListAssert was the type of the old expression; its import goes only if nothing
                // else uses it.
                maybeRemoveImport("org.assertj.core.api.ListAssert");
                if (after == null) {
                  // after is bound as AbstractCollectionAssert over Collection<? extends T> with
                  // ObjectAssert<T> elements, the assertion type returned for the collection.
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Collection<T>)})")
                          .bindType(
                              "org.assertj.core.api.AbstractCollectionAssert<?, java.util.Collection<? extends T>, T, org.assertj.core.api.ObjectAssert<T>>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Only parameter 0 is applied, so the stream() call is gone and the collection
                // expression stays as written.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    STATIC_IMPORT_ALWAYS);
              }

              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The file must use Collection, ListAssert, Collection.stream and Assertions.assertThat, and
      // must not reference BeforeTemplate or Semantics.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Collection", true),
              new UsesType<>("org.assertj.core.api.ListAssert", true),
              new UsesMethod<>("java.util.Collection stream(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
