/*
 * Bundles seven OpenRewrite recipes that rewrite Guava ImmutableSetMultimap construction and
 * builder idioms into shorter equivalents. The outer recipe only lists the nested ones through
 * getRecipeList. Each nested recipe returns a visitor wrapped in Preconditions.check, so files
 * lacking the required types or methods are skipped before any tree matching. Inside a visitor,
 * before templates are compiled lazily on first visit because they need the ExecutionContext to
 * load the Guava classpath. They are then tried in a fixed order against the cursor; the first
 * match is replaced by the after template filled with the captured arguments, and otherwise the
 * visitor descends into child nodes.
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
 * Turns off every javac warning category for this class and for all of its nested recipe classes.
 */
@SuppressWarnings("all")
public class ImmutableSetMultimapRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`ImmutableSetMultimapRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to expressions dealing with `ImmutableSetMultimap`s.\n" + "[Source](https://error-prone.raltarel.tech/refasterrules/ImmutableSetMultimapRules).";
  }

  /**
   * Creates new recipe instances on each call; the composite runs its children in this list order,
   * so an earlier rule has already rewritten a file by the time a later one visits it.
   */
  @Override
  public List<Recipe> getRecipeList() {
    return Arrays.asList(
            new ImmutableSetMultimapBuilderRecipe(),
            new ImmutableSetMultimapOf0Recipe(),
            new ImmutableSetMultimapOf2Recipe(),
            new ImmutableSetMultimapOfEntryGetKeyEntryGetValueRecipe(),
            new ImmutableSetMultimapCopyOfRecipe(),
            new ImmutableSetMultimapCopyOfMultimapsTransformValuesWithFunctionRecipe(),
            new BuilderPutRecipe()
    );
  }

  /**
   * Rewrites `new ImmutableSetMultimap.Builder<>()` into `ImmutableSetMultimap.builder()`; it
   * hooks visitNewClass rather than visitMethodInvocation because the matched expression is a
   * constructor call.
   */
  @NullMarked
  public static class ImmutableSetMultimapBuilderRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `ImmutableSetMultimapRules.ImmutableSetMultimapBuilder`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ImmutableSetMultimap#builder()` over the associated constructor.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // getVisitor builds a new anonymous visitor per call, so the templates cached in its fields
      // belong to that visitor alone.
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // Both fields start null and are filled on first use, so parsing and compiling each
        // template happens once per visitor rather than once per visited node.
        JavaTemplate before;
        JavaTemplate after;

        public J visitNewClass(J.NewClass node, ExecutionContext ctx) {
          // Built here rather than in a field initializer because classpathFromResources needs the
          // ExecutionContext, which only arrives with a visit call.
          if (before == null) {
            // The diamond in the pattern plus bindType over the generic K and V lets a constructor
            // call with any type arguments match; the text is parsed against the Guava classes
            // loaded from the classpath resource named in the call.
            before = JavaTemplate.builder("new " + "com.google.common.collect.ImmutableSetMultimap.Builder<>" + "()").bindType("com.google.common.collect.ImmutableSetMultimap.Builder<K, V>").genericTypes("K","V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          // Declared outside the if so the assignment inside the condition can keep the matcher
          // for parameter lookups; this pattern captures nothing, so only find() is used here.
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              // The after template is compiled only once a match exists, so a visitor that never
              // matches never builds it.
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap.builder()").bindType("com.google.common.collect.ImmutableSetMultimap.Builder<K, V>").genericTypes("K","V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            // apply replaces the current node in place; embed then applies SHORTEN_NAMES, turning
            // the fully qualified ImmutableSetMultimap in the output into a simple name plus an
            // import. Example: `new ImmutableSetMultimap.Builder<String, Integer>()` becomes
            // `ImmutableSetMultimap.builder()`.
            return embed(after.apply(getCursor(), node.getCoordinates().replace()), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          // No match: delegating keeps the traversal going so constructor arguments and nested
          // expressions are still visited.
          return super.visitNewClass(node, ctx);
        }

      };
      // The visitor runs only on files that call a Builder constructor and reference neither the
      // Refaster BeforeTemplate annotation nor OpenRewrite's Semantics type, so source files that
      // define templates with those types are left untouched.
      return Preconditions.check(
        Preconditions.and(
          new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder <init>(..)", true),
          Preconditions.not(
            new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)
          ),
          Preconditions.not(
            new UsesType("org.openrewrite.java.template.Semantics", true)
          )
        ),
        visitor
      );
    }

  }

  /**
   * Replaces the empty builder chain `ImmutableSetMultimap.<K, V>builder().build()` with
   * `ImmutableSetMultimap.of()`.
   */
  @NullMarked
  public static class ImmutableSetMultimapOf0Recipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `ImmutableSetMultimapRules.ImmutableSetMultimapOf0`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ImmutableSetMultimap#of()` over less efficient alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        public J visitMethodInvocation(J.MethodInvocation node, ExecutionContext ctx) {
          // Lazily compiled on the first invocation visited, for the same reason as in the
          // constructor recipe: the classpath comes from the ExecutionContext.
          if (before == null) {
            // The pattern is the bare two-call chain, so a builder with a put or putAll between
            // builder() and build() has a different shape and does not match; genericTypes lets
            // any K and V fit.
            before = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap.<K, V>builder().build()").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          JavaTemplate.Matcher matcher;
          // Every method invocation is visited, including the inner builder() call; only the outer
          // build() node has the full chain shape, so the inner one falls through to super.
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap.of()").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            // Example: `ImmutableSetMultimap.<String, Long>builder().build()` is replaced by
            // `ImmutableSetMultimap.of()`; apply gets no extra arguments because the pattern
            // captures none.
            return embed(after.apply(getCursor(), node.getCoordinates().replace()), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          return super.visitMethodInvocation(node, ctx);
        }

      };
      // The file must reference the ImmutableSetMultimap type and call both builder() and
      // Builder.build(); missing any one of the three skips the visitor for that file.
      return Preconditions.check(
        Preconditions.and(
          new UsesType("com.google.common.collect.ImmutableSetMultimap", true),
          new UsesMethod("com.google.common.collect.ImmutableSetMultimap builder(..)", true),
          new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder build(..)", true),
          Preconditions.not(
            new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)
          ),
          Preconditions.not(
            new UsesType("org.openrewrite.java.template.Semantics", true)
          )
        ),
        visitor
      );
    }

  }

  /**
   * Replaces a builder chain with exactly one put(key, value) by the two-argument
   * `ImmutableSetMultimap.of`.
   */
  @NullMarked
  public static class ImmutableSetMultimapOf2Recipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `ImmutableSetMultimapRules.ImmutableSetMultimapOf2`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ImmutableSetMultimap#of(Object, Object)` over less efficient alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate before;
        JavaTemplate after;

        public J visitMethodInvocation(J.MethodInvocation node, ExecutionContext ctx) {
          if (before == null) {
            // #{k1:any(K)} and #{v1:any(V)} capture any key and value expressions; exactly one put
            // call may sit between builder() and build() for the chain to match.
            before = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap.<K, V>builder()" + ".put(#{k1:any(K)}, #{v1:any(V)})" + ".build()").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          JavaTemplate.Matcher matcher;
          // Only the outermost build() call carries the whole chain, so inner invocations such as
          // put(...) or builder() fail this check and are visited normally.
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap.of(#{k1:any(K)}, #{v1:any(V)})").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            // parameter(0) and parameter(1) are the captured key and value in pattern order and
            // fill the after template's two placeholders. Example: `builder().put("a", 1).build()`
            // gives "a" and 1, producing `ImmutableSetMultimap.of("a", 1)`.
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          return super.visitMethodInvocation(node, ctx);
        }

      };
      // Adds a put requirement on top of builder and build, so a file that only builds empty
      // multimaps never runs this visitor.
      return Preconditions.check(
        Preconditions.and(
          new UsesType("com.google.common.collect.ImmutableSetMultimap", true),
          new UsesMethod("com.google.common.collect.ImmutableSetMultimap builder(..)", true),
          new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder build(..)", true),
          new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder put(..)", true),
          Preconditions.not(
            new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)
          ),
          Preconditions.not(
            new UsesType("org.openrewrite.java.template.Semantics", true)
          )
        ),
        visitor
      );
    }

  }

  /**
   * Replaces a one-entry multimap built either through a builder or through a one-element stream
   * with `ImmutableSetMultimap.of(entry.getKey(), entry.getValue())`.
   */
  @NullMarked
  public static class ImmutableSetMultimapOfEntryGetKeyEntryGetValueRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `ImmutableSetMultimapRules.ImmutableSetMultimapOfEntryGetKeyEntryGetValue`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ImmutableSetMultimap#of(Object, Object)` over less efficient or more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // Two alternative patterns share one after template; whichever branch matches first builds
        // it, and both branches build the identical text, so either may reuse it.
        JavaTemplate beforeBuilderPutEntry;
        JavaTemplate beforeStreamOfEntry;
        JavaTemplate after;

        public J visitMethodInvocation(J.MethodInvocation node, ExecutionContext ctx) {
          if (beforeBuilderPutEntry == null) {
            // K2 extends K and V2 extends V let an entry whose type arguments are subtypes of the
            // builder's still match, for example a Map.Entry<Integer, String> put into a builder
            // typed <Number, CharSequence>.
            beforeBuilderPutEntry = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap.<K, V>builder()" + ".put(#{entry:any(java.util.Map.Entry<K2, V2>)})" + ".build()").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          JavaTemplate.Matcher matcher;
          // Tried before the stream pattern; the two shapes cannot both match the same node, so
          // the order only decides which template is compiled first.
          if ((matcher = beforeBuilderPutEntry.matcher(getCursor())).find()) {
            if (after == null) {
              // The after text names #{entry} twice, so the single captured entry expression is
              // printed at both the getKey() and getValue() sites. Example:
              // `builder().put(e).build()` becomes `ImmutableSetMultimap.of(e.getKey(),
              // e.getValue())`.
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap.of(#{entry:any(java.util.Map.Entry<K2, V2>)}.getKey(), #{entry}.getValue())").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            // Only parameter(0) is passed although the placeholder appears twice, because the bare
            // #{entry} reuses the value bound to the first, typed occurrence.
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          if (beforeStreamOfEntry == null) {
            // Matches `Stream.of(entry).collect(toImmutableSetMultimap(Map.Entry::getKey,
            // Map.Entry::getValue))`, a one-element stream collected into a multimap.
            beforeStreamOfEntry = JavaTemplate.builder("java.util.stream.Stream.of(#{entry:any(java.util.Map.Entry<K2, V2>)})" + ".collect(com.google.common.collect.ImmutableSetMultimap" + ".toImmutableSetMultimap(java.util.Map.Entry::getKey, java.util.Map.Entry::getValue))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          if ((matcher = beforeStreamOfEntry.matcher(getCursor())).find()) {
            // maybeRemoveImport drops an import only if nothing in the file still references it
            // after the rewrite, so the ImmutableSetMultimap import stays because the replacement
            // uses that type, while Stream and the static toImmutableSetMultimap import may go.
            maybeRemoveImport("java.util.stream.Stream");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap.toImmutableSetMultimap");
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap.of(#{entry:any(java.util.Map.Entry<K2, V2>)}.getKey(), #{entry}.getValue())").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          return super.visitMethodInvocation(node, ctx);
        }

      };
      // The shared part requires ImmutableSetMultimap and excludes template-defining files; the or
      // admits a file holding either the builder, put and build trio or the Stream, of, collect
      // and toImmutableSetMultimap set, one group per pattern.
      return Preconditions.check(
        Preconditions.and(
          new UsesType("com.google.common.collect.ImmutableSetMultimap", true),
          Preconditions.not(
            new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)
          ),
          Preconditions.not(
            new UsesType("org.openrewrite.java.template.Semantics", true)
          ),
          Preconditions.or(
            Preconditions.and(
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap builder(..)", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder build(..)", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder put(..)", true)
            ),
            Preconditions.and(
              new UsesType("java.util.stream.Stream", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap toImmutableSetMultimap(..)", true),
              new UsesMethod("java.util.stream.Stream collect(..)", true),
              new UsesMethod("java.util.stream.Stream of(..)", true)
            )
          )
        ),
        visitor
      );
    }

  }

  /**
   * Replaces five copying idioms with a single `ImmutableSetMultimap.copyOf` call over the
   * captured source expression.
   */
  @NullMarked
  public static class ImmutableSetMultimapCopyOfRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `ImmutableSetMultimapRules.ImmutableSetMultimapCopyOf`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ImmutableSetMultimap#copyOf(Iterable)` over less efficient or more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // Five before patterns are tried in field order and all rewrite to the same copyOf form,
        // so the shared after field is built identically in whichever branch matches first.
        JavaTemplate beforeCopyOfEntries;
        JavaTemplate beforeBuilderPutAllMultimap;
        JavaTemplate beforeBuilderPutAllIterable;
        JavaTemplate beforeStreamsStream;
        JavaTemplate beforeCollectionStream;
        JavaTemplate after;

        public J visitMethodInvocation(J.MethodInvocation node, ExecutionContext ctx) {
          if (beforeCopyOfEntries == null) {
            // Matches `ImmutableSetMultimap.copyOf(m.entries())` and captures the multimap
            // expression m itself rather than its entries view.
            beforeCopyOfEntries = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(#{entries:any(com.google.common.collect.Multimap<K2," + " V2>)}.entries())").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V","E extends java.util.Map.Entry<K2, V2>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          JavaTemplate.Matcher matcher;
          if ((matcher = beforeCopyOfEntries.matcher(getCursor())).find()) {
            // The Multimap import may have been needed only for the removed entries() call; it
            // stays if any other reference remains.
            maybeRemoveImport("com.google.common.collect.Multimap");
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(#{entries:any(java.lang.Iterable<E>)})").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V","E extends java.util.Map.Entry<K2, V2>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            // Example: `ImmutableSetMultimap.copyOf(m.entries())` becomes
            // `ImmutableSetMultimap.copyOf(m)`, with the captured m filling the single after
            // placeholder.
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          if (beforeBuilderPutAllMultimap == null) {
            // Matches a builder whose only content is one putAll of a Multimap; chains with
            // several putAll or put calls have a different shape and are not matched.
            beforeBuilderPutAllMultimap = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap.<K, V>builder()" + ".putAll(#{entries:any(com.google.common.collect.Multimap<K2, V2>)})" + ".build()").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V","E extends java.util.Map.Entry<K2, V2>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          if ((matcher = beforeBuilderPutAllMultimap.matcher(getCursor())).find()) {
            maybeRemoveImport("com.google.common.collect.Multimap");
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(#{entries:any(java.lang.Iterable<E>)})").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V","E extends java.util.Map.Entry<K2, V2>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            // Example: `ImmutableSetMultimap.<K, V>builder().putAll(m).build()` becomes
            // `ImmutableSetMultimap.copyOf(m)`.
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          if (beforeBuilderPutAllIterable == null) {
            // The same builder shape but with putAll of an Iterable whose element type E is a
            // Map.Entry with key and value types inside K and V.
            beforeBuilderPutAllIterable = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap.<K, V>builder()" + ".putAll(#{entries:any(java.lang.Iterable<E>)})" + ".build()").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V","E extends java.util.Map.Entry<K2, V2>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          // The matched code names no type beyond ImmutableSetMultimap, which the replacement
          // still uses, so this branch queues no import removal.
          if ((matcher = beforeBuilderPutAllIterable.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(#{entries:any(java.lang.Iterable<E>)})").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V","E extends java.util.Map.Entry<K2, V2>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          if (beforeStreamsStream == null) {
            // Matches `Streams.stream(iterable).collect(toImmutableSetMultimap(Map.Entry::getKey,
            // Map.Entry::getValue))`, which copies an iterable of entries through Guava's Streams
            // helper.
            beforeStreamsStream = JavaTemplate.builder("com.google.common.collect.Streams.stream(#{entries:any(java.lang" + ".Iterable<E>)})" + ".collect(com.google.common.collect.ImmutableSetMultimap" + ".toImmutableSetMultimap(java.util.Map.Entry::getKey, java.util" + ".Map.Entry::getValue))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V","E extends java.util.Map.Entry<K2, V2>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          if ((matcher = beforeStreamsStream.matcher(getCursor())).find()) {
            // Streams and the static collector import may become unused once the stream pipeline
            // is gone; ImmutableSetMultimap is kept while the copyOf call refers to it.
            maybeRemoveImport("com.google.common.collect.Streams");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap.toImmutableSetMultimap");
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(#{entries:any(java.lang.Iterable<E>)})").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V","E extends java.util.Map.Entry<K2, V2>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          if (beforeCollectionStream == null) {
            // Matches `collection.stream().collect(toImmutableSetMultimap(...))` where the
            // collection's elements are entries; the captured collection is then handed to copyOf
            // as an Iterable.
            beforeCollectionStream = JavaTemplate.builder("#{entries:any(java.util.Collection<E>)}" + ".stream()" + ".collect(com.google.common.collect.ImmutableSetMultimap" + ".toImmutableSetMultimap(java.util.Map.Entry::getKey, java.util" + ".Map.Entry::getValue))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V","E extends java.util.Map.Entry<K2, V2>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          if ((matcher = beforeCollectionStream.matcher(getCursor())).find()) {
            // java.util.Collection is queued because the rewritten code need not name it, though
            // the import survives if the type is still used elsewhere in the file.
            maybeRemoveImport("java.util.Collection");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap.toImmutableSetMultimap");
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(#{entries:any(java.lang.Iterable<E>)})").bindType("com.google.common.collect.ImmutableSetMultimap<K, V>").genericTypes("K","V","K2 extends K","V2 extends V","E extends java.util.Map.Entry<K2, V2>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          // None of the five patterns matched: continue into the children so nested expressions,
          // such as arguments of this call, can still be rewritten.
          return super.visitMethodInvocation(node, ctx);
        }

      };
      // Five alternatives mirror the pattern groups; the first two differ only in the added
      // Multimap type requirement, so any file passing the second also passes the first.
      return Preconditions.check(
        Preconditions.and(
          new UsesType("com.google.common.collect.ImmutableSetMultimap", true),
          Preconditions.not(
            new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)
          ),
          Preconditions.not(
            new UsesType("org.openrewrite.java.template.Semantics", true)
          ),
          Preconditions.or(
            Preconditions.and(
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap builder(..)", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder build(..)", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder putAll(..)", true)
            ),
            Preconditions.and(
              new UsesType("com.google.common.collect.Multimap", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap builder(..)", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder build(..)", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder putAll(..)", true)
            ),
            Preconditions.and(
              new UsesType("com.google.common.collect.Multimap", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap copyOf(..)", true),
              new UsesMethod("com.google.common.collect.Multimap entries(..)", true)
            ),
            Preconditions.and(
              new UsesType("com.google.common.collect.Streams", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap toImmutableSetMultimap(..)", true),
              new UsesMethod("com.google.common.collect.Streams stream(..)", true),
              new UsesMethod("java.util.stream.Stream collect(..)", true)
            ),
            Preconditions.and(
              new UsesType("java.util.Collection", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap toImmutableSetMultimap(..)", true),
              new UsesMethod("java.util.Collection stream(..)", true),
              new UsesMethod("java.util.stream.Stream collect(..)", true)
            )
          )
        ),
        visitor
      );
    }

  }

  /**
   * Replaces a stream pipeline that regroups a multimap's values through a function with
   * `ImmutableSetMultimap.copyOf(Multimaps.transformValues(multimap, function))`.
   */
  @NullMarked
  public static class ImmutableSetMultimapCopyOfMultimapsTransformValuesWithFunctionRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `ImmutableSetMultimapRules.ImmutableSetMultimapCopyOfMultimapsTransformValuesWithFunction`";
    }

    @Override
    public String getDescription() {
      return "Prefer an immutable copy of `Multimaps#transformValues(Multimap, com.google.common.base.Function)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        // One before field per way of obtaining the asMap view: the instance method and the static
        // Multimaps.asMap overloads for plain, list, set and sorted-set multimaps.
        JavaTemplate beforeInstanceAsMap;
        JavaTemplate beforeMultimapsAsMap;
        JavaTemplate beforeListMultimap;
        JavaTemplate beforeSetMultimap;
        JavaTemplate beforeSortedSetMultimap;
        JavaTemplate after;

        public J visitMethodInvocation(J.MethodInvocation node, ExecutionContext ctx) {
          if (beforeInstanceAsMap == null) {
            // Matches
            // `m.asMap().entrySet().stream().collect(flatteningToImmutableSetMultimap(Map.Entry::getKey,
            // e -> e.getValue().stream().map(f)))`. V1 extends S so f, a Function<S, T>, accepts
            // every value, and T extends V2 so its results fit the ImmutableSetMultimap<K, V2>
            // result.
            beforeInstanceAsMap = JavaTemplate.builder("#{fromMultimap:any(com.google.common.collect.Multimap<K, V1>)}" + ".asMap()" + ".entrySet()" + ".stream()" + ".collect(com.google.common.collect.ImmutableSetMultimap" + ".flatteningToImmutableSetMultimap(java.util.Map.Entry::getKey," + " (e)->e.getValue().stream().map(#{function:any(java.util" + ".function.Function<S, T>)})))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V2>").genericTypes("K","S","V1 extends S","V2","T extends V2").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          JavaTemplate.Matcher matcher;
          // Two captures come out of this match: parameter(0) is the multimap and parameter(1) the
          // function, in the order they appear in the pattern text.
          if ((matcher = beforeInstanceAsMap.matcher(getCursor())).find()) {
            // Several types used only by the stream pipeline may now be unreferenced; each import
            // is removed only if no other use remains in the file.
            maybeRemoveImport("java.util.function.Function");
            maybeRemoveImport("java.util.Map.Entry");
            maybeRemoveImport("java.util.Map");
            maybeRemoveImport("java.util.Collection");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap.flatteningToImmutableSetMultimap");
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(com.google.common.collect.Multimaps.transformValues" + "(#{fromMultimap:any(com.google.common.collect.Multimap<K, V1>)}," + " #{function:any(com.google.common.base.Function<S, T>)}))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V2>").genericTypes("K","S","V1 extends S","V2","T extends V2").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            // Example:
            // `m.asMap().entrySet().stream().collect(flatteningToImmutableSetMultimap(Map.Entry::getKey,
            // e -> e.getValue().stream().map(String::length)))` becomes
            // `ImmutableSetMultimap.copyOf(Multimaps.transformValues(m, String::length))`.
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          if (beforeMultimapsAsMap == null) {
            // The same pipeline, but the map view comes from the static Multimaps.asMap applied to
            // a plain Multimap.
            beforeMultimapsAsMap = JavaTemplate.builder("com.google.common.collect.Multimaps" + ".asMap(#{fromMultimap:any(com.google.common.collect.Multimap<K," + " V1>)})" + ".entrySet()" + ".stream()" + ".collect(com.google.common.collect.ImmutableSetMultimap" + ".flatteningToImmutableSetMultimap(java.util.Map.Entry::getKey," + " (e)->e.getValue().stream().map(#{function:any(java.util" + ".function.Function<S, T>)})))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V2>").genericTypes("K","S","V1 extends S","V2","T extends V2").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          if ((matcher = beforeMultimapsAsMap.matcher(getCursor())).find()) {
            maybeRemoveImport("java.util.function.Function");
            maybeRemoveImport("java.util.Map.Entry");
            maybeRemoveImport("java.util.Map");
            maybeRemoveImport("java.util.Collection");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap.flatteningToImmutableSetMultimap");
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(com.google.common.collect.Multimaps.transformValues" + "(#{fromMultimap:any(com.google.common.collect.Multimap<K, V1>)}," + " #{function:any(com.google.common.base.Function<S, T>)}))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V2>").genericTypes("K","S","V1 extends S","V2","T extends V2").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          if (beforeListMultimap == null) {
            // Multimaps.asMap has separate overloads for ListMultimap, SetMultimap and
            // SortedSetMultimap whose maps hold List, Set and SortedSet values, so each overload
            // gets its own pattern here and below.
            beforeListMultimap = JavaTemplate.builder("com.google.common.collect.Multimaps" + ".asMap(#{fromMultimap:any(com.google.common.collect.ListMultimap<K," + " V1>)})" + ".entrySet()" + ".stream()" + ".collect(com.google.common.collect.ImmutableSetMultimap" + ".flatteningToImmutableSetMultimap(java.util.Map.Entry::getKey," + " (e)->e.getValue().stream().map(#{function:any(java.util" + ".function.Function<S, T>)})))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V2>").genericTypes("K","S","V1 extends S","V2","T extends V2").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          if ((matcher = beforeListMultimap.matcher(getCursor())).find()) {
            // List goes with ListMultimap because the list-valued map type no longer appears once
            // the pipeline is replaced.
            maybeRemoveImport("com.google.common.collect.ListMultimap");
            maybeRemoveImport("java.util.function.Function");
            maybeRemoveImport("java.util.Map.Entry");
            maybeRemoveImport("java.util.Map");
            maybeRemoveImport("java.util.List");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap.flatteningToImmutableSetMultimap");
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(com.google.common.collect.Multimaps.transformValues" + "(#{fromMultimap:any(com.google.common.collect.Multimap<K, V1>)}," + " #{function:any(com.google.common.base.Function<S, T>)}))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V2>").genericTypes("K","S","V1 extends S","V2","T extends V2").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          if (beforeSetMultimap == null) {
            beforeSetMultimap = JavaTemplate.builder("com.google.common.collect.Multimaps" + ".asMap(#{fromMultimap:any(com.google.common.collect.SetMultimap<K," + " V1>)})" + ".entrySet()" + ".stream()" + ".collect(com.google.common.collect.ImmutableSetMultimap" + ".flatteningToImmutableSetMultimap(java.util.Map.Entry::getKey," + " (e)->e.getValue().stream().map(#{function:any(java.util" + ".function.Function<S, T>)})))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V2>").genericTypes("K","S","V1 extends S","V2","T extends V2").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          if ((matcher = beforeSetMultimap.matcher(getCursor())).find()) {
            // Mirrors the list branch for SetMultimap, queuing java.util.Set instead of List.
            maybeRemoveImport("com.google.common.collect.SetMultimap");
            maybeRemoveImport("java.util.function.Function");
            maybeRemoveImport("java.util.Map.Entry");
            maybeRemoveImport("java.util.Map");
            maybeRemoveImport("java.util.Set");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap.flatteningToImmutableSetMultimap");
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(com.google.common.collect.Multimaps.transformValues" + "(#{fromMultimap:any(com.google.common.collect.Multimap<K, V1>)}," + " #{function:any(com.google.common.base.Function<S, T>)}))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V2>").genericTypes("K","S","V1 extends S","V2","T extends V2").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          if (beforeSortedSetMultimap == null) {
            beforeSortedSetMultimap = JavaTemplate.builder("com.google.common.collect.Multimaps" + ".asMap(#{fromMultimap:any(com.google.common.collect.SortedSetMultimap<K," + " V1>)})" + ".entrySet()" + ".stream()" + ".collect(com.google.common.collect.ImmutableSetMultimap" + ".flatteningToImmutableSetMultimap(java.util.Map.Entry::getKey," + " (e)->e.getValue().stream().map(#{function:any(java.util" + ".function.Function<S, T>)})))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V2>").genericTypes("K","S","V1 extends S","V2","T extends V2").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          if ((matcher = beforeSortedSetMultimap.matcher(getCursor())).find()) {
            // Mirrors the list branch for SortedSetMultimap, queuing java.util.SortedSet.
            maybeRemoveImport("com.google.common.collect.SortedSetMultimap");
            maybeRemoveImport("java.util.function.Function");
            maybeRemoveImport("java.util.Map.Entry");
            maybeRemoveImport("java.util.Map");
            maybeRemoveImport("java.util.SortedSet");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap");
            maybeRemoveImport("com.google.common.collect.ImmutableSetMultimap.flatteningToImmutableSetMultimap");
            if (after == null) {
              after = JavaTemplate.builder("com.google.common.collect.ImmutableSetMultimap" + ".copyOf(com.google.common.collect.Multimaps.transformValues" + "(#{fromMultimap:any(com.google.common.collect.Multimap<K, V1>)}," + " #{function:any(com.google.common.base.Function<S, T>)}))").bindType("com.google.common.collect.ImmutableSetMultimap<K, V2>").genericTypes("K","S","V1 extends S","V2","T extends V2").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          // No pipeline shape matched, so the traversal continues into the invocation's children.
          return super.visitMethodInvocation(node, ctx);
        }

      };
      // Every alternative needs the shared pipeline types and calls listed first; the or then
      // admits a file using Multimap.asMap or one Multimaps.asMap overload together with its
      // matching value collection type.
      return Preconditions.check(
        Preconditions.and(
          new UsesType("com.google.common.collect.ImmutableSetMultimap", true),
          new UsesType("java.util.Map", true),
          new UsesType("java.util.Map.Entry", true),
          new UsesType("java.util.function.Function", true),
          new UsesMethod("com.google.common.collect.ImmutableSetMultimap flatteningToImmutableSetMultimap(..)", true),
          new UsesMethod("java.util.Collection stream(..)", true),
          new UsesMethod("java.util.Map entrySet(..)", true),
          new UsesMethod("java.util.Map.Entry getValue(..)", true),
          new UsesMethod("java.util.stream.Stream collect(..)", true),
          new UsesMethod("java.util.stream.Stream map(..)", true),
          Preconditions.not(
            new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)
          ),
          Preconditions.not(
            new UsesType("org.openrewrite.java.template.Semantics", true)
          ),
          Preconditions.or(
            Preconditions.and(
              new UsesType("com.google.common.collect.ListMultimap", true),
              new UsesType("com.google.common.collect.Multimaps", true),
              new UsesType("java.util.List", true),
              new UsesMethod("com.google.common.collect.Multimaps asMap(..)", true)
            ),
            Preconditions.and(
              new UsesType("com.google.common.collect.Multimap", true),
              new UsesType("com.google.common.collect.Multimaps", true),
              new UsesType("java.util.Collection", true),
              new UsesMethod("com.google.common.collect.Multimaps asMap(..)", true)
            ),
            Preconditions.and(
              new UsesType("com.google.common.collect.Multimap", true),
              new UsesType("java.util.Collection", true),
              new UsesMethod("com.google.common.collect.Multimap asMap(..)", true)
            ),
            Preconditions.and(
              new UsesType("com.google.common.collect.Multimaps", true),
              new UsesType("com.google.common.collect.SetMultimap", true),
              new UsesType("java.util.Set", true),
              new UsesMethod("com.google.common.collect.Multimaps asMap(..)", true)
            ),
            Preconditions.and(
              new UsesType("com.google.common.collect.Multimaps", true),
              new UsesType("com.google.common.collect.SortedSetMultimap", true),
              new UsesType("java.util.SortedSet", true),
              new UsesMethod("com.google.common.collect.Multimaps asMap(..)", true)
            )
          )
        ),
        visitor
      );
    }

  }

  /**
   * Rewrites two roundabout single-pair calls on an ImmutableSetMultimap.Builder into a plain
   * `put(key, value)`.
   */
  @NullMarked
  public static class BuilderPutRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `ImmutableSetMultimapRules.BuilderPut`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ImmutableSetMultimap.Builder#put(Object, Object)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
        JavaTemplate beforeBuilderPutEntry;
        JavaTemplate beforeBuilderPutAll;
        JavaTemplate after;

        public J visitMethodInvocation(J.MethodInvocation node, ExecutionContext ctx) {
          if (beforeBuilderPutEntry == null) {
            // Matches `builder.put(Map.entry(key, value))`, capturing the builder, the key and the
            // value as three separate parameters.
            beforeBuilderPutEntry = JavaTemplate.builder("#{builder:any(com" + ".google.common.collect.ImmutableSetMultimap.Builder<K," + " V>)}" + ".put(java.util.Map.entry(#{key:any(K)}, #{value:any(V)}))").bindType("com.google.common.collect.ImmutableSetMultimap.Builder<K, V>").genericTypes("K","V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          JavaTemplate.Matcher matcher;
          if ((matcher = beforeBuilderPutEntry.matcher(getCursor())).find()) {
            // Map was referenced only through Map.entry here; once that call disappears the import
            // may be unused and is then dropped.
            maybeRemoveImport("java.util.Map");
            if (after == null) {
              after = JavaTemplate.builder("#{builder:any(com.google.common" + ".collect.ImmutableSetMultimap.Builder<K, V>)}" + ".put(#{key:any(K)}, #{value:any(V)})").bindType("com.google.common.collect.ImmutableSetMultimap.Builder<K, V>").genericTypes("K","V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            // parameter(0), (1) and (2) are builder, key and value in pattern order. Example:
            // `b.put(Map.entry("a", 1))` becomes `b.put("a", 1)`.
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          if (beforeBuilderPutAll == null) {
            // Matches putAll with exactly one key and one value, the varargs form of
            // Builder.putAll carrying a single value, which put expresses directly.
            beforeBuilderPutAll = JavaTemplate.builder("#{builder:any(com" + ".google.common.collect.ImmutableSetMultimap.Builder<K," + " V>)}" + ".putAll(#{key:any(K)}, #{value:any(V)})").bindType("com.google.common.collect.ImmutableSetMultimap.Builder<K, V>").genericTypes("K","V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
          }

          if ((matcher = beforeBuilderPutAll.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate.builder("#{builder:any(com.google.common" + ".collect.ImmutableSetMultimap.Builder<K, V>)}" + ".put(#{key:any(K)}, #{value:any(V)})").bindType("com.google.common.collect.ImmutableSetMultimap.Builder<K, V>").genericTypes("K","V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")) .build();
            }
            // Example: `b.putAll("a", 1)` becomes `b.put("a", 1)`; a putAll with two or more
            // values has extra arguments and falls outside the pattern.
            return embed(after.apply(getCursor(), node.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)), getCursor(), ctx, EmbeddingOption.SHORTEN_NAMES);
          }
          return super.visitMethodInvocation(node, ctx);
        }

      };
      // Unlike the other recipes this one does not require the ImmutableSetMultimap type itself; a
      // file qualifies if it calls Builder.putAll, or uses Map together with both Builder.put and
      // Map.entry.
      return Preconditions.check(
        Preconditions.and(
          Preconditions.not(
            new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)
          ),
          Preconditions.not(
            new UsesType("org.openrewrite.java.template.Semantics", true)
          ),
          Preconditions.or(
            new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder putAll(..)", true),
            Preconditions.and(
              new UsesType("java.util.Map", true),
              new UsesMethod("com.google.common.collect.ImmutableSetMultimap.Builder put(..)", true),
              new UsesMethod("java.util.Map entry(..)", true)
            )
          )
        ),
        visitor
      );
    }

  }

}
