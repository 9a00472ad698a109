/*
 * Rewrites Guava `ImmutableMultiset` construction idioms into preferred forms, as four OpenRewrite
 * recipes grouped under one composite parent whose recipe list runs them all. Each child recipe
 * returns an `AbstractRefasterJavaVisitor` that compiles its "before" `JavaTemplate`s on first
 * use. The visitor tries them in a fixed order against the node at the cursor. On the first match
 * it applies the shared "after" template to the captured expression and embeds the result with
 * shortened names. Each visitor is wrapped in a precondition check, so it only runs on sources
 * that reference the needed types and methods and do not reference `BeforeTemplate` or
 * `Semantics`, which keeps template-definition sources from being rewritten.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.Preconditions.and;
import static org.openrewrite.Preconditions.check;
import static org.openrewrite.Preconditions.not;
import static org.openrewrite.Preconditions.or;
import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES;
import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaTemplate.Matcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;
import org.openrewrite.java.tree.J;

/**
 * Refaster rules related to expressions dealing with {@link ImmutableMultiset}s.
 */
public class ImmutableMultisetRulesRecipes extends Recipe {
  /**
   * Name OpenRewrite shows for the composite recipe; the child recipes carry their own names.
   */
  public String getDisplayName() {
    return "`ImmutableMultisetRules` Refaster recipes";
  }

  /**
   * Returned as one string; the text after the newline points readers to the rule's documentation
   * and is shown as written.
   */
  public String getDescription() {
    return "Refaster rules related to expressions dealing with `ImmutableMultiset`s.\n[Source](https://error-prone.raltarel.tech/refasterrules/ImmutableMultisetRules).";
  }

  /**
   * The composite does no matching itself; listing a child recipe here is what makes it run as
   * part of this recipe. A new rule class has no effect until it is added to this list.
   */
  public List<Recipe> getRecipeList() {
    return Arrays.asList(
        new ImmutableMultisetBuilderRecipe(),
        new ImmutableMultisetOfRecipe(),
        new ImmutableMultisetCopyOfRecipe(),
        new StreamCollectToImmutableMultisetRecipe());
  }

  /**
   * Prefer {@link ImmutableMultiset#builder()} over the associated constructor.
   */
  @NullMarked
  public static class ImmutableMultisetBuilderRecipe extends Recipe {
    /**
     * Each child recipe's name identifies the single rule it implements, so its results can be
     * told apart from the other three.
     */
    public String getDisplayName() {
      return "Refaster template `ImmutableMultisetRules.ImmutableMultisetBuilder`";
    }

    public String getDescription() {
      return "Prefer `ImmutableMultiset#builder()` over the associated constructor.";
    }

    /**
     * The templates are fields of the anonymous visitor, so each is compiled at most once per
     * visitor instance and then reused for every `new` expression visited.
     */
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // Both fields stay null until the first visit because building a template needs the
        // `ExecutionContext` to load the Guava classpath resource.
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitNewClass(J.NewClass elem,  ExecutionContext ctx) {
          // Lazy initialisation is needed because `classpathFromResources` takes the
          // `ExecutionContext`, which only exists once a visit method is called, not when the
          // field is declared.
          if (before == null) {
            // Matches the diamond constructor of the nested `Builder`; binding to `Builder<T>`
            // with generic `T` lets any element type match, e.g. `new
            // ImmutableMultiset.Builder<String>()`.
            before = JavaTemplate
                .builder("new com.google.common.collect.ImmutableMultiset.Builder<>()")
                  .bindType("com.google.common.collect.ImmutableMultiset.Builder<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          Matcher matcher;
          // The template has no placeholders, so a match captures nothing and the replacement is
          // applied without arguments.
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate
                  .builder("com.google.common.collect.ImmutableMultiset.builder()")
                    .bindType("com.google.common.collect.ImmutableMultiset.Builder<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            // Replaces the whole `new` expression, e.g. `new ImmutableMultiset.Builder<>()`
            // becomes `ImmutableMultiset.builder()`; `SHORTEN_NAMES` writes the fully qualified
            // template names back as simple names with imports. The replaced node's children are
            // not visited further on this pass.
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace()),
                getCursor(), ctx, SHORTEN_NAMES);
          }
          // On no match, the superclass visit continues into the node's children, so nested
          // constructor calls inside arguments can still be rewritten.
          return super.visitNewClass(elem, ctx);
        }
      };
      // The visitor runs only if the source calls a `Builder` constructor and mentions neither
      // `BeforeTemplate` nor `Semantics`. A source failing any of the three conditions is left
      // unchanged without being visited.
      return check(
          and(
              new UsesMethod("com.google.common.collect.ImmutableMultiset.Builder <init>(..)", true),
              not(new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Prefer {@link ImmutableMultiset#of()} over less efficient alternatives.
   */
  @NullMarked
  public static class ImmutableMultisetOfRecipe extends Recipe {
    public String getDisplayName() {
      return "Refaster template `ImmutableMultisetRules.ImmutableMultisetOf`";
    }

    public String getDescription() {
      return "Prefer `ImmutableMultiset#of()` over less efficient alternatives.";
    }

    /**
     * Two different "before" shapes are rewritten to the same `ImmutableMultiset.of()`, so they
     * share one lazily built `after` template.
     */
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // `beforeBuilder` and `beforeStreamEmpty` are tried in that order; `after` is shared by
        // both branches and built by whichever matches first.
        JavaTemplate beforeBuilder;
        JavaTemplate beforeStreamEmpty;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem,  ExecutionContext ctx) {
          // The explicit `<T>` type witness in the pattern matches `builder().build()` calls that
          // add nothing, e.g. `ImmutableMultiset.<String>builder().build()`.
          if (beforeBuilder == null) {
            beforeBuilder = JavaTemplate
                .builder("com.google.common.collect.ImmutableMultiset.<T>builder().build()")
                  .bindType("com.google.common.collect.ImmutableMultiset<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          Matcher matcher;
          // A builder that is built immediately holds no elements, so the result is the empty
          // multiset and `ImmutableMultiset.of()` gives the same value.
          if ((matcher = beforeBuilder.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate
                  .builder("com.google.common.collect.ImmutableMultiset.of()")
                    .bindType("com.google.common.collect.ImmutableMultiset<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace()),
                getCursor(), ctx, SHORTEN_NAMES);
          }
          // Built only after the builder pattern has failed on some node, so a source that matches
          // only the first shape never compiles this template.
          if (beforeStreamEmpty == null) {
            beforeStreamEmpty = JavaTemplate
                .builder("java.util.stream.Stream.<T>empty().collect(com.google.common.collect.ImmutableMultiset.toImmutableMultiset())")
                  .bindType("com.google.common.collect.ImmutableMultiset<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          // Matches collecting an empty stream, e.g.
          // `Stream.<Integer>empty().collect(toImmutableMultiset())`, whose result is also the
          // empty multiset.
          if ((matcher = beforeStreamEmpty.matcher(getCursor())).find()) {
            // `maybeRemoveImport` removes an import only if nothing still uses it after the
            // rewrite. Listing `ImmutableMultiset` here therefore leaves its import in place,
            // because the replacement still names the type.
            maybeRemoveImport("java.util.stream.Stream");
            maybeRemoveImport("com.google.common.collect.ImmutableMultiset");
            maybeRemoveImport("com.google.common.collect.ImmutableMultiset.toImmutableMultiset");
            // `after` may already have been built by the builder branch on an earlier node; the
            // null check keeps one compiled instance for both branches.
            if (after == null) {
              after = JavaTemplate
                  .builder("com.google.common.collect.ImmutableMultiset.of()")
                    .bindType("com.google.common.collect.ImmutableMultiset<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace()),
                getCursor(), ctx, SHORTEN_NAMES);
          }
          // Neither shape matched, so the visit descends into receivers and arguments, where a
          // matching sub-expression may still be found.
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // The `or` holds one group for each "before" shape: `builder` plus `build`, or `Stream`
      // together with `toImmutableMultiset`, `collect` and `empty`. A source that satisfies
      // neither group is skipped entirely.
      return check(
          and(
              new UsesType("com.google.common.collect.ImmutableMultiset", true),
              not(new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType("org.openrewrite.java.template.Semantics", true)),
              or(
                  and(
                      new UsesMethod("com.google.common.collect.ImmutableMultiset builder(..)", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset.Builder build(..)", true)),
                  and(
                      new UsesType("java.util.stream.Stream", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset toImmutableMultiset(..)", true),
                      new UsesMethod("java.util.stream.Stream collect(..)", true),
                      new UsesMethod("java.util.stream.Stream empty(..)", true)))),
          visitor);
    }
  }

  /**
   * Prefer {@link ImmutableMultiset#copyOf(Iterable)} and variants over less efficient or more
   * contrived alternatives.
   */
  @NullMarked
  public static class ImmutableMultisetCopyOfRecipe extends Recipe {
    public String getDisplayName() {
      return "Refaster template `ImmutableMultisetRules.ImmutableMultisetCopyOf`";
    }

    public String getDescription() {
      return "Prefer `ImmutableMultiset#copyOf(Iterable)` and variants over less efficient or more contrived alternatives.";
    }

    /**
     * Seven patterns that each rebuild an `ImmutableMultiset` from an existing array, iterator,
     * iterable or collection are all rewritten to `ImmutableMultiset.copyOf(elements)`. Each
     * pattern captures the source expression as placeholder `elements`.
     */
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // The seven "before" templates are tried in declaration order, and each is compiled only
        // when the visitor first reaches it, after all earlier patterns have failed.
        JavaTemplate beforeBuilderAddBuild;
        JavaTemplate beforeArraysStream;
        JavaTemplate beforeIteratorBuilder;
        JavaTemplate beforeIteratorStreams;
        JavaTemplate beforeIterableBuilder;
        JavaTemplate beforeIterableStreams;
        JavaTemplate beforeCollectionStream;
        // The one replacement template is shared by every branch and built by whichever branch
        // matches first.
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem,  ExecutionContext ctx) {
          // `#{elements:any(T[])}` captures the array passed to `add`, e.g. in
          // `ImmutableMultiset.<String>builder().add(names).build()` it captures `names`.
          if (beforeBuilderAddBuild == null) {
            beforeBuilderAddBuild = JavaTemplate
                .builder("com.google.common.collect.ImmutableMultiset.<T>builder().add(#{elements:any(T[])}).build()")
                  .bindType("com.google.common.collect.ImmutableMultiset<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          Matcher matcher;
          // Builder branches schedule no import removal, since the replacement still names
          // `ImmutableMultiset` and keeps the captured argument.
          if ((matcher = beforeBuilderAddBuild.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate
                  .builder("com.google.common.collect.ImmutableMultiset.copyOf(#{elements:any(java.lang.Iterable<T>)})")
                    .bindType("com.google.common.collect.ImmutableMultiset<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            // `matcher.parameter(0)` is the expression captured by `elements`; it fills the single
            // placeholder of `copyOf`, so the example above becomes
            // `ImmutableMultiset.copyOf(names)`.
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(), ctx, SHORTEN_NAMES);
          }
          // Matches streaming an array straight into the collector, e.g.
          // `Arrays.stream(values).collect(toImmutableMultiset())`.
          if (beforeArraysStream == null) {
            beforeArraysStream = JavaTemplate
                .builder("java.util.Arrays.stream(#{elements:any(T[])}).collect(com.google.common.collect.ImmutableMultiset.toImmutableMultiset())")
                  .bindType("com.google.common.collect.ImmutableMultiset<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          if ((matcher = beforeArraysStream.matcher(getCursor())).find()) {
            // The `Arrays` import and the static `toImmutableMultiset` import become removable
            // once this call is the last use. Each removal is conditional on the import no longer
            // being used.
            maybeRemoveImport("java.util.Arrays");
            maybeRemoveImport("com.google.common.collect.ImmutableMultiset");
            maybeRemoveImport("com.google.common.collect.ImmutableMultiset.toImmutableMultiset");
            if (after == null) {
              after = JavaTemplate
                  .builder("com.google.common.collect.ImmutableMultiset.copyOf(#{elements:any(java.lang.Iterable<T>)})")
                    .bindType("com.google.common.collect.ImmutableMultiset<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(), ctx, SHORTEN_NAMES);
          }
          // The placeholder is typed `Iterator<T>`, so this pattern matches only `addAll` calls
          // whose argument is an iterator; the `Iterable` form is checked later.
          if (beforeIteratorBuilder == null) {
            beforeIteratorBuilder = JavaTemplate
                .builder("com.google.common.collect.ImmutableMultiset.<T>builder().addAll(#{elements:any(java.util.Iterator<T>)}).build()")
                  .bindType("com.google.common.collect.ImmutableMultiset<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          if ((matcher = beforeIteratorBuilder.matcher(getCursor())).find()) {
            // The `Iterator` import may become unused when the rewrite leaves the iterator
            // expression in place without naming its type.
            maybeRemoveImport("java.util.Iterator");
            if (after == null) {
              after = JavaTemplate
                  .builder("com.google.common.collect.ImmutableMultiset.copyOf(#{elements:any(java.lang.Iterable<T>)})")
                    .bindType("com.google.common.collect.ImmutableMultiset<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(), ctx, SHORTEN_NAMES);
          }
          // Matches Guava's `Streams.stream` over an iterator, e.g.
          // `Streams.stream(it).collect(toImmutableMultiset())` becomes
          // `ImmutableMultiset.copyOf(it)`.
          if (beforeIteratorStreams == null) {
            beforeIteratorStreams = JavaTemplate
                .builder("com.google.common.collect.Streams.stream(#{elements:any(java.util.Iterator<T>)}).collect(com.google.common.collect.ImmutableMultiset.toImmutableMultiset())")
                  .bindType("com.google.common.collect.ImmutableMultiset<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          if ((matcher = beforeIteratorStreams.matcher(getCursor())).find()) {
            // A stream-based match can leave the `Streams`, `Iterator` and static collector
            // imports unused, so each is scheduled for conditional removal.
            maybeRemoveImport("java.util.Iterator");
            maybeRemoveImport("com.google.common.collect.Streams");
            maybeRemoveImport("com.google.common.collect.ImmutableMultiset");
            maybeRemoveImport("com.google.common.collect.ImmutableMultiset.toImmutableMultiset");
            if (after == null) {
              after = JavaTemplate
                  .builder("com.google.common.collect.ImmutableMultiset.copyOf(#{elements:any(java.lang.Iterable<T>)})")
                    .bindType("com.google.common.collect.ImmutableMultiset<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(), ctx, SHORTEN_NAMES);
          }
          // Same builder shape as the iterator case, but with an `Iterable<T>` argument, e.g.
          // `ImmutableMultiset.<T>builder().addAll(list).build()`.
          if (beforeIterableBuilder == null) {
            beforeIterableBuilder = JavaTemplate
                .builder("com.google.common.collect.ImmutableMultiset.<T>builder().addAll(#{elements:any(java.lang.Iterable<T>)}).build()")
                  .bindType("com.google.common.collect.ImmutableMultiset<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          if ((matcher = beforeIterableBuilder.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate
                  .builder("com.google.common.collect.ImmutableMultiset.copyOf(#{elements:any(java.lang.Iterable<T>)})")
                    .bindType("com.google.common.collect.ImmutableMultiset<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(), ctx, SHORTEN_NAMES);
          }
          // Matches `Streams.stream(iterable).collect(toImmutableMultiset())`, the `Iterable`
          // counterpart of the iterator-stream pattern above.
          if (beforeIterableStreams == null) {
            beforeIterableStreams = JavaTemplate
                .builder("com.google.common.collect.Streams.stream(#{elements:any(java.lang.Iterable<T>)}).collect(com.google.common.collect.ImmutableMultiset.toImmutableMultiset())")
                  .bindType("com.google.common.collect.ImmutableMultiset<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          if ((matcher = beforeIterableStreams.matcher(getCursor())).find()) {
            maybeRemoveImport("com.google.common.collect.Streams");
            maybeRemoveImport("com.google.common.collect.ImmutableMultiset");
            maybeRemoveImport("com.google.common.collect.ImmutableMultiset.toImmutableMultiset");
            if (after == null) {
              after = JavaTemplate
                  .builder("com.google.common.collect.ImmutableMultiset.copyOf(#{elements:any(java.lang.Iterable<T>)})")
                    .bindType("com.google.common.collect.ImmutableMultiset<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(), ctx, SHORTEN_NAMES);
          }
          // The captured receiver must be a `Collection<T>`, e.g.
          // `list.stream().collect(toImmutableMultiset())` becomes
          // `ImmutableMultiset.copyOf(list)`.
          if (beforeCollectionStream == null) {
            beforeCollectionStream = JavaTemplate
                .builder("#{elements:any(java.util.Collection<T>)}.stream().collect(com.google.common.collect.ImmutableMultiset.toImmutableMultiset())")
                  .bindType("com.google.common.collect.ImmutableMultiset<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          if ((matcher = beforeCollectionStream.matcher(getCursor())).find()) {
            // The `Collection` import and the collector's static import become removable only if
            // no other code in the source still refers to them.
            maybeRemoveImport("java.util.Collection");
            maybeRemoveImport("com.google.common.collect.ImmutableMultiset");
            maybeRemoveImport("com.google.common.collect.ImmutableMultiset.toImmutableMultiset");
            if (after == null) {
              after = JavaTemplate
                  .builder("com.google.common.collect.ImmutableMultiset.copyOf(#{elements:any(java.lang.Iterable<T>)})")
                    .bindType("com.google.common.collect.ImmutableMultiset<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(), ctx, SHORTEN_NAMES);
          }
          // None of the seven patterns matched this call, so its children are still visited and
          // inner expressions may be rewritten.
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // The `or` holds seven groups, one for each pattern shape: `add`, `addAll`, two
      // `Streams.stream` variants, `Arrays.stream`, `Collection.stream`, and `addAll` with
      // `Iterator`. The visitor runs only if a source has `ImmutableMultiset`, lacks both template
      // markers, and satisfies every condition of at least one group.
      return check(
          and(
              new UsesType("com.google.common.collect.ImmutableMultiset", true),
              not(new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType("org.openrewrite.java.template.Semantics", true)),
              or(
                  and(
                      new UsesMethod("com.google.common.collect.ImmutableMultiset builder(..)", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset.Builder add(..)", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset.Builder build(..)", true)),
                  and(
                      new UsesMethod("com.google.common.collect.ImmutableMultiset builder(..)", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset.Builder addAll(..)", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset.Builder build(..)", true)),
                  and(
                      new UsesType("com.google.common.collect.Streams", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset toImmutableMultiset(..)", true),
                      new UsesMethod("com.google.common.collect.Streams stream(..)", true),
                      new UsesMethod("java.util.stream.Stream collect(..)", true)),
                  and(
                      new UsesType("com.google.common.collect.Streams", true),
                      new UsesType("java.util.Iterator", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset toImmutableMultiset(..)", true),
                      new UsesMethod("com.google.common.collect.Streams stream(..)", true),
                      new UsesMethod("java.util.stream.Stream collect(..)", true)),
                  and(
                      new UsesType("java.util.Arrays", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset toImmutableMultiset(..)", true),
                      new UsesMethod("java.util.Arrays stream(..)", true),
                      new UsesMethod("java.util.stream.Stream collect(..)", true)),
                  and(
                      new UsesType("java.util.Collection", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset toImmutableMultiset(..)", true),
                      new UsesMethod("java.util.Collection stream(..)", true),
                      new UsesMethod("java.util.stream.Stream collect(..)", true)),
                  and(
                      new UsesType("java.util.Iterator", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset builder(..)", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset.Builder addAll(..)", true),
                      new UsesMethod("com.google.common.collect.ImmutableMultiset.Builder build(..)", true)))),
          visitor);
    }
  }

  /**
   * Prefer {@link ImmutableMultiset#toImmutableMultiset()} over less idiomatic alternatives.
   */
  @NullMarked
  public static class StreamCollectToImmutableMultisetRecipe extends Recipe {
    public String getDisplayName() {
      return "Refaster template `ImmutableMultisetRules.StreamCollectToImmutableMultiset`";
    }

    public String getDescription() {
      return "Prefer `ImmutableMultiset#toImmutableMultiset()` over less idiomatic alternatives.";
    }

    /**
     * This rule turns `ImmutableMultiset.copyOf(stream.iterator())` into
     * `stream.collect(toImmutableMultiset())`, collecting directly from the stream instead of
     * copying through its iterator.
     */
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem,  ExecutionContext ctx) {
          if (before == null) {
            // `#{stream:any(Stream<T>)}` captures the receiver of `iterator()`, e.g. `names` in
            // `ImmutableMultiset.copyOf(names.iterator())`.
            before = JavaTemplate
                .builder("com.google.common.collect.ImmutableMultiset.copyOf(#{stream:any(java.util.stream.Stream<T>)}.iterator())")
                  .bindType("com.google.common.collect.ImmutableMultiset<T>")
                  .genericTypes("T")
                  .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                  .build();
          }
          Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate
                  .builder("#{stream:any(java.util.stream.Stream<T>)}.collect(com.google.common.collect.ImmutableMultiset.toImmutableMultiset())")
                    .bindType("com.google.common.collect.ImmutableMultiset<T>")
                    .genericTypes("T")
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                    .build();
            }
            // `STATIC_IMPORT_ALWAYS` is added to `SHORTEN_NAMES`, so the collector is written as a
            // statically imported `toImmutableMultiset()`. The example above therefore becomes
            // `names.collect(toImmutableMultiset())`.
            return embed(
                after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                getCursor(), ctx, SHORTEN_NAMES, STATIC_IMPORT_ALWAYS);
          }
          // On no match, the visit falls through to the superclass so nested calls are still
          // examined.
          return super.visitMethodInvocation(elem, ctx);
        }
      };
      // `iterator()` is matched on `BaseStream` because `Stream` inherits it from there. The
      // source must also reference `ImmutableMultiset`, `Stream` and `copyOf`, and must not
      // reference `BeforeTemplate` or `Semantics`.
      return check(
          and(
              new UsesType("com.google.common.collect.ImmutableMultiset", true),
              new UsesType("java.util.stream.Stream", true),
              new UsesMethod("com.google.common.collect.ImmutableMultiset copyOf(..)", true),
              new UsesMethod("java.util.stream.BaseStream iterator(..)", true),
              not(new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
