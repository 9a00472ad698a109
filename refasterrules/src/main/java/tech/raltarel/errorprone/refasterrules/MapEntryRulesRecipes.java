/*
 * Defines an OpenRewrite composite recipe whose five nested recipes rewrite `Map.Entry` code:
 * entry construction through Guava `Maps.immutableEntry` or `new
 * AbstractMap.SimpleImmutableEntry<>` becomes `Map.entry`, and `Comparator.comparing` over
 * `Map.Entry::getKey`/`getValue`, or `comparingByKey`/`comparingByValue(naturalOrder())`, becomes
 * the matching `Map.Entry` factory. Each nested recipe's `getVisitor` builds an
 * `AbstractRefasterJavaVisitor` whose `JavaTemplate` fields start null and are built on first use,
 * then reused by every later node that visitor sees. A visit tries the "before" templates in a
 * fixed order, and the first match has its captured arguments passed to the "after" template and
 * the result embedded in the tree. `Preconditions.check` wraps each visitor so it runs only on
 * sources that pass that recipe's type and method filter.
 */
package tech.raltarel.errorprone.refasterrules;

import java.util.Arrays;
import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;

/**
 * The outer recipe has no visitor of its own; it exists to group the five nested recipes under one
 * display name, and running it runs the recipes returned by `getRecipeList`.
 */
@SuppressWarnings("all")
public class MapEntryRulesRecipes extends Recipe {
    @Override
    public String getDisplayName() {
        return "`MapEntryRules` Refaster recipes";
    }

    @Override
    public String getDescription() {
        return "Refaster rules related to expressions dealing with `Map.Entry` instances.\n"
               + "[Source](https://error-prone.raltarel.tech/refasterrules/MapEntryRules).";
    }

    @Override
    public List<Recipe> getRecipeList() {
        // A new list with new recipe instances is built on each call; `Arrays.asList` gives a
        // fixed-size list, so callers cannot add or remove entries from it.
        return Arrays.asList(
                new MapEntryRulesRecipes.MapEntryRecipe(),
                new MapEntryRulesRecipes.ComparingByKeyRecipe(),
                new MapEntryRulesRecipes.ComparingByKeyWithComparatorRecipe(),
                new MapEntryRulesRecipes.ComparingByValueRecipe(),
                new MapEntryRulesRecipes.ComparingByValueWithComparatorRecipe()
        );
    }

    /**
     * Rewrites two ways of building an entry into `Map.entry(k, v)`; as the description string
     * says, the result rejects null keys and values and is not `Serializable`, so the rewrite can
     * change runtime behaviour where nulls or serialization occur.
     */
    @org.jspecify.annotations.NullMarked
    public static class MapEntryRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Prefer `Map#entry(Object, Object)` over non-JDK alternatives or the associated constructor";
        }
    
        @Override
        public String getDescription() {
            return "<strong>Warning:</strong> while both `Maps#immutableEntry(Object, Object)` and `AbstractMap.SimpleImmutableEntry` allow `null` keys and values, the preferred `Map#entry(Object, Object)` variant does not. Moreover, the `Map.Entry` instances produced\n by the former approaches are `java.io.Serializable`, while this does not hold for the\n object returned by the preferred approach.";
        }
    
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            // One visitor instance is created per `getVisitor` call, so the three template fields
            // below are shared by `visitMethodInvocation` and `visitNewClass` of that instance and
            // are compiled at most once each per visitor.
            final AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Built with a parser whose classpath comes from the context's `guava-33`
                // resource, so that `com.google.common.collect.Maps` is type-attributed in the
                // template; without type information the matcher could not compare it with the
                // visited call.
                JavaTemplate beforeGuava;
                // Also built with the Guava classpath parser, though its pattern names only JDK
                // types.
                JavaTemplate beforeSimple;
                // Single "after" template used by both match branches in both visit methods;
                // whichever branch matches first builds it.
                JavaTemplate after;
            
                @java.lang.Override
                public org.openrewrite.java.tree.J visitMethodInvocation(org.openrewrite.java.tree.J.MethodInvocation elem, org.openrewrite.ExecutionContext ctx) {
                    JavaTemplate.Matcher matcher;
                    // Built lazily inside the visit because the classpath lookup needs the
                    // `ExecutionContext`, which exists only while a visit is running.
                    if (beforeGuava == null) {
                        beforeGuava = JavaTemplate.builder("com.google.common.collect.Maps.immutableEntry(#{k:any(K)}, #{v:any(V)})").bindType("java.util.Map.Entry<K, V>").genericTypes("K", "V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")).build();
                    }
                    // `find()` checks the node under the cursor against the pattern; on success
                    // the matcher holds the two captured expressions in template order, index 0
                    // for `k` and index 1 for `v`.
                    if ((matcher = beforeGuava.matcher(getCursor())).find()) {
                        // Schedules removal of the `Maps` import; it is removed only if nothing
                        // else in the file still refers to `Maps` after the rewrite.
                        maybeRemoveImport("com.google.common.collect.Maps");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Map.entry(#{k:any(K)}, #{v:any(V)})").bindType("java.util.Map.Entry<K, V>").genericTypes("K", "V").build();
                        }
                        // The "after" template is written with the fully qualified
                        // `java.util.Map.entry`; `SHORTEN_NAMES` turns that into `Map.entry` with
                        // an import, so `Maps.immutableEntry("a", 1)` ends up as `Map.entry("a",
                        // 1)` with the argument expressions carried over unchanged.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        matcher.parameter(0), matcher.parameter(1)
                                ),
                                getCursor(),
                                ctx,
                            AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
                    }
                    if (beforeSimple == null) {
                        beforeSimple = JavaTemplate.builder("new java.util.AbstractMap.SimpleImmutableEntry<>(#{k:any(K)}, #{v:any(V)})").bindType("java.util.Map.Entry<K, V>").genericTypes("K", "V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")).build();
                    }
                    // Matches `new AbstractMap.SimpleImmutableEntry<>(k, v)` with any key and
                    // value expressions; parameter 0 and 1 are again the key and value, passed
                    // straight into `Map.entry`.
                    if ((matcher = beforeSimple.matcher(getCursor())).find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Map.entry(#{k:any(K)}, #{v:any(V)})").bindType("java.util.Map.Entry<K, V>").genericTypes("K", "V").build();
                        }
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        matcher.parameter(0), matcher.parameter(1)
                                ),
                                getCursor(),
                                ctx,
                            AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
                    }
                    // With no match, delegating to the superclass keeps the traversal going into
                    // child nodes, so an entry built inside an argument of this call can still be
                    // rewritten.
                    return super.visitMethodInvocation(elem, ctx);
                }
            
                @java.lang.Override
                public org.openrewrite.java.tree.J visitNewClass(org.openrewrite.java.tree.J.NewClass elem, org.openrewrite.ExecutionContext ctx) {
                    JavaTemplate.Matcher matcher;
                    if (beforeGuava == null) {
                        beforeGuava = JavaTemplate.builder("com.google.common.collect.Maps.immutableEntry(#{k:any(K)}, #{v:any(V)})").bindType("java.util.Map.Entry<K, V>").genericTypes("K", "V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")).build();
                    }
                    // Tried first here too, keeping the same order of checks as the
                    // method-invocation visit.
                    if ((matcher = beforeGuava.matcher(getCursor())).find()) {
                        maybeRemoveImport("com.google.common.collect.Maps");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Map.entry(#{k:any(K)}, #{v:any(V)})").bindType("java.util.Map.Entry<K, V>").genericTypes("K", "V").build();
                        }
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        matcher.parameter(0), matcher.parameter(1)
                                ),
                                getCursor(),
                                ctx,
                            AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
                    }
                    if (beforeSimple == null) {
                        beforeSimple = JavaTemplate.builder("new java.util.AbstractMap.SimpleImmutableEntry<>(#{k:any(K)}, #{v:any(V)})").bindType("java.util.Map.Entry<K, V>").genericTypes("K", "V").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33")).build();
                    }
                    // The branch expected to match constructor calls;
                    // `elem.getCoordinates().replace()` replaces the whole `new` expression with
                    // the `Map.entry` call.
                    if ((matcher = beforeSimple.matcher(getCursor())).find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Map.entry(#{k:any(K)}, #{v:any(V)})").bindType("java.util.Map.Entry<K, V>").genericTypes("K", "V").build();
                        }
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        matcher.parameter(0), matcher.parameter(1)
                                ),
                                getCursor(),
                                ctx,
                            AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
                    }
                    // No rewrite: the default traversal continues so nested expressions, such as
                    // constructor arguments, are still visited.
                    return super.visitNewClass(elem, ctx);
                }
            };
            // The visitor runs only on sources that neither use the Refaster `BeforeTemplate`
            // annotation nor the OpenRewrite `Semantics` type, and that either call the
            // `SimpleImmutableEntry` constructor or both use the `Maps` type and call
            // `immutableEntry`; other sources are left untouched without walking the visitor.
            return Preconditions.check(
                Preconditions.and(
            	Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
            	Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                Preconditions.or(
                    new UsesMethod<>("java.util.AbstractMap.SimpleImmutableEntry <init>(..)", true),
                    Preconditions.and(
                        new UsesType<>("com.google.common.collect.Maps", true),
                        new UsesMethod<>("com.google.common.collect.Maps immutableEntry(..)", true)
                    )
                )
                ),
            visitor
            );    
        }     
    }

    /**
     * Rewrites `Comparator.comparing(Map.Entry::getKey)` and
     * `Map.Entry.comparingByKey(Comparator.naturalOrder())` into `Map.Entry.comparingByKey()`.
     */
    @org.jspecify.annotations.NullMarked
    public static class ComparingByKeyRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `MapEntryRules.ComparingByKey`";
        }
    
        @Override
        public String getDescription() {
            return "Prefer `Map.Entry#comparingByKey()` over more verbose alternatives.";
        }
    
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            final AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate beforeMethodRef;
                JavaTemplate beforeNaturalOrder;
                JavaTemplate after;
            
                @java.lang.Override
                public org.openrewrite.java.tree.J visitMethodInvocation(org.openrewrite.java.tree.J.MethodInvocation elem, org.openrewrite.ExecutionContext ctx) {
                    JavaTemplate.Matcher matcher;
                    if (beforeMethodRef == null) {
                        // The bound `K extends Comparable<? super K>` means only entries whose key
                        // type is comparable to itself match; `V` is unconstrained. The pattern
                        // has no placeholders, so nothing is captured.
                        beforeMethodRef = JavaTemplate.builder("java.util.Comparator.comparing(java.util.Map.Entry::getKey)").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K extends java.lang.Comparable<? super K>", "V").build();
                    }
                    if ((matcher = beforeMethodRef.matcher(getCursor())).find()) {
                        // Both the type import and the static import of `comparing` are
                        // candidates, since the source may call it either as
                        // `Comparator.comparing(...)` or as a bare `comparing(...)`; each is
                        // removed only if unused afterwards.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparing");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Map.Entry.comparingByKey()").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K extends java.lang.Comparable<? super K>", "V").build();
                        }
                        // `apply` gets no arguments because the replacement takes none;
                        // `STATIC_IMPORT_ALWAYS` asks `embed` to use a static import for the
                        // inserted method, so `Comparator.comparing(Map.Entry::getKey)` becomes
                        // `comparingByKey()`.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace()
                                ),
                                getCursor(),
                                ctx,
                            AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES, AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    // Checked only when the method-reference form did not match; the outer
                    // `comparingByKey(...)` call is the node matched, with `naturalOrder()` as its
                    // argument.
                    if (beforeNaturalOrder == null) {
                        beforeNaturalOrder = JavaTemplate.builder("java.util.Map.Entry.comparingByKey(java.util.Comparator.naturalOrder())").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K extends java.lang.Comparable<? super K>", "V").build();
                    }
                    if ((matcher = beforeNaturalOrder.matcher(getCursor())).find()) {
                        maybeRemoveImport("java.util.Comparator");
                        // The `naturalOrder` static import may be dropped here, while the
                        // `comparingByKey` import is still needed by the replacement.
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Map.Entry.comparingByKey()").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K extends java.lang.Comparable<? super K>", "V").build();
                        }
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace()
                                ),
                                getCursor(),
                                ctx,
                            AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES, AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    // No match: the default traversal visits arguments and receivers, where a
                    // nested comparator expression may still match.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires the `Comparator` type, excludes template sources, and then needs either a
            // `comparing` call or both a `naturalOrder` call and a `comparingByKey` call, the pair
            // the second pattern is built from.
            return Preconditions.check(
                Preconditions.and(
        	    new UsesType<>("java.util.Comparator", true),
        	    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
            	    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                    Preconditions.or(
                        new UsesMethod<>("java.util.Comparator comparing(..)", true),
                        Preconditions.and(
                            new UsesMethod<>("java.util.Comparator naturalOrder(..)", true),
	                    new UsesMethod<>("java.util.Map.Entry comparingByKey(..)", true)
                        )
                    )
                ),
                    visitor
        	);
        }
    }

    /**
     * Rewrites `Comparator.comparing(Map.Entry::getKey, cmp)` into
     * `Map.Entry.comparingByKey(cmp)`, keeping the caller's comparator expression.
     */
    @org.jspecify.annotations.NullMarked
    public static class ComparingByKeyWithComparatorRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `MapEntryRules.ComparingByKeyWithComparator`";
        }
    
        @Override
        public String getDescription() {
            return "Prefer `Map.Entry#comparingByKey(Comparator)` over more verbose alternatives.";
        }
    
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            final AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
            
                @java.lang.Override
                public org.openrewrite.java.tree.J visitMethodInvocation(org.openrewrite.java.tree.J.MethodInvocation elem, org.openrewrite.ExecutionContext ctx) {
                    JavaTemplate.Matcher matcher;
                    if (before == null) {
                        // The generic types let `cmp` be a comparator of `C` with the key type `K
                        // extends C`, so a comparator over a supertype of the key still matches;
                        // `cmp` is the only placeholder.
                        before = JavaTemplate.builder("java.util.Comparator.comparing(java.util.Map.Entry::getKey, #{cmp:any(java.util.Comparator<C>)})").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K extends C", "V", "C").build();
                    }
                    if ((matcher = before.matcher(getCursor())).find()) {
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparing");
                        if (after == null) {
                            // Uses the same `cmp` placeholder and bounds as the "before" pattern,
                            // so the expression captured there fits the replacement's parameter.
                            after = JavaTemplate.builder("java.util.Map.Entry.comparingByKey(#{cmp:any(java.util.Comparator<C>)})").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K extends C", "V", "C").build();
                        }
                        // Parameter 0 is the captured comparator; for example
                        // `Comparator.comparing(Map.Entry::getKey, Comparator.reverseOrder())`
                        // becomes `comparingByKey(Comparator.reverseOrder())`, the argument text
                        // kept as written.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        matcher.parameter(0)
                                ),
                                getCursor(),
                                ctx,
                            AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES, AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // With a single "before" pattern, the filter simply requires both the `Comparator`
            // type and a `comparing` call, alongside the usual exclusion of template sources.
            return Preconditions.check(
                Preconditions.and(
        	    new UsesType<>("java.util.Comparator", true),
        	    new UsesMethod<>("java.util.Comparator comparing(..)", true),
        	    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
            	    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
                ),
                    visitor
        	);
        }
    }

    /**
     * Value-side counterpart of the key recipe: `Comparator.comparing(Map.Entry::getValue)` and
     * `Map.Entry.comparingByValue(Comparator.naturalOrder())` both become
     * `Map.Entry.comparingByValue()`.
     */
    @org.jspecify.annotations.NullMarked
    public static class ComparingByValueRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `MapEntryRules.ComparingByValue`";
        }
    
        @Override
        public String getDescription() {
            return "Prefer `Map.Entry#comparingByValue()` over more verbose alternatives.";
        }
    
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            final AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate beforeMethodRef;
                JavaTemplate beforeNaturalOrder;
                JavaTemplate after;
            
                @java.lang.Override
                public org.openrewrite.java.tree.J visitMethodInvocation(org.openrewrite.java.tree.J.MethodInvocation elem, org.openrewrite.ExecutionContext ctx) {
                    JavaTemplate.Matcher matcher;
                    if (beforeMethodRef == null) {
                        // Here the comparable bound is on `V` and `K` is free, the reverse of the
                        // key recipe, so only entries with self-comparable values match.
                        beforeMethodRef = JavaTemplate.builder("java.util.Comparator.comparing(java.util.Map.Entry::getValue)").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K", "V extends java.lang.Comparable<? super V>").build();
                    }
                    if ((matcher = beforeMethodRef.matcher(getCursor())).find()) {
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparing");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Map.Entry.comparingByValue()").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K", "V extends java.lang.Comparable<? super V>").build();
                        }
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace()
                                ),
                                getCursor(),
                                ctx,
                            AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES, AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    if (beforeNaturalOrder == null) {
                        beforeNaturalOrder = JavaTemplate.builder("java.util.Map.Entry.comparingByValue(java.util.Comparator.naturalOrder())").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K", "V extends java.lang.Comparable<? super V>").build();
                    }
                    if ((matcher = beforeNaturalOrder.matcher(getCursor())).find()) {
                        maybeRemoveImport("java.util.Comparator");
                        // The `naturalOrder` static import can go, while `comparingByValue` is
                        // still used by the replacement.
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Map.Entry.comparingByValue()").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K", "V extends java.lang.Comparable<? super V>").build();
                        }
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace()
                                ),
                                getCursor(),
                                ctx,
                            AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES, AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    // Unmatched invocations continue through the default traversal so inner
                    // expressions are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Same filter shape as the key recipe, but the second alternative looks for
            // `comparingByValue` together with `naturalOrder`.
            return Preconditions.check(
                Preconditions.and(
        	    new UsesType<>("java.util.Comparator", true),
        	    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
            	    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                    Preconditions.or(
                        new UsesMethod<>("java.util.Comparator comparing(..)", true),
                        Preconditions.and(
                            new UsesMethod<>("java.util.Comparator naturalOrder(..)", true),
	                    new UsesMethod<>("java.util.Map.Entry comparingByValue(..)", true)
                        )
                    )
                ),
                    visitor
        	);
        }
    }

    /**
     * Rewrites `Comparator.comparing(Map.Entry::getValue, cmp)` into
     * `Map.Entry.comparingByValue(cmp)`, with `V extends C` so a comparator over a supertype of
     * the value type matches.
     */
    @org.jspecify.annotations.NullMarked
    public static class ComparingByValueWithComparatorRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `MapEntryRules.ComparingByValueWithComparator`";
        }
    
        @Override
        public String getDescription() {
            return "Prefer `Map.Entry#comparingByValue(Comparator)` over more verbose alternatives.";
        }
    
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            final AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
            
                @java.lang.Override
                public org.openrewrite.java.tree.J visitMethodInvocation(org.openrewrite.java.tree.J.MethodInvocation elem, org.openrewrite.ExecutionContext ctx) {
                    JavaTemplate.Matcher matcher;
                    if (before == null) {
                        before = JavaTemplate.builder("java.util.Comparator.comparing(java.util.Map.Entry::getValue, #{cmp:any(java.util.Comparator<C>)})").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K", "V extends C", "C").build();
                    }
                    if ((matcher = before.matcher(getCursor())).find()) {
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparing");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Map.Entry.comparingByValue(#{cmp:any(java.util.Comparator<C>)})").bindType("java.util.Comparator<java.util.Map.Entry<K, V>>").genericTypes("K", "V extends C", "C").build();
                        }
                        // The captured comparator at index 0 is the only argument carried over;
                        // `Comparator.comparing(Map.Entry::getValue, cmp)` ends up as
                        // `comparingByValue(cmp)` through the static import.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        matcher.parameter(0)
                                ),
                                getCursor(),
                                ctx,
                            AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES, AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires both the `Comparator` type and a `comparing` call, and skips sources that
            // use the Refaster or `Semantics` template types.
            return Preconditions.check(
                Preconditions.and(
        	    new UsesType<>("java.util.Comparator", true),
        	    new UsesMethod<>("java.util.Comparator comparing(..)", true),
        	    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
            	    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
                ),
                    visitor
        	);
        }
    }
}
