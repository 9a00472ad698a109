/*
 * Rewrites Java source that builds Guava `ImmutableSortedMap` instances or collectors in
 * roundabout ways into shorter equivalent calls, as a set of OpenRewrite recipes. The outer recipe
 * does no rewriting itself; it only returns nine nested recipes, each of which builds a visitor
 * that compares tree nodes against one or more "before" `JavaTemplate`s and, on the first match,
 * splices the captured sub-expressions into a single "after" template. Templates are built lazily
 * on the first visited node and cached in fields of that visitor instance. Each visitor is wrapped
 * in a precondition that skips source files lacking the types and methods its templates need.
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
 * Composite recipe: it overrides no visitor, so all of its rewriting comes from the recipes
 * returned by `getRecipeList`, which run with this recipe as their parent.
 */
@SuppressWarnings("all")
public class ImmutableSortedMapRulesRecipes extends Recipe {
    @Override
    public String getDisplayName() {
        return "`ImmutableSortedMapRules` Refaster recipes";
    }

    @Override
    public String getDescription() {
        return "Refaster rules related to expressions dealing with `ImmutableSortedMap`s.\n[Source](https://error-prone.raltarel.tech/refasterrules/ImmutableSortedMapRules).";
    }

    /**
     * Returns nine new recipe instances on every call, one per rule. Each nested recipe keeps no
     * state of its own, so creating fresh instances is harmless.
     */
    public List<Recipe> getRecipeList() {
        return Arrays.asList(new ImmutableSortedMapOrderedByRecipe(), new ImmutableSortedMapNaturalOrderRecipe(), new ImmutableSortedMapReverseOrderRecipe(), new ImmutableSortedMapOfRecipe(), new ImmutableSortedMapOfWithComparableAndObjectRecipe(), new ImmutableSortedMapOfEntryGetKeyEntryGetValueRecipe(), new ImmutableSortedMapCopyOfRecipe(), new ToImmutableSortedMapRecipe(), new ToImmutableSortedMapWithBinaryOperatorRecipe());
    }

    /** Prefer {@link ImmutableSortedMap#orderedBy(Comparator)} over the associated constructor. */
    @NullMarked
    public static class ImmutableSortedMapOrderedByRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableSortedMapRules.ImmutableSortedMapOrderedBy`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableSortedMap#orderedBy(Comparator)` over the associated constructor.";
        }

        /**
         * Creates a new anonymous visitor on each call, so the cached template fields below belong
         * to that visitor alone and are never shared between visitors.
         */
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Stays null until the first `J.NewClass` is visited. It is built lazily because
                // the parser classpath is loaded through the `ExecutionContext`, which only
                // becomes available inside a visit method.
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitNewClass(J.NewClass elem, ExecutionContext ctx) {
                    // Builds the template once for this visitor, then reuses it for every later
                    // constructor call it visits.
                    if (before == null) {
                        // Matches constructions such as `new ImmutableSortedMap.Builder<>(cmp)`
                        // whose result has type `Builder<K, V>`. `K` and `V` are declared as free
                        // type variables so that any key and value types match, and the Guava
                        // classpath resource lets the template be type-attributed.
                        before = JavaTemplate.builder("new com.google.common.collect.ImmutableSortedMap.Builder<>(#{comparator:any(java.util.Comparator<K>)})")
                                .bindType("com.google.common.collect.ImmutableSortedMap.Builder<K, V>")
                                .genericTypes("K", "V")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }

                    // Holds the outcome of matching the current node; on success, `parameter(0)`
                    // is the expression bound to `comparator`.
                    JavaTemplate.Matcher matcher;
                    // Compares the node at the cursor, the `elem` being visited, against the
                    // "before" pattern, both in structure and in type.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The replacement template is built only after the first successful match,
                        // so files with no match never pay for parsing it.
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.orderedBy(#{comparator:any(java.util.Comparator<K>)})")
                                    .bindType("com.google.common.collect.ImmutableSortedMap.Builder<K, V>")
                                    .genericTypes("K", "V")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // Replaces the whole constructor call with the captured comparator moved
                        // into the factory call, for example `new
                        // ImmutableSortedMap.Builder<>(cmp)` becomes
                        // `ImmutableSortedMap.orderedBy(cmp)`. `SHORTEN_NAMES` turns the fully
                        // qualified name into an import. Because this returns directly, the
                        // children of the replaced node are not visited in this pass.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    // On no match, the visit continues into the child nodes so that constructor
                    // calls nested inside other expressions are still found.
                    return super.visitNewClass(elem, ctx);
                }
            };
            // The visitor runs only on source files that reference `java.util.Comparator` and the
            // `ImmutableSortedMap.Builder` constructor. Files that reference the Refaster
            // `BeforeTemplate` annotation or the `Semantics` type are excluded, so
            // template-definition sources are left as they are.
            return Preconditions.check(
                Preconditions.and(
                    new UsesType<>("java.util.Comparator", true),
                    new UsesMethod<>("com.google.common.collect.ImmutableSortedMap.Builder <init>(..)", true),
                    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                visitor);
        }
    }

    /**
     * Prefer {@link ImmutableSortedMap#naturalOrder()} over more verbose alternatives.
     */
    @NullMarked
    public static class ImmutableSortedMapNaturalOrderRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableSortedMapRules.ImmutableSortedMapNaturalOrder`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableSortedMap#naturalOrder()` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            // Visits method invocations, because the pattern to replace is the `orderedBy(...)`
            // call itself.
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Matches `ImmutableSortedMap.orderedBy(Comparator.<K>naturalOrder())`
                        // exactly, with no placeholders, so only the natural-order comparator
                        // qualifies. `K` is bounded by `Comparable<? super K>` because
                        // `Comparator.naturalOrder()` requires that bound to type-check.
                        before = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.orderedBy(java.util.Comparator.<K>naturalOrder())")
                                .bindType("com.google.common.collect.ImmutableSortedMap.Builder<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }

                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // Scheduled before the rewrite, because the replacement no longer names
                        // `Comparator`. `maybeRemoveImport` drops the import only if nothing else
                        // in the file still refers to it.
                        maybeRemoveImport("java.util.Comparator");
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.naturalOrder()")
                                    .bindType("com.google.common.collect.ImmutableSortedMap.Builder<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // No captures are passed, since the replacement has no placeholders;
                        // `ImmutableSortedMap.orderedBy(Comparator.<String>naturalOrder())`
                        // becomes `ImmutableSortedMap.naturalOrder()`, with the result type
                        // `Builder<K, V>` unchanged.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace()), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // All four references must be present in the file, that is, both types and both
            // methods of the matched expression, before the visitor is run.
            return Preconditions.check(
                Preconditions.and(
                    new UsesType<>("com.google.common.collect.ImmutableSortedMap", true),
                    new UsesType<>("java.util.Comparator", true),
                    new UsesMethod<>("com.google.common.collect.ImmutableSortedMap orderedBy(..)", true),
                    new UsesMethod<>("java.util.Comparator naturalOrder(..)", true),
                    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                visitor);
        }
    }

    /**
     * Prefer {@link ImmutableSortedMap#reverseOrder()} over more verbose alternatives.
     */
    @NullMarked
    public static class ImmutableSortedMapReverseOrderRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableSortedMapRules.ImmutableSortedMapReverseOrder`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableSortedMap#reverseOrder()` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Mirrors the natural-order rule, but matches
                        // `Comparator.<K>reverseOrder()` as the argument; the same `Comparable`
                        // bound on `K` is needed for `reverseOrder()` to type-check.
                        before = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.orderedBy(java.util.Comparator.<K>reverseOrder())")
                                .bindType("com.google.common.collect.ImmutableSortedMap.Builder<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }

                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The `Comparator` reference disappears from the rewritten expression, so
                        // its import is offered for removal; an import that is still used
                        // elsewhere stays.
                        maybeRemoveImport("java.util.Comparator");
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.reverseOrder()")
                                    .bindType("com.google.common.collect.ImmutableSortedMap.Builder<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // For example,
                        // `ImmutableSortedMap.orderedBy(Comparator.<String>reverseOrder())`
                        // becomes `ImmutableSortedMap.reverseOrder()`.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace()), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The precondition requires `Comparator.reverseOrder`, not `naturalOrder`, so files
            // that only use the natural-order form are skipped by this recipe.
            return Preconditions.check(
                Preconditions.and(
                    new UsesType<>("com.google.common.collect.ImmutableSortedMap", true),
                    new UsesType<>("java.util.Comparator", true),
                    new UsesMethod<>("com.google.common.collect.ImmutableSortedMap orderedBy(..)", true),
                    new UsesMethod<>("java.util.Comparator reverseOrder(..)", true),
                    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                visitor);
        }
    }

    /** Prefer {@link ImmutableSortedMap#of()} over less efficient alternatives. */
    @NullMarked
    public static class ImmutableSortedMapOfRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableSortedMapRules.ImmutableSortedMapOf`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableSortedMap#of()` over less efficient alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Matches an empty builder chain, `ImmutableSortedMap.<K,
                        // V>naturalOrder().buildOrThrow()`. The bound type is the built map, not
                        // the builder, so the pattern matches the outer `buildOrThrow()`
                        // invocation; visiting the inner `naturalOrder()` call alone does not
                        // match.
                        before = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.<K, V>naturalOrder().buildOrThrow()")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }

                    JavaTemplate.Matcher matcher;
                    // A builder chain containing any `put` or `putAll` between the two calls has a
                    // different shape and does not match, so only truly empty maps are rewritten
                    // here.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.of()")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // For example, `ImmutableSortedMap.<String,
                        // Integer>naturalOrder().buildOrThrow()` becomes
                        // `ImmutableSortedMap.of()`. No placeholders are involved, so no captured
                        // arguments are passed.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace()), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires the static `naturalOrder` and the builder's `buildOrThrow` to appear in the
            // file; `put` is not required because this pattern contains none.
            return Preconditions.check(
                Preconditions.and(
                    new UsesType<>("com.google.common.collect.ImmutableSortedMap", true),
                    new UsesMethod<>("com.google.common.collect.ImmutableSortedMap naturalOrder(..)", true),
                    new UsesMethod<>("com.google.common.collect.ImmutableSortedMap.Builder buildOrThrow(..)", true),
                    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                visitor);
        }
    }

    /**
     * Prefer {@link ImmutableSortedMap#of(Object, Object)} over less efficient alternatives.
     */
    @NullMarked
    public static class ImmutableSortedMapOfWithComparableAndObjectRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableSortedMapRules.ImmutableSortedMapOfWithComparableAndObject`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableSortedMap#of(Object, Object)` over less efficient alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Two placeholders capture the key and value of a single `put`. Because
                        // they appear in the order `k1`, `v1`, they become `parameter(0)` and
                        // `parameter(1)` of the matcher.
                        before = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.<K, V>naturalOrder().put(#{k1:any(K)}, #{v1:any(V)}).buildOrThrow()")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }

                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.of(#{k1:any(K)}, #{v1:any(V)})")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // Captures are passed in placeholder order, so
                        // `ImmutableSortedMap.<String, Integer>naturalOrder().put("a",
                        // 1).buildOrThrow()` becomes `ImmutableSortedMap.of("a", 1)`. Swapping the
                        // two parameters would swap key and value in the output.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Adds `Builder.put` to the empty-map rule's requirements, since the matched chain
            // contains exactly one `put` call.
            return Preconditions.check(
                Preconditions.and(
                    new UsesType<>("com.google.common.collect.ImmutableSortedMap", true),
                    new UsesMethod<>("com.google.common.collect.ImmutableSortedMap naturalOrder(..)", true),
                    new UsesMethod<>("com.google.common.collect.ImmutableSortedMap.Builder buildOrThrow(..)", true),
                    new UsesMethod<>("com.google.common.collect.ImmutableSortedMap.Builder put(..)", true),
                    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                visitor);
        }
    }

    /**
     * Prefer {@link ImmutableSortedMap#of(Object, Object)} over less efficient or more contrived
     * alternatives.
     */
    @NullMarked
    public static class ImmutableSortedMapOfEntryGetKeyEntryGetValueRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableSortedMapRules.ImmutableSortedMapOfEntryGetKeyEntryGetValue`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableSortedMap#of(Object, Object)` over less efficient or more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            // Holds two alternative "before" patterns that share one "after" template. They are
            // tried in the order written, and the first match returns, so a node is rewritten at
            // most once per visit.
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate beforeNaturalOrderPut;
                JavaTemplate beforeStreamOf;
                // Shared by both branches; whichever branch matches first builds it, and the other
                // branch then reuses it because the template text is identical.
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (beforeNaturalOrderPut == null) {
                        // Matches `naturalOrder().put(entry).buildOrThrow()`, where the single
                        // argument is a `Map.Entry`. `K2 extends K` and `V2 extends V` let entries
                        // whose key and value types are subtypes of the map's types match as well.
                        beforeNaturalOrderPut = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.<K, V>naturalOrder().put(#{entry:any(java.util.Map.Entry<K2, V2>)}).buildOrThrow()")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }

                    JavaTemplate.Matcher matcher;
                    // The first pattern is checked before the stream pattern's template is even
                    // built, so files that only use the builder form never parse the second
                    // template.
                    if ((matcher = beforeNaturalOrderPut.matcher(getCursor())).find()) {
                        if (after == null) {
                            // The later `#{entry}` reuses the same named placeholder, so one
                            // captured expression fills both positions. The matched entry
                            // expression therefore appears twice in the output, once before
                            // `.getKey()` and once before `.getValue()`.
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.of(#{entry:any(java.util.Map.Entry<K2, V2>)}.getKey(), #{entry}.getValue())")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // Only one argument is passed, even though the placeholder appears twice.
                        // For example, `ImmutableSortedMap.<String,
                        // Integer>naturalOrder().put(e).buildOrThrow()` becomes
                        // `ImmutableSortedMap.of(e.getKey(), e.getValue())`.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    // Reached only when the builder pattern did not match the current node.
                    if (beforeStreamOf == null) {
                        // Matches a one-element stream,
                        // `Stream.of(entry).collect(ImmutableSortedMap.toImmutableSortedMap(Map.Entry::getKey,
                        // Map.Entry::getValue))`. The method references must be exactly
                        // `Entry::getKey` and `Entry::getValue`; any other key or value function
                        // does not match.
                        beforeStreamOf = JavaTemplate.builder("java.util.stream.Stream.of(#{entry:any(java.util.Map.Entry<K2, V2>)}).collect(com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap(java.util.Map.Entry::getKey, java.util.Map.Entry::getValue))")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }
                    if ((matcher = beforeStreamOf.matcher(getCursor())).find()) {
                        // The replacement names neither `Stream` nor the `toImmutableSortedMap`
                        // collector, so their imports are offered for removal. `maybeRemoveImport`
                        // keeps any import still referenced, and the `ImmutableSortedMap` type is
                        // named again by the replacement.
                        maybeRemoveImport("java.util.stream.Stream");
                        maybeRemoveImport("com.google.common.collect.ImmutableSortedMap");
                        maybeRemoveImport("com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap");
                        if (after == null) {
                            // Same text as the builder branch's replacement. It is built here only
                            // if this branch is the first in this visitor to match.
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.of(#{entry:any(java.util.Map.Entry<K2, V2>)}.getKey(), #{entry}.getValue())")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // For example,
                        // `Stream.of(e).collect(toImmutableSortedMap(Map.Entry::getKey,
                        // Map.Entry::getValue))` becomes `ImmutableSortedMap.of(e.getKey(),
                        // e.getValue())`.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    // Neither pattern matched, so the visit descends into child invocations.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Both alternatives share the type check and the exclusions. The two `or` branches
            // list the methods of the builder pattern and of the stream pattern respectively, so a
            // file needs the full method set of at least one of them.
            return Preconditions.check(
                Preconditions.and(
                    new UsesType<>("com.google.common.collect.ImmutableSortedMap", true),
                    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                    Preconditions.or(
                        Preconditions.and(
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap naturalOrder(..)", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap.Builder buildOrThrow(..)", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap.Builder put(..)", true)),
                        Preconditions.and(
                            new UsesType<>("java.util.stream.Stream", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap toImmutableSortedMap(..)", true),
                            new UsesMethod<>("java.util.stream.Stream collect(..)", true),
                            new UsesMethod<>("java.util.stream.Stream of(..)", true)))),
                visitor);
        }
    }

    /**
     * Prefer {@link ImmutableSortedMap#copyOf(Iterable)} over more verbose, less efficient, or more
     * contrived alternatives.
     */
    @NullMarked
    public static class ImmutableSortedMapCopyOfRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableSortedMapRules.ImmutableSortedMapCopyOf`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableSortedMap#copyOf(Iterable)` over more verbose, less efficient, or more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            // Holds seven "before" patterns that all rewrite to the same `copyOf(entries)` call.
            // They are tried strictly in declaration order, and the first match returns, so when a
            // node fits several patterns, the earlier one decides the imports that are offered for
            // removal.
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate beforeCopyOfWithNaturalOrder;
                JavaTemplate beforeCopyOfEntrySet;
                JavaTemplate beforeNaturalOrderPutAll;
                JavaTemplate beforeIterableWithNaturalOrder;
                JavaTemplate beforeIterableNaturalOrderPutAll;
                JavaTemplate beforeStreamsStream;
                JavaTemplate beforeCollectionStream;
                // The single replacement shared by all seven branches. It is built by whichever
                // branch matches first in this visitor and reused by the rest, since every branch
                // uses the same template text.
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (beforeCopyOfWithNaturalOrder == null) {
                        // Matches `ImmutableSortedMap.copyOf(map, Comparator.naturalOrder())`,
                        // where the first argument is a `Map`. The type variable `E extends
                        // Map.Entry<K2, V2>` is declared here as well so that every template in
                        // this visitor shares the same generic signature.
                        beforeCopyOfWithNaturalOrder = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.copyOf(#{entries:any(java.util.Map<K2, V2>)}, java.util.Comparator.naturalOrder())")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }

                    JavaTemplate.Matcher matcher;
                    // The `Map`, `Comparator` and statically imported `naturalOrder` references
                    // all vanish from the rewritten call, so each import is offered for removal;
                    // any that is still used elsewhere in the file is kept.
                    if ((matcher = beforeCopyOfWithNaturalOrder.matcher(getCursor())).find()) {
                        maybeRemoveImport("java.util.Map");
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            // The replacement placeholder is typed `Iterable<E>`. Whatever
                            // expression was captured, whether a map, iterable or collection, is
                            // inserted as written as the single argument of `copyOf`.
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.copyOf(#{entries:any(java.lang.Iterable<E>)})")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // For example, `ImmutableSortedMap.copyOf(m, Comparator.naturalOrder())`
                        // becomes `ImmutableSortedMap.copyOf(m)`, with the map expression `m`
                        // passed unchanged.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    if (beforeCopyOfEntrySet == null) {
                        // Matches `ImmutableSortedMap.copyOf(map.entrySet())` and captures only
                        // the map expression in front of `.entrySet()`.
                        beforeCopyOfEntrySet = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.copyOf(#{entries:any(java.util.Map<K2, V2>)}.entrySet())")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }
                    // Only the `Map` import can become unused here; no comparator appears in this
                    // pattern.
                    if ((matcher = beforeCopyOfEntrySet.matcher(getCursor())).find()) {
                        maybeRemoveImport("java.util.Map");
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.copyOf(#{entries:any(java.lang.Iterable<E>)})")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // The `.entrySet()` call is dropped from the output:
                        // `ImmutableSortedMap.copyOf(m.entrySet())` becomes
                        // `ImmutableSortedMap.copyOf(m)`.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    if (beforeNaturalOrderPutAll == null) {
                        // Matches a builder filled by one `putAll` of a `Map`, that is,
                        // `ImmutableSortedMap.<K, V>naturalOrder().putAll(map).buildOrThrow()`. A
                        // chain with additional `put` calls has a different shape and is not
                        // matched.
                        beforeNaturalOrderPutAll = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.<K, V>naturalOrder().putAll(#{entries:any(java.util.Map<K2, V2>)}).buildOrThrow()")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }
                    if ((matcher = beforeNaturalOrderPutAll.matcher(getCursor())).find()) {
                        maybeRemoveImport("java.util.Map");
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.copyOf(#{entries:any(java.lang.Iterable<E>)})")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // For example, `ImmutableSortedMap.<String,
                        // Integer>naturalOrder().putAll(m).buildOrThrow()` becomes
                        // `ImmutableSortedMap.copyOf(m)`.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    if (beforeIterableWithNaturalOrder == null) {
                        // The `Iterable` form of the natural-order `copyOf`. A `Map` argument has
                        // already been tried against the first pattern, so this branch handles
                        // arguments typed as an iterable of entries.
                        beforeIterableWithNaturalOrder = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.copyOf(#{entries:any(java.lang.Iterable<E>)}, java.util.Comparator.naturalOrder())")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }
                    if ((matcher = beforeIterableWithNaturalOrder.matcher(getCursor())).find()) {
                        // `Map` is not offered for removal here, because the captured argument is
                        // typed as an `Iterable`, not a `Map`.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.copyOf(#{entries:any(java.lang.Iterable<E>)})")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    if (beforeIterableNaturalOrderPutAll == null) {
                        // Like the map `putAll` pattern, but the argument is an `Iterable<E>`.
                        // This branch offers no import for removal, since every type it names also
                        // appears in the replacement.
                        beforeIterableNaturalOrderPutAll = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.<K, V>naturalOrder().putAll(#{entries:any(java.lang.Iterable<E>)}).buildOrThrow()")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }
                    // Reached only when the three `Map`-based patterns and the iterable `copyOf`
                    // pattern have all failed on this node.
                    if ((matcher = beforeIterableNaturalOrderPutAll.matcher(getCursor())).find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.copyOf(#{entries:any(java.lang.Iterable<E>)})")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    if (beforeStreamsStream == null) {
                        // Matches
                        // `Streams.stream(iterable).collect(ImmutableSortedMap.toImmutableSortedMap(Map.Entry::getKey,
                        // Map.Entry::getValue))`. The key and value functions must be exactly the
                        // two `Entry` method references.
                        beforeStreamsStream = JavaTemplate.builder("com.google.common.collect.Streams.stream(#{entries:any(java.lang.Iterable<E>)}).collect(com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap(java.util.Map.Entry::getKey, java.util.Map.Entry::getValue))")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }
                    if ((matcher = beforeStreamsStream.matcher(getCursor())).find()) {
                        // `Streams` and the collector's static import are no longer referenced
                        // once the chain collapses to `copyOf`; the `ImmutableSortedMap` import is
                        // kept if the replacement or any other code still uses it.
                        maybeRemoveImport("com.google.common.collect.Streams");
                        maybeRemoveImport("com.google.common.collect.ImmutableSortedMap");
                        maybeRemoveImport("com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap");
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.copyOf(#{entries:any(java.lang.Iterable<E>)})")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // For example,
                        // `Streams.stream(it).collect(toImmutableSortedMap(Map.Entry::getKey,
                        // Map.Entry::getValue))` becomes `ImmutableSortedMap.copyOf(it)`.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    if (beforeCollectionStream == null) {
                        // Matches the instance-method form, `collection.stream().collect(...)`,
                        // with the same entry-key and entry-value method references; the receiver
                        // must be typed as a `Collection` of entries.
                        beforeCollectionStream = JavaTemplate.builder("#{entries:any(java.util.Collection<E>)}.stream().collect(com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap(java.util.Map.Entry::getKey, java.util.Map.Entry::getValue))")
                                .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }
                    if ((matcher = beforeCollectionStream.matcher(getCursor())).find()) {
                        // Offers the `Collection` import for removal as well, because the
                        // replacement names only `ImmutableSortedMap`.
                        maybeRemoveImport("java.util.Collection");
                        maybeRemoveImport("com.google.common.collect.ImmutableSortedMap");
                        maybeRemoveImport("com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap");
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.copyOf(#{entries:any(java.lang.Iterable<E>)})")
                                    .bindType("com.google.common.collect.ImmutableSortedMap<K, V>")
                                    .genericTypes("K extends java.lang.Comparable<? super K>", "V", "K2 extends K", "V2 extends V", "E extends java.util.Map.Entry<K2, V2>")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // For example,
                        // `entries.stream().collect(toImmutableSortedMap(Map.Entry::getKey,
                        // Map.Entry::getValue))` becomes `ImmutableSortedMap.copyOf(entries)`.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);

                    }
                    // None of the seven patterns matched, so the visit continues into child nodes.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The file must reference `ImmutableSortedMap` and not the exclusion types. It must
            // also satisfy at least one `or` branch, each of which lists the methods, and
            // sometimes the type, used by one or more of the seven patterns. A file that passes
            // still has each node checked against every pattern in order.
            return Preconditions.check(
                Preconditions.and(
                    new UsesType<>("com.google.common.collect.ImmutableSortedMap", true),
                    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                    Preconditions.or(
                        Preconditions.and(
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap copyOf(..)", true),
                            new UsesMethod<>("java.util.Comparator naturalOrder(..)", true)),
                        Preconditions.and(
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap naturalOrder(..)", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap.Builder buildOrThrow(..)", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap.Builder putAll(..)", true)),
                        Preconditions.and(
                            new UsesType<>("com.google.common.collect.Streams", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap toImmutableSortedMap(..)", true),
                            new UsesMethod<>("com.google.common.collect.Streams stream(..)", true),
                            new UsesMethod<>("java.util.stream.Stream collect(..)", true)),
                        Preconditions.and(
                            new UsesType<>("java.util.Collection", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap toImmutableSortedMap(..)", true),
                            new UsesMethod<>("java.util.Collection stream(..)", true),
                            new UsesMethod<>("java.util.stream.Stream collect(..)", true)),
                        Preconditions.and(
                            new UsesType<>("java.util.Map", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap copyOf(..)", true),
                            new UsesMethod<>("java.util.Comparator naturalOrder(..)", true)),
                        Preconditions.and(
                            new UsesType<>("java.util.Map", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap copyOf(..)", true),
                            new UsesMethod<>("java.util.Map entrySet(..)", true)),
                        Preconditions.and(
                            new UsesType<>("java.util.Map", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap naturalOrder(..)", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap.Builder buildOrThrow(..)", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableSortedMap.Builder putAll(..)", true)))),
                visitor);
        }
    }

    /**
     * Prefer {@link ImmutableSortedMap#toImmutableSortedMap(Function, Function)} over more verbose
     * alternatives.
     */
    @NullMarked
    public static class ToImmutableSortedMapRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableSortedMapRules.ToImmutableSortedMap`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableSortedMap#toImmutableSortedMap(Function, Function)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            // Visits method invocations, because the pattern is the collector factory call itself,
            // not the surrounding `collect`.
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Matches a `toImmutableSortedMap` call whose first argument is exactly
                        // `Comparator.naturalOrder()` and captures the key and value functions.
                        // The bound type is a `Collector` whose input type `T2` may be a subtype
                        // of the functions' input `T1`, and `K2 extends K1` and `V2 extends V1`
                        // allow functions that return subtypes of the map's key and value types.
                        before = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap(java.util.Comparator.naturalOrder(), #{keyFunction:any(java.util.function.Function<T1, K2>)}, #{valueFunction:any(java.util.function.Function<T1, V2>)})")
                                .bindType("java.util.stream.Collector<T2, ?, com.google.common.collect.ImmutableSortedMap<K1, V1>>")
                                .genericTypes("K1 extends java.lang.Comparable<? super K1>", "K2 extends K1", "V1", "V2 extends V1", "T1", "T2 extends T1")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }

                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The comparator argument disappears from the call, so both the
                        // `Comparator` import and a static `naturalOrder` import are offered for
                        // removal.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            // The replacement keeps the two captured functions in their original
                            // order and drops only the comparator argument.
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap(#{keyFunction:any(java.util.function.Function<T1, K2>)}, #{valueFunction:any(java.util.function.Function<T1, V2>)})")
                                    .bindType("java.util.stream.Collector<T2, ?, com.google.common.collect.ImmutableSortedMap<K1, V1>>")
                                    .genericTypes("K1 extends java.lang.Comparable<? super K1>", "K2 extends K1", "V1", "V2 extends V1", "T1", "T2 extends T1")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // Two captures are passed, key function then value function. For example,
                        // `ImmutableSortedMap.toImmutableSortedMap(Comparator.naturalOrder(), f,
                        // g)` becomes `toImmutableSortedMap(f, g)`, since `STATIC_IMPORT_ALWAYS`
                        // asks for the static method to be written through a static import.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES, AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);

                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires the `Function` and `Collector` types, together with both called methods, in
            // the file being visited.
            return Preconditions.check(
                Preconditions.and(
                    new UsesType<>("com.google.common.collect.ImmutableSortedMap", true),
                    new UsesType<>("java.util.function.Function", true),
                    new UsesType<>("java.util.stream.Collector", true),
                    new UsesMethod<>("com.google.common.collect.ImmutableSortedMap toImmutableSortedMap(..)", true),
                    new UsesMethod<>("java.util.Comparator naturalOrder(..)", true),
                    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                visitor);
        }
    }

    /**
     * Prefer {@link ImmutableSortedMap#toImmutableSortedMap(Function, Function,
     * BinaryOperator)} over more verbose alternatives.
     */
    @NullMarked
    public static class ToImmutableSortedMapWithBinaryOperatorRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableSortedMapRules.ToImmutableSortedMapWithBinaryOperator`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableSortedMap#toImmutableSortedMap(Function, Function, BinaryOperator)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Same as the two-function collector rule, with a third placeholder
                        // capturing a `BinaryOperator<V1>` merge function. The merge function is
                        // typed over the map's value type `V1`, not the value function's result
                        // `V2`.
                        before = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap(java.util.Comparator.naturalOrder(), #{keyFunction:any(java.util.function.Function<T1, K2>)}, #{valueFunction:any(java.util.function.Function<T1, V2>)}, #{mergeFunction:any(java.util.function.BinaryOperator<V1>)})")
                                .bindType("java.util.stream.Collector<T2, ?, com.google.common.collect.ImmutableSortedMap<K1, V1>>")
                                .genericTypes("K1 extends java.lang.Comparable<? super K1>", "K2 extends K1", "V1", "V2 extends V1", "T1", "T2 extends T1")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                .build();
                    }

                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // As in the two-function rule, only the comparator references become
                        // unused, so only those imports are offered for removal.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            after = JavaTemplate.builder("com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap(#{keyFunction:any(java.util.function.Function<T1, K2>)}, #{valueFunction:any(java.util.function.Function<T1, V2>)}, #{mergeFunction:any(java.util.function.BinaryOperator<V1>)})")
                                    .bindType("java.util.stream.Collector<T2, ?, com.google.common.collect.ImmutableSortedMap<K1, V1>>")
                                    .genericTypes("K1 extends java.lang.Comparable<? super K1>", "K2 extends K1", "V1", "V2 extends V1", "T1", "T2 extends T1")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                    .build();
                        }
                        // Three captures are passed in placeholder order: key function, value
                        // function, then merge function. For example,
                        // `toImmutableSortedMap(Comparator.naturalOrder(), f, g, (a, b) -> a)`
                        // becomes `toImmutableSortedMap(f, g, (a, b) -> a)`.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES, AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);

                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Adds `BinaryOperator` to the type requirements of the two-function rule, so a file
            // must reference all four named types as well as the two methods.
            return Preconditions.check(
                Preconditions.and(
                    new UsesType<>("com.google.common.collect.ImmutableSortedMap", true),
                    new UsesType<>("java.util.function.BinaryOperator", true),
                    new UsesType<>("java.util.function.Function", true),
                    new UsesType<>("java.util.stream.Collector", true),
                    new UsesMethod<>("com.google.common.collect.ImmutableSortedMap toImmutableSortedMap(..)", true),
                    new UsesMethod<>("java.util.Comparator naturalOrder(..)", true),
                    Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                    Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                visitor);
        }
    }
}
