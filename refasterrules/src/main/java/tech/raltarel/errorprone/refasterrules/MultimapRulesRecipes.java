/*
 * Groups eight OpenRewrite recipes that replace roundabout Guava Multimap expressions with the
 * direct Multimap call, for example turning asMap().keySet() into keySet(). The outer recipe only
 * lists the sub-recipes. Each sub-recipe builds an anonymous visitor that, for every method
 * invocation it visits, lazily compiles one or more "before" JavaTemplates and tries them in order
 * against the current cursor. On the first match it applies an "after" template that reuses the
 * captured sub-expressions. Each visitor is wrapped by check, so it runs only on sources whose
 * type and method usage passes a precondition, and never on sources that reference Refaster's
 * BeforeTemplate annotation or OpenRewrite's template Semantics type.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.Preconditions.and;
import static org.openrewrite.Preconditions.check;
import static org.openrewrite.Preconditions.not;
import static org.openrewrite.Preconditions.or;
import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES;
import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS;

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
 * OpenRewrite recipes for refaster templates in:
 * tech.raltarel.errorprone.refasterrules.MultimapRules
 */
public class MultimapRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`MultimapRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to expressions dealing with `Multimap`s.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/MultimapRules).";
  }

  /**
   * A sub-recipe runs as part of this composite only if an instance of it appears in this list, so
   * a new rule class must also be added here.
   */
  @Override
  public List<Recipe> getRecipeList() {
    return Arrays.asList(
        new MultimapKeySetRecipe(),
        new MultimapIsEmptyRecipe(),
        new MultimapSizeRecipe(),
        new MultimapContainsKeyRecipe(),
        new MultimapContainsValueRecipe(),
        new MultimapGetRecipe(),
        new MultimapKeysStreamRecipe(),
        new MultimapValuesStreamRecipe());
  }

  /** Rewrites {@code multimap.asMap().keySet()} to {@code multimap.keySet()}. */
  @NullMarked
  public static class MultimapKeySetRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MultimapRules.MultimapKeySet`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Multimap#keySet()` over more contrived alternatives.";
    }

    /**
     * Builds a fresh visitor on each call, so the template fields below are cached per visitor
     * instance rather than shared between visitors. The visitor is wrapped in the precondition
     * built at the end of this method.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // AbstractRefasterJavaVisitor supplies embed, which inserts the applied template's result
      // into the tree with the chosen embedding options.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Both templates stay null until the first visit, because building them needs the
            // ExecutionContext that only the visit method receives.
            JavaTemplate before;
            JavaTemplate after;

            // The pattern's outermost node is the keySet() call, so each method invocation is
            // tested as a possible root of asMap().keySet().
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Built lazily on the first visited invocation, because classpathFromResources reads
              // the Guava classpath through ctx; the built template is then reused for every later
              // invocation.
              if (before == null) {
                // The any(Multimap<K, V>) placeholder matches an expression of Multimap type, with
                // K and V declared as free type variables by genericTypes. bindType gives the
                // expression's result type as Set<K>.
                before =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.asMap().keySet()")
                        .bindType("java.util.Set<K>")
                        .genericTypes("K", "V")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // find tests only the invocation at the cursor. For events.asMap().keySet() it
              // succeeds, and parameter 0 is the captured receiver events.
              if ((matcher = before.matcher(getCursor())).find()) {
                // The replacement template is compiled only after a first match, so sources with
                // no match never build it.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.keySet()")
                          .bindType("java.util.Set<K>")
                          .genericTypes("K", "V")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                // Replaces the whole matched invocation with multimap.keySet(), where the receiver
                // is the tree captured as parameter 0. SHORTEN_NAMES lets fully qualified names in
                // the inserted code become simple names. Returning here means children of the
                // replaced node are not visited by this call.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES);
              }
              // On no match, the default traversal descends into the receiver and arguments, so a
              // matching expression nested inside another call is still found.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Skips any source that lacks a Multimap or Set type or lacks calls to Multimap.asMap and
      // Map.keySet, so the visitor runs only where the pattern could occur. The two not clauses
      // keep sources that use Refaster's BeforeTemplate annotation or OpenRewrite's Semantics type
      // out of the rewrite.
      return check(
          and(
              new UsesType<>("com.google.common.collect.Multimap", true),
              new UsesType<>("java.util.Set", true),
              new UsesMethod<>("com.google.common.collect.Multimap asMap(..)", true),
              new UsesMethod<>("java.util.Map keySet(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Rewrites {@code isEmpty()} on a multimap's key set, keys, values or entries to {@code
   * multimap.isEmpty()}.
   */
  @NullMarked
  public static class MultimapIsEmptyRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MultimapRules.MultimapIsEmpty`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Multimap#isEmpty()` over more contrived alternatives.";
    }

    /**
     * Four source forms share one replacement. The visitor tests keySet, keys, values and entries
     * in that order and returns on the first match; a second call with the same cursor is never
     * tried.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // One before-template per source form. Each one is compiled only once control reaches
            // its test, so beforeEntriesIsEmpty is first built on an invocation that failed all
            // three earlier forms.
            JavaTemplate beforeKeySetIsEmpty;
            JavaTemplate beforeKeysIsEmpty;
            JavaTemplate beforeValuesIsEmpty;
            JavaTemplate beforeEntriesIsEmpty;
            // Shared by all four branches. Whichever branch matches first builds it, and the null
            // checks in the other branches then reuse that instance.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (beforeKeySetIsEmpty == null) {
                beforeKeySetIsEmpty =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.keySet().isEmpty()")
                        .genericTypes("K", "V")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Each of the four views is empty exactly when the multimap has no entries. For
              // m.keySet().isEmpty(), parameter 0 is m and the result is m.isEmpty().
              if ((matcher = beforeKeySetIsEmpty.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.isEmpty()")
                          .genericTypes("K", "V")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                // SIMPLIFY_BOOLEANS is passed because the rewritten expression is boolean-valued;
                // the non-boolean rules in this class pass only SHORTEN_NAMES.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    SIMPLIFY_BOOLEANS);
              }
              // keys() is a multiset holding one element per key-value pair, so it is empty under
              // the same condition as the multimap itself.
              if (beforeKeysIsEmpty == null) {
                beforeKeysIsEmpty =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.keys().isEmpty()")
                        .genericTypes("K", "V")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              if ((matcher = beforeKeysIsEmpty.matcher(getCursor())).find()) {
                // The same replacement is built here as in the keySet branch. The null check means
                // only the first matching branch compiles it.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.isEmpty()")
                          .genericTypes("K", "V")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    SIMPLIFY_BOOLEANS);
              }
              // values() holds one element per key-value pair and is empty only when the multimap
              // is.
              if (beforeValuesIsEmpty == null) {
                beforeValuesIsEmpty =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.values().isEmpty()")
                        .genericTypes("K", "V")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              if ((matcher = beforeValuesIsEmpty.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.isEmpty()")
                          .genericTypes("K", "V")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    SIMPLIFY_BOOLEANS);
              }
              // entries() is the last form tried. It is reached only when the keySet, keys and
              // values templates all failed for this invocation.
              if (beforeEntriesIsEmpty == null) {
                beforeEntriesIsEmpty =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.entries().isEmpty()")
                        .genericTypes("K", "V")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              if ((matcher = beforeEntriesIsEmpty.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.isEmpty()")
                          .genericTypes("K", "V")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    SIMPLIFY_BOOLEANS);
              }
              // None of the four forms matched, so the default traversal continues into nested
              // expressions.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The or clause admits a source that calls any one of the four view methods, while
      // Collection.isEmpty and the Multimap type are always required.
      return check(
          and(
              new UsesType<>("com.google.common.collect.Multimap", true),
              new UsesMethod<>("java.util.Collection isEmpty(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  new UsesMethod<>("com.google.common.collect.Multimap entries(..)", true),
                  new UsesMethod<>("com.google.common.collect.Multimap keySet(..)", true),
                  new UsesMethod<>("com.google.common.collect.Multimap keys(..)", true),
                  new UsesMethod<>("com.google.common.collect.Multimap values(..)", true))),
          visitor);
    }
  }

  /** Rewrites {@code multimap.values().size()} to {@code multimap.size()}. */
  @NullMarked
  public static class MultimapSizeRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MultimapRules.MultimapSize`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Multimap#size()` over more contrived alternatives.";
    }

    /**
     * Only the values() form is rewritten, because its size counts pairs. For {a=[1,2], b=[3]},
     * values().size() and size() are both 3, while keySet().size() is 2 and so would not be
     * equivalent.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // The result is an int, so no bindType is declared here, unlike the Set-,
              // Collection- and Stream-typed templates elsewhere in this class.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.values().size()")
                        .genericTypes("K", "V")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // A match captures only the multimap, as parameter 0. For m.values().size() the
              // replacement is m.size().
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.size()")
                          .genericTypes("K", "V")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                // Only names are shortened; there is no boolean to simplify in a size expression.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires calls to both Multimap.values and Collection.size before the visitor runs.
      return check(
          and(
              new UsesType<>("com.google.common.collect.Multimap", true),
              new UsesMethod<>("com.google.common.collect.Multimap values(..)", true),
              new UsesMethod<>("java.util.Collection size(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Rewrites {@code contains(key)} on a multimap's key set or keys to {@code
   * multimap.containsKey(key)}.
   */
  @NullMarked
  public static class MultimapContainsKeyRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MultimapRules.MultimapContainsKey`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Multimap#containsKey(Object)` over more contrived alternatives.";
    }

    /**
     * Two source forms, keySet().contains and keys().contains, map to one containsKey call. They
     * are tried in that order and the first match wins.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Compiled on demand like the other before-templates. Its key placeholder uses a
            // separate type variable T, so a key expression of any type can match.
            JavaTemplate beforeKeySetContains;
            JavaTemplate beforeKeysContains;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // T is declared as a third generic type so the key placeholder is not tied to K,
              // since contains accepts any Object.
              if (beforeKeySetContains == null) {
                beforeKeySetContains =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.keySet().contains(#{key:any(T)})")
                        .genericTypes("K", "V", "T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Placeholders are numbered in order of appearance: parameter 0 is the multimap and
              // parameter 1 the key. For m.keySet().contains(k) the replacement is
              // m.containsKey(k).
              if ((matcher = beforeKeySetContains.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.containsKey(#{key:any(T)})")
                          .genericTypes("K", "V", "T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                // The captured trees must be passed in the same order as the replacement's
                // placeholders, multimap first and key second.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    SIMPLIFY_BOOLEANS);
              }
              // keys().contains(k) is true exactly when k has at least one value, which is the
              // same condition containsKey tests.
              if (beforeKeysContains == null) {
                beforeKeysContains =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.keys().contains(#{key:any(T)})")
                        .genericTypes("K", "V", "T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              // Reached only after the keySet form failed. It reuses the after template if the
              // keySet branch already built it.
              if ((matcher = beforeKeysContains.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.containsKey(#{key:any(T)})")
                          .genericTypes("K", "V", "T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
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
                    SIMPLIFY_BOOLEANS);
              }
              // Neither form matched, so the default traversal visits nested invocations.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The or clause accepts sources that call either keySet or keys; Collection.contains and the
      // Multimap type are required in every case.
      return check(
          and(
              new UsesType<>("com.google.common.collect.Multimap", true),
              new UsesMethod<>("java.util.Collection contains(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  new UsesMethod<>("com.google.common.collect.Multimap keySet(..)", true),
                  new UsesMethod<>("com.google.common.collect.Multimap keys(..)", true))),
          visitor);
    }
  }

  /** Rewrites {@code multimap.values().contains(value)} to {@code multimap.containsValue(value)}. */
  @NullMarked
  public static class MultimapContainsValueRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MultimapRules.MultimapContainsValue`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Multimap#containsValue(Object)` over more contrived alternatives.";
    }

    /**
     * A single form, values().contains(value), is rewritten to containsValue(value). Both are true
     * exactly when some key-value pair holds that value.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // As with the key templates, the value placeholder uses its own type variable T
              // rather than V, so a value expression of any type matches.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.values().contains(#{value:any(T)})")
                        .genericTypes("K", "V", "T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Parameter 0 is the multimap and parameter 1 the searched value. For
              // m.values().contains(x) the replacement is m.containsValue(x).
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.containsValue(#{value:any(T)})")
                          .genericTypes("K", "V", "T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                // Both captured trees are passed in placeholder order, and booleans are simplified
                // because the result is a boolean.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES,
                    SIMPLIFY_BOOLEANS);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires calls to both Multimap.values and Collection.contains before the visitor runs.
      return check(
          and(
              new UsesType<>("com.google.common.collect.Multimap", true),
              new UsesMethod<>("com.google.common.collect.Multimap values(..)", true),
              new UsesMethod<>("java.util.Collection contains(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Rewrites {@code multimap.asMap().get(key)} and {@code Multimaps.asMap(multimap).get(key)} to
   * {@code multimap.get(key)}.
   */
  @NullMarked
  public static class MultimapGetRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Prefer `Multimap#get(Object)` over more contrived alternatives";
    }

    @Override
    public String getDescription() {
      return "<strong>Warning:</strong> this rewrite rule is not completely behavior preserving: the\n"
          + " original code will yield `null` for unknown keys, while the replacement code will return\n"
          + " an empty collection for unknown keys.";
    }

    /**
     * Two source forms, the instance call asMap().get(key) and the static helper
     * Multimaps.asMap(multimap).get(key), map to one get(key) call. The instance form is tried
     * first.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // The key placeholder here is typed K, unlike the contains templates, which use a
            // separate T. bindType fixes the result as Collection<V>.
            JavaTemplate beforeAsMapGet;
            JavaTemplate beforeMultimapsAsMapGet;
            // Shared by both branches and built by whichever branch matches first.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (beforeAsMapGet == null) {
                // Matches a Map.get call on the map view returned by asMap, capturing the multimap
                // as parameter 0 and the key as parameter 1.
                beforeAsMapGet =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.asMap().get(#{key:any(K)})")
                        .bindType("java.util.Collection<V>")
                        .genericTypes("K", "V")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // For m.asMap().get(k), parameter 0 is m and parameter 1 is k, and the replacement
              // is m.get(k).
              if ((matcher = beforeAsMapGet.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.get(#{key:any(K)})")
                          .bindType("java.util.Collection<V>")
                          .genericTypes("K", "V")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                // Only names are shortened; the Collection result needs no boolean simplification.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES);
              }
              // The static helper is written fully qualified in the template, so it resolves
              // without relying on an import in the template's own code.
              if (beforeMultimapsAsMapGet == null) {
                beforeMultimapsAsMapGet =
                    JavaTemplate.builder(
                            "com.google.common.collect.Multimaps.asMap(#{multimap:any(com.google.common.collect.Multimap<K, V>)}).get(#{key:any(K)})")
                        .bindType("java.util.Collection<V>")
                        .genericTypes("K", "V")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              // Here parameter 0 is the argument passed to Multimaps.asMap, and parameter 1 is the
              // key passed to get.
              if ((matcher = beforeMultimapsAsMapGet.matcher(getCursor())).find()) {
                // Asks for the Multimaps import to be removed. maybeRemoveImport keeps the import
                // if the source still uses Multimaps elsewhere after the rewrite.
                maybeRemoveImport("com.google.common.collect.Multimaps");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.get(#{key:any(K)})")
                          .bindType("java.util.Collection<V>")
                          .genericTypes("K", "V")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                // The replacement no longer mentions Multimaps, which is why the import cleanup
                // above is queued before the tree is changed.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES);
              }
              // Neither form matched, so nested invocations are still visited.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Both branches need Map.get, Collection and Multimap. The or clause then requires either
      // Multimap.asMap, or both the Multimaps type and a call to its static asMap.
      return check(
          and(
              new UsesType<>("com.google.common.collect.Multimap", true),
              new UsesType<>("java.util.Collection", true),
              new UsesMethod<>("java.util.Map get(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              or(
                  new UsesMethod<>("com.google.common.collect.Multimap asMap(..)", true),
                  and(
                      new UsesType<>("com.google.common.collect.Multimaps", true),
                      new UsesMethod<>("com.google.common.collect.Multimaps asMap(..)", true)))),
          visitor);
    }
  }

  /**
   * Rewrites {@code multimap.entries().stream().map(Entry::getKey)} to {@code
   * multimap.keys().stream()}.
   */
  @NullMarked
  public static class MultimapKeysStreamRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MultimapRules.MultimapKeysStream`";
    }

    @Override
    public String getDescription() {
      return "Prefer `multimap.keys().stream()` over more contrived alternatives.";
    }

    /**
     * Rewrites a stream that maps each entry to its key into a stream over keys(). Both yield one
     * key per key-value pair, so for {a=[1,2], b=[3]} both contain a twice and b once.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // The method reference is written as java.util.Map.Entry::getKey, so the match
              // depends on the reference resolving to Map.Entry's getKey rather than on a lambda.
              // bindType gives the result as Stream<K>.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.entries().stream().map(java.util.Map.Entry::getKey)")
                        .bindType("java.util.stream.Stream<K>")
                        .genericTypes("K", "V")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Only the multimap is captured, as parameter 0. For
              // m.entries().stream().map(Map.Entry::getKey) the replacement is m.keys().stream().
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.keys().stream()")
                          .bindType("java.util.stream.Stream<K>")
                          .genericTypes("K", "V")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                // Replaces the outer map(...) invocation, which is the root of the whole matched
                // chain, so the entries() and stream() calls go with it.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // All three calls in the chain, Multimap.entries, Collection.stream and Stream.map, plus the
      // Multimap and Stream types, must be present before the visitor runs.
      return check(
          and(
              new UsesType<>("com.google.common.collect.Multimap", true),
              new UsesType<>("java.util.stream.Stream", true),
              new UsesMethod<>("com.google.common.collect.Multimap entries(..)", true),
              new UsesMethod<>("java.util.Collection stream(..)", true),
              new UsesMethod<>("java.util.stream.Stream map(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Rewrites {@code multimap.entries().stream().map(Entry::getValue)} to {@code
   * multimap.values().stream()}.
   */
  @NullMarked
  public static class MultimapValuesStreamRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MultimapRules.MultimapValuesStream`";
    }

    @Override
    public String getDescription() {
      return "Prefer `multimap.values().stream()` over more contrived alternatives.";
    }

    /**
     * Same shape as the keys rule but maps each entry to its value. values() also holds one
     * element per pair, so for {a=[1,2], b=[3]} both streams yield 1, 2 and 3.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Matches only the Map.Entry::getValue method reference. bindType gives the result
              // as Stream<V>, matching the Stream<V> returned by values().stream().
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.entries().stream().map(java.util.Map.Entry::getValue)")
                        .bindType("java.util.stream.Stream<V>")
                        .genericTypes("K", "V")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // For m.entries().stream().map(Map.Entry::getValue), parameter 0 is m and the
              // replacement is m.values().stream().
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{multimap:any(com.google.common.collect.Multimap<K, V>)}.values().stream()")
                          .bindType("java.util.stream.Stream<V>")
                          .genericTypes("K", "V")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "guava-33"))
                          .build();
                }
                // The outer map(...) call is the node replaced, taking the whole three-call chain
                // with it.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Uses the same precondition as the keys-stream rule, since both source forms use the same
      // types and the same three method calls.
      return check(
          and(
              new UsesType<>("com.google.common.collect.Multimap", true),
              new UsesType<>("java.util.stream.Stream", true),
              new UsesMethod<>("com.google.common.collect.Multimap entries(..)", true),
              new UsesMethod<>("java.util.Collection stream(..)", true),
              new UsesMethod<>("java.util.stream.Stream map(..)", true),
              not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
