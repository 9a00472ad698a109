/*
 * Groups OpenRewrite recipes that rewrite Comparator, Collections, stream and Guava Comparators
 * idioms into shorter calls that give the same result. The outer recipe does no rewriting itself
 * and only lists its nested recipes. Each nested recipe supplies a fresh anonymous visitor that
 * builds a before-template on first use and tests each visited method invocation, or binary
 * expression for the enum rules, against it. On a match the visitor builds an after-template,
 * fills it with the sub-expressions the matcher captured, and hands the result to embed. Each
 * visitor is wrapped in Preconditions.check so it runs only on source files that use the types and
 * methods its templates name, and that do not use the Refaster BeforeTemplate annotation or the
 * OpenRewrite template Semantics type.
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
 * Composite recipe whose only effect is the nested recipes returned by getRecipeList; display name
 * and description only label it for users.
 */
public class ComparatorRulesRecipes extends Recipe {
    @Override
    public String getDisplayName() {
        return "`ComparatorRules` Refaster recipes";
    }

    @Override
    public String getDescription() {
        return "Refaster rules related to expressions dealing with `Comparator`s.\n"
                + "[Source](https://error-prone.raltarel.tech/refasterrules/ComparatorRules).";
    }

    /**
     * Builds a new list of new recipe instances on each call, so no visitor or cached template is
     * shared between calls. A nested class in this file takes part in the composite only if it is
     * instantiated here.
     */
    @Override
    public List<Recipe> getRecipeList() {
        return Arrays.asList(
                new ReverseOrderRecipe(),
                new ComparatorThenComparingRecipe(),
                new ComparatorThenComparingReverseOrderRecipe(),
                new ComparatorThenComparingWithComparatorRecipe(),
                new ComparatorThenComparingComparatorReversedRecipe(),
                new ComparatorThenComparingDoubleRecipe(),
                new ComparatorThenComparingIntRecipe(),
                new ComparatorThenComparingLongRecipe(),
                new ComparableCompareToRecipe(),
                new CollectionsSortRecipe(),
                new CollectionsMinRecipe(),
                new CollectionsMinArraysAsListRecipe(),
                new CollectionsMinWithComparatorRecipe(),
                new CollectionsMinArraysAsListVarargsRecipe(),
                new CollectionsMaxRecipe(),
                new CollectionsMaxArraysAsListRecipe(),
                new CollectionsMaxWithComparatorRecipe(),
                new CollectionsMaxArraysAsListVarargsRecipe(),
                new LeastRecipe(),
                new GreatestRecipe(),
                new LeastNaturalOrderRecipe(),
                new GreatestNaturalOrderRecipe(),
                new ComparatorsMin0Recipe(),
                new ComparatorsMax0Recipe(),
                new MinByNaturalOrderRecipe(),
                new MaxByNaturalOrderRecipe(),
                new EnumIsLessThanRecipe(),
                new EnumIsLessThanOrEqualToRecipe());
    }

    /**
     * Replaces three spellings of a reversed natural-order comparator with
     * Comparator.reverseOrder(): Collections.reverseOrder(),
     * Collections.<T>reverseOrder(Comparator.naturalOrder()) and
     * Comparator.<T>naturalOrder().reversed(). All three before-templates feed the same
     * after-template, and each match replaces the whole invocation.
     */
    @NullMarked
    public static class ReverseOrderRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ReverseOrder`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparator#reverseOrder()` over less explicit, more verbose, or more contrived alternatives.";
        }

        /**
         * Creates a new anonymous visitor on each call; its template fields start null, so each
         * visitor builds its templates lazily on first use and reuses them for every later node it
         * visits.
         */
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Pattern for the no-argument Collections.reverseOrder() call, bound to
                // Comparator<T> with T naturally comparable, so only uses typed that way match.
                JavaTemplate beforeCollectionsReverseOrder;
                // Pattern for Collections.reverseOrder wrapped around Comparator.naturalOrder();
                // it is tried second, after the bare call has failed to match.
                JavaTemplate beforeCollectionsReverseOrderNaturalOrder;
                // Pattern for naturalOrder().reversed(), tried last of the three.
                JavaTemplate beforeNaturalOrderReversed;
                // Shared replacement, built by whichever branch matches first; all three branches
                // build it from the same source string, so which branch fills it does not change
                // the output.
                JavaTemplate after;

                // Tries the before-templates in a fixed order against the invocation at the cursor
                // and returns at the first match. When none matches it delegates to the superclass
                // so traversal continues into the invocation's children.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    // Built inside the visit method because the anonymous visitor has no
                    // constructor; the null check limits the build to once per visitor.
                    if (beforeCollectionsReverseOrder == null) {
                        beforeCollectionsReverseOrder =
                                JavaTemplate.builder("java.util.Collections.reverseOrder()")
                                        .bindType("java.util.Comparator<T>")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    // One matcher variable is reused across all branches; each find() call
                    // overwrites it with the result for that branch's template.
                    JavaTemplate.Matcher matcher;
                    // find() tests the node at the current cursor; this template has no
                    // placeholders, so nothing is read back from the matcher afterwards.
                    if ((matcher = beforeCollectionsReverseOrder.matcher(getCursor())).find()) {
                        // Collections is the only type this before-form names, so it is the only
                        // import offered for removal; maybeRemoveImport drops it only if nothing
                        // else in the file still uses it.
                        maybeRemoveImport("java.util.Collections");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Comparator.reverseOrder()")
                                    .bindType("java.util.Comparator<T>")
                                    .genericTypes("T extends java.lang.Comparable<? super T>")
                                    .build();
                        }
                        // Replaces the whole invocation and lets embed shorten the fully qualified
                        // java.util.Comparator name, adding an import where needed. Example:
                        // Collections.reverseOrder() becomes Comparator.reverseOrder(). Returning
                        // here means the replaced node's children are not visited in this call.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    // Built only when the first pattern did not match, so files where every hit is
                    // the bare call never build this template.
                    if (beforeCollectionsReverseOrderNaturalOrder == null) {
                        beforeCollectionsReverseOrderNaturalOrder =
                                JavaTemplate.builder(
                                                "java.util.Collections.<T>reverseOrder(java.util.Comparator.naturalOrder())")
                                        .bindType("java.util.Comparator<T>")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    if ((matcher = beforeCollectionsReverseOrderNaturalOrder.matcher(getCursor()))
                            .find()) {
                        // This before-form can leave the Collections import, the Comparator import
                        // and a static import of naturalOrder unused, so all three are offered for
                        // removal; each goes only if no other reference remains.
                        maybeRemoveImport("java.util.Collections");
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Comparator.reverseOrder()")
                                    .bindType("java.util.Comparator<T>")
                                    .genericTypes("T extends java.lang.Comparable<? super T>")
                                    .build();
                        }
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    // Built only after both Collections-based patterns have failed for the current
                    // node.
                    if (beforeNaturalOrderReversed == null) {
                        beforeNaturalOrderReversed =
                                JavaTemplate.builder(
                                                "java.util.Comparator.<T>naturalOrder().reversed()")
                                        .bindType("java.util.Comparator<T>")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    // No import is offered for removal in this branch: the replacement still names
                    // Comparator, and reversed() is an instance call.
                    if ((matcher = beforeNaturalOrderReversed.matcher(getCursor())).find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Comparator.reverseOrder()")
                                    .bindType("java.util.Comparator<T>")
                                    .genericTypes("T extends java.lang.Comparable<? super T>")
                                    .build();
                        }
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    // No pattern matched, so the superclass visit lets nested invocations such as
                    // arguments and receivers be tested too.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The visitor runs only in files that use Comparator, do not use the Refaster
            // BeforeTemplate annotation or the template Semantics type, and call the methods at
            // least one before-form needs: naturalOrder with reversed, or
            // Collections.reverseOrder. Files failing the check are left untouched without running
            // any template matcher.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                                    or(
                                            and(
                                                    new UsesMethod<>("java.util.Comparator naturalOrder(..)", true),
                                                    new UsesMethod<>("java.util.Comparator reversed(..)", true)),
                                            and(
                                                    new UsesType<>("java.util.Collections", true),
                                                    new UsesMethod<>("java.util.Collections reverseOrder(..)", true)),
                                            and(
                                                    new UsesType<>("java.util.Collections", true),
                                                    new UsesMethod<>("java.util.Collections reverseOrder(..)", true),
                                                    new UsesMethod<>("java.util.Comparator naturalOrder(..)", true)))),
                    visitor);
        }
    }

    /**
     * Drops a redundant Comparator.comparing wrapper inside thenComparing:
     * cmp.thenComparing(Comparator.comparing(f)) becomes cmp.thenComparing(f), which builds the
     * same key comparison.
     */
    @NullMarked
    public static class ComparatorThenComparingRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ComparatorThenComparing`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparator#thenComparing(Function)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Matches the wrapped form; the bounds let the key type U be any subtype of a
                // naturally comparable T and the comparator's element type S any subtype of the
                // function's input R.
                JavaTemplate before;
                // Replacement template, built lazily on the first match and reused for every later
                // match of this visitor.
                JavaTemplate after;

                // Tests the single before-template against the invocation at the cursor; on a
                // match the two captured expressions are carried over unchanged into the
                // after-template.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "#{cmp:any(java.util.Comparator<S>)}.thenComparing(java.util.Comparator.comparing(#{keyExtractor:any(java.util.function.Function<R, U>)}))")
                                        .bindType("java.util.Comparator<S>")
                                        .genericTypes(
                                                "R",
                                                "S extends R",
                                                "T extends java.lang.Comparable<? super T>",
                                                "U extends T")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // Placeholders are numbered in the order they appear in the template text:
                    // parameter(0) is cmp and parameter(1) is keyExtractor.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The comparing call disappears from the output, so the Comparator type
                        // import and a static import of comparing may become unused; each is
                        // removed only if nothing else in the file still needs it.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparing");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "#{cmp:any(java.util.Comparator<S>)}.thenComparing(#{keyExtractor:any(java.util.function.Function<R, U>)})")
                                            .bindType("java.util.Comparator<S>")
                                            .genericTypes(
                                                    "R",
                                                    "S extends R",
                                                    "T extends java.lang.Comparable<? super T>",
                                                    "U extends T")
                                            .build();
                        }
                        // The argument array must follow the after-template's placeholder order.
                        // Example: byAge.thenComparing(Comparator.comparing(Person::getName))
                        // captures byAge and Person::getName and yields
                        // byAge.thenComparing(Person::getName).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // All listed conditions must hold: the file uses Comparator and Function, calls both
            // comparing and thenComparing, and uses neither the Refaster annotation nor the
            // template Semantics type.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.function.Function", true),
                                    new UsesMethod<>("java.util.Comparator comparing(..)", true),
                                    new UsesMethod<>("java.util.Comparator thenComparing(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Rewrites cmp.thenComparing(Comparator.comparing(f).reversed()) into cmp.thenComparing(f,
     * Comparator.reverseOrder()), moving the reversal onto the key comparison instead of reversing
     * a built key comparator.
     */
    @NullMarked
    public static class ComparatorThenComparingReverseOrderRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ComparatorThenComparingReverseOrder`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparator#thenComparing(Function, Comparator)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Matches only when reversed() is applied directly to the comparing call passed to
                // thenComparing; a reversed cmp, or a reversed comparator held in a variable, does
                // not fit this pattern.
                JavaTemplate before;
                // Replacement that passes keyExtractor together with Comparator.reverseOrder() to
                // the two-argument thenComparing.
                JavaTemplate after;

                // Same single-template flow as the plain thenComparing recipe; only the pattern
                // and the embedding options differ.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "#{cmp:any(java.util.Comparator<S>)}.thenComparing(java.util.Comparator.comparing(#{keyExtractor:any(java.util.function.Function<R, U>)}).reversed())")
                                        .bindType("java.util.Comparator<S>")
                                        .genericTypes(
                                                "R",
                                                "S extends R",
                                                "T extends java.lang.Comparable<? super T>",
                                                "U extends T")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // parameter(0) is cmp and parameter(1) is keyExtractor; the reversed() call
                    // itself is not captured because the replacement expresses it through
                    // reverseOrder().
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // Comparator and a comparing static import are offered for removal; each
                        // is removed only if the rewritten file no longer references it.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparing");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "#{cmp:any(java.util.Comparator<S>)}.thenComparing(#{keyExtractor:any(java.util.function.Function<R, U>)}, java.util.Comparator.reverseOrder())")
                                            .bindType("java.util.Comparator<S>")
                                            .genericTypes(
                                                    "R",
                                                    "S extends R",
                                                    "T extends java.lang.Comparable<? super T>",
                                                    "U extends T")
                                            .build();
                        }
                        // STATIC_IMPORT_ALWAYS asks embed to write reverseOrder through a static
                        // import, alongside name shortening. Example:
                        // x.thenComparing(comparing(Item::getPrice).reversed()) becomes
                        // x.thenComparing(Item::getPrice, reverseOrder()).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES,
                                EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires a reversed() call in addition to what the plain thenComparing recipe
            // requires, since the before-form cannot match without one.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.function.Function", true),
                                    new UsesMethod<>("java.util.Comparator comparing(..)", true),
                                    new UsesMethod<>("java.util.Comparator reversed(..)", true),
                                    new UsesMethod<>("java.util.Comparator thenComparing(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Unwraps a two-argument Comparator.comparing inside thenComparing:
     * cmp.thenComparing(Comparator.comparing(f, kc)) becomes cmp.thenComparing(f, kc).
     */
    @NullMarked
    public static class ComparatorThenComparingWithComparatorRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ComparatorThenComparingWithComparator`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparator#thenComparing(Function, Comparator)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Three placeholders, cmp, keyExtractor and keyComparator, captured in that order;
                // V is the key comparator's type and U, the extracted key type, must extend V.
                JavaTemplate before;
                // Replacement that passes keyExtractor and keyComparator straight to the
                // two-argument thenComparing.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "#{cmp:any(java.util.Comparator<S>)}.thenComparing(java.util.Comparator.comparing(#{keyExtractor:any(java.util.function.Function<R, U>)}, #{keyComparator:any(java.util.Comparator<V>)}))")
                                        .bindType("java.util.Comparator<S>")
                                        .genericTypes("R", "S extends R", "V", "U extends V")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // A one-argument comparing call does not fit this pattern; that case belongs
                    // to the plain thenComparing recipe.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparing");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "#{cmp:any(java.util.Comparator<S>)}.thenComparing(#{keyExtractor:any(java.util.function.Function<R, U>)}, #{keyComparator:any(java.util.Comparator<V>)})")
                                            .bindType("java.util.Comparator<S>")
                                            .genericTypes("R", "S extends R", "V", "U extends V")
                                            .build();
                        }
                        // The three captured expressions are passed in capture order, which
                        // matches the after-template's placeholder order. Example:
                        // c.thenComparing(comparing(Person::getName,
                        // String.CASE_INSENSITIVE_ORDER)) becomes c.thenComparing(Person::getName,
                        // String.CASE_INSENSITIVE_ORDER).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {
                                            matcher.parameter(0),
                                            matcher.parameter(1),
                                            matcher.parameter(2)
                                        }),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Same conditions as the one-argument thenComparing recipe; which comparing overload
            // is involved is decided by the template match, not by this check.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.function.Function", true),
                                    new UsesMethod<>("java.util.Comparator comparing(..)", true),
                                    new UsesMethod<>("java.util.Comparator thenComparing(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Moves a reversal from the whole key comparator onto its comparator argument:
     * cmp.thenComparing(Comparator.comparing(f, kc).reversed()) becomes cmp.thenComparing(f,
     * kc.reversed()).
     */
    @NullMarked
    public static class ComparatorThenComparingComparatorReversedRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ComparatorThenComparingComparatorReversed`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparator#thenComparing(Function, Comparator)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Matches reversed() applied to the two-argument comparing call; a reversal
                // written inside the key comparator argument is simply part of what keyComparator
                // captures.
                JavaTemplate before;
                // Replacement that appends .reversed() to the captured key comparator instead of
                // to the comparing call.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "#{cmp:any(java.util.Comparator<S>)}.thenComparing(java.util.Comparator.comparing(#{keyExtractor:any(java.util.function.Function<R, U>)}, #{keyComparator:any(java.util.Comparator<V>)}).reversed())")
                                        .bindType("java.util.Comparator<S>")
                                        .genericTypes("R", "S extends R", "V", "U extends V")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // On a match parameter(0) is cmp, parameter(1) the key extractor and
                    // parameter(2) the key comparator.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // Comparator and a comparing static import may become unused because the
                        // comparing call is gone; each is removed only if unused.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparing");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "#{cmp:any(java.util.Comparator<S>)}.thenComparing(#{keyExtractor:any(java.util.function.Function<R, U>)}, #{keyComparator:any(java.util.Comparator<V>)}.reversed())")
                                            .bindType("java.util.Comparator<S>")
                                            .genericTypes("R", "S extends R", "V", "U extends V")
                                            .build();
                        }
                        // parameter(2) is the original key comparator, which the after-template
                        // wraps with .reversed(). Example: c.thenComparing(comparing(Task::getDue,
                        // dueOrder).reversed()) becomes c.thenComparing(Task::getDue,
                        // dueOrder.reversed()).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {
                                            matcher.parameter(0),
                                            matcher.parameter(1),
                                            matcher.parameter(2)
                                        }),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires comparing, reversed and thenComparing calls, the three calls the
            // before-form contains, plus the Comparator and Function types.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.function.Function", true),
                                    new UsesMethod<>("java.util.Comparator comparing(..)", true),
                                    new UsesMethod<>("java.util.Comparator reversed(..)", true),
                                    new UsesMethod<>("java.util.Comparator thenComparing(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces cmp.thenComparing(Comparator.comparingDouble(f)) with cmp.thenComparingDouble(f),
     * keeping the primitive key extractor as is.
     */
    @NullMarked
    public static class ComparatorThenComparingDoubleRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ComparatorThenComparingDouble`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparator#thenComparingDouble(ToDoubleFunction)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                // Replacement that calls thenComparingDouble on the captured comparator with the
                // captured key function.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "#{cmp:any(java.util.Comparator<T>)}.thenComparing(java.util.Comparator.comparingDouble(#{keyExtractor:any(java.util.function.ToDoubleFunction<S>)}))")
                                        .bindType("java.util.Comparator<T>")
                                        .genericTypes("S", "T extends S")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // Only the Comparator import and a comparingDouble static import can
                        // become unused; thenComparingDouble is an instance method and needs no
                        // import.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparingDouble");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "#{cmp:any(java.util.Comparator<T>)}.thenComparingDouble(#{keyExtractor:any(java.util.function.ToDoubleFunction<S>)})")
                                            .bindType("java.util.Comparator<T>")
                                            .genericTypes("S", "T extends S")
                                            .build();
                        }
                        // Example: byName.thenComparing(comparingDouble(Item::weight)) yields
                        // byName.thenComparingDouble(Item::weight), with byName and Item::weight
                        // taken from the matcher in that order.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.function.ToDoubleFunction", true),
                                    new UsesMethod<>("java.util.Comparator comparingDouble(..)", true),
                                    new UsesMethod<>("java.util.Comparator thenComparing(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Same shape as the double variant for int keys: cmp.thenComparing(Comparator.comparingInt(f))
     * becomes cmp.thenComparingInt(f).
     */
    @NullMarked
    public static class ComparatorThenComparingIntRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ComparatorThenComparingInt`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparator#thenComparingInt(ToIntFunction)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Matches only a comparingInt argument; comparingLong and comparingDouble
                // arguments do not fit this pattern.
                JavaTemplate before;
                // Replacement that calls thenComparingInt with the captured ToIntFunction.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "#{cmp:any(java.util.Comparator<T>)}.thenComparing(java.util.Comparator.comparingInt(#{keyExtractor:any(java.util.function.ToIntFunction<S>)}))")
                                        .bindType("java.util.Comparator<T>")
                                        .genericTypes("S", "T extends S")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The Comparator import and a comparingInt static import are the removal
                        // candidates, each dropped only when unused.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparingInt");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "#{cmp:any(java.util.Comparator<T>)}.thenComparingInt(#{keyExtractor:any(java.util.function.ToIntFunction<S>)})")
                                            .bindType("java.util.Comparator<T>")
                                            .genericTypes("S", "T extends S")
                                            .build();
                        }
                        // Example: c.thenComparing(comparingInt(String::length)) becomes
                        // c.thenComparingInt(String::length); parameter(0) is c and parameter(1)
                        // the method reference.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires ToIntFunction together with comparingInt and thenComparing calls before the
            // visitor runs.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.function.ToIntFunction", true),
                                    new UsesMethod<>("java.util.Comparator comparingInt(..)", true),
                                    new UsesMethod<>("java.util.Comparator thenComparing(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Same shape for long keys: cmp.thenComparing(Comparator.comparingLong(f)) becomes
     * cmp.thenComparingLong(f).
     */
    @NullMarked
    public static class ComparatorThenComparingLongRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ComparatorThenComparingLong`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparator#thenComparingLong(ToLongFunction)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Matches only a comparingLong argument inside thenComparing; the element type T
                // must extend the function's input S.
                JavaTemplate before;
                // Replacement that calls thenComparingLong with the captured ToLongFunction.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "#{cmp:any(java.util.Comparator<T>)}.thenComparing(java.util.Comparator.comparingLong(#{keyExtractor:any(java.util.function.ToLongFunction<S>)}))")
                                        .bindType("java.util.Comparator<T>")
                                        .genericTypes("S", "T extends S")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The Comparator import and a comparingLong static import are the removal
                        // candidates, each dropped only when unused.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.comparingLong");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "#{cmp:any(java.util.Comparator<T>)}.thenComparingLong(#{keyExtractor:any(java.util.function.ToLongFunction<S>)})")
                                            .bindType("java.util.Comparator<T>")
                                            .genericTypes("S", "T extends S")
                                            .build();
                        }
                        // Example: c.thenComparing(comparingLong(File::length)) becomes
                        // c.thenComparingLong(File::length), with c as parameter(0) and
                        // File::length as parameter(1).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires ToLongFunction together with comparingLong and thenComparing calls before
            // the visitor runs.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.function.ToLongFunction", true),
                                    new UsesMethod<>("java.util.Comparator comparingLong(..)", true),
                                    new UsesMethod<>("java.util.Comparator thenComparing(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Turns a compare call on a natural-order or reverse-order comparator into a direct compareTo
     * call on one of the compared values, choosing the receiver so the sign of the result is kept.
     */
    @NullMarked
    public static class ComparableCompareToRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ComparableCompareTo`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparable#compareTo(Object)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // No bindType here, so matching relies only on the compared values' type T being
                // naturally comparable.
                JavaTemplate beforeNaturalOrderCompare;
                // Same compare call on reverseOrder(); its placeholders are named so that the
                // value written second in the source becomes the receiver of compareTo.
                JavaTemplate beforeReverseOrderCompare;
                // Shared by both branches; the receiver of compareTo is whichever captured
                // expression the branch passes first.
                JavaTemplate after;

                // Tries the natural-order form first and the reverse-order form second; each
                // returns as soon as it matches.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (beforeNaturalOrderCompare == null) {
                        beforeNaturalOrderCompare =
                                JavaTemplate.builder(
                                                "java.util.Comparator.<T>naturalOrder().compare(#{value1:any(T)}, #{value2:any(T)})")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // Example: Comparator.<String>naturalOrder().compare(a, b) captures a as
                    // parameter(0) and b as parameter(1) and becomes a.compareTo(b).
                    if ((matcher = beforeNaturalOrderCompare.matcher(getCursor())).find()) {
                        // Only the Comparator import can become unused; compareTo is called on the
                        // value itself and needs no import.
                        maybeRemoveImport("java.util.Comparator");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder("#{value1:any(T)}.compareTo(#{value2:any(T)})")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .build();
                        }
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    // Built only when the natural-order pattern did not match the current node.
                    if (beforeReverseOrderCompare == null) {
                        beforeReverseOrderCompare =
                                JavaTemplate.builder(
                                                "java.util.Comparator.<T>reverseOrder().compare(#{value2:any(T)}, #{value1:any(T)})")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    // Example: Comparator.<String>reverseOrder().compare(x, y) captures x as
                    // parameter(0) and y as parameter(1), so the replacement is y.compareTo(x),
                    // which gives the same sign reverse order did.
                    if ((matcher = beforeReverseOrderCompare.matcher(getCursor())).find()) {
                        maybeRemoveImport("java.util.Comparator");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder("#{value1:any(T)}.compareTo(#{value2:any(T)})")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .build();
                        }
                        // The reversed template captures its arguments in swapped order.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(1), matcher.parameter(0)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires Comparator and a compare call plus either naturalOrder or reverseOrder, one
            // per before-template; the or lets a file with only one of them qualify.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesMethod<>("java.util.Comparator compare(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                                    or(
                                            new UsesMethod<>("java.util.Comparator naturalOrder(..)", true),
                                            new UsesMethod<>("java.util.Comparator reverseOrder(..)", true))),
                    visitor);
        }
    }

    /**
     * Drops an explicit natural-order comparator from Collections.sort: Collections.sort(list,
     * Comparator.naturalOrder()) becomes Collections.sort(list), which sorts the same way.
     */
    @NullMarked
    public static class CollectionsSortRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.CollectionsSort`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collections#sort(List)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Written as a statement with a trailing semicolon and no bindType, and restricted
                // to lists whose element type is naturally comparable.
                JavaTemplate before;
                // Replacement statement that keeps the same list expression and omits the
                // comparator.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "java.util.Collections.sort(#{list:any(java.util.List<T>)}, java.util.Comparator.naturalOrder());")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // parameter(0) is the list expression; the comparator argument is fixed by the
                    // template and not captured.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The Comparator import and a naturalOrder static import may become
                        // unused; the Collections import is kept because the replacement still
                        // calls Collections.sort.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder("java.util.Collections.sort(#{list:any(java.util.List<T>)});")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .build();
                        }
                        // Passes only the list placeholder. Example: Collections.sort(names,
                        // naturalOrder()) yields Collections.sort(names).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Needs both a Collections.sort call and a naturalOrder call, plus the Collections and
            // List types, before the visitor runs.
            return check(
                            and(
                                    new UsesType<>("java.util.Collections", true),
                                    new UsesType<>("java.util.List", true),
                                    new UsesMethod<>("java.util.Collections sort(..)", true),
                                    new UsesMethod<>(
                                            "java.util.Comparator naturalOrder(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Rewrites two forms to Collections.min(coll): Collections.min(coll,
     * Comparator.naturalOrder()) and Collections.max(coll, Comparator.reverseOrder()), since the
     * largest element under reverse order is the smallest under natural order.
     */
    @NullMarked
    public static class CollectionsMinRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.CollectionsMin`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collections#min(Collection)` over more verbose or more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Natural-order min pattern, bound to T, the element type the call returns.
                JavaTemplate beforeMinNaturalOrder;
                // Reverse-order max pattern, tried only after the natural-order form fails for the
                // current node.
                JavaTemplate beforeMaxReverseOrder;
                // Single replacement shared by both branches and filled by whichever branch
                // matches first.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (beforeMinNaturalOrder == null) {
                        beforeMinNaturalOrder =
                                JavaTemplate.builder(
                                                "java.util.Collections.min(#{coll:any(java.util.Collection<T>)}, java.util.Comparator.naturalOrder())")
                                        .bindType("T")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // parameter(0) is the collection expression in both branches, since the
                    // comparator is fixed by each template.
                    if ((matcher = beforeMinNaturalOrder.matcher(getCursor())).find()) {
                        // The Comparator import and a naturalOrder static import may become unused
                        // once the comparator argument is dropped.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.Collections.min(#{coll:any(java.util.Collection<T>)})")
                                            .bindType("T")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .build();
                        }
                        // Example: Collections.min(ages, naturalOrder()) becomes
                        // Collections.min(ages). On an empty collection both forms throw
                        // NoSuchElementException, so that case is unchanged.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    if (beforeMaxReverseOrder == null) {
                        beforeMaxReverseOrder =
                                JavaTemplate.builder(
                                                "java.util.Collections.max(#{coll:any(java.util.Collection<T>)}, java.util.Comparator.reverseOrder())")
                                        .bindType("T")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    if ((matcher = beforeMaxReverseOrder.matcher(getCursor())).find()) {
                        // In this branch the reverseOrder static import, rather than naturalOrder,
                        // is the one that may become unused.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.reverseOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.Collections.min(#{coll:any(java.util.Collection<T>)})")
                                            .bindType("T")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .build();
                        }
                        // Example: Collections.max(ages, reverseOrder()) becomes
                        // Collections.min(ages); the Collections import stays because the
                        // replacement still uses it.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The or pairs each Collections method with the comparator factory its template uses:
            // max with reverseOrder and min with naturalOrder, so a file needs at least one
            // complete pair.
            return check(
                            and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesType<>("java.util.Collections", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                                    or(
                                            and(
                                                    new UsesMethod<>("java.util.Collections max(..)", true),
                                                    new UsesMethod<>(
                                                            "java.util.Comparator reverseOrder(..)", true)),
                                            and(
                                                    new UsesMethod<>("java.util.Collections min(..)", true),
                                                    new UsesMethod<>(
                                                            "java.util.Comparator naturalOrder(..)", true)))),
                    visitor);
        }
    }

    /**
     * Replaces Arrays.stream(array).min(comp).orElseThrow() with
     * Collections.min(Arrays.asList(array), comp), working on a list view of the array instead of
     * a stream.
     */
    @NullMarked
    public static class CollectionsMinArraysAsListRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.CollectionsMinArraysAsList`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collections#min(Collection, Comparator)` over less efficient alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Captures the array expression and the comparator; T must extend the comparator's
                // type S, and the matched expression's type is bound to T.
                JavaTemplate before;
                // Replacement that wraps the same array expression in Arrays.asList and passes the
                // same comparator.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "java.util.Arrays.stream(#{array:any(T[])}).min(#{comp:any(java.util.Comparator<S>)}).orElseThrow()")
                                        .bindType("T")
                                        .genericTypes("S", "T extends S")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // No import is offered for removal: Arrays is still used by the replacement,
                    // and min and orElseThrow are instance calls.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.Collections.min(java.util.Arrays.asList(#{array:any(T[])}), #{comp:any(java.util.Comparator<S>)})")
                                            .bindType("T")
                                            .genericTypes("S", "T extends S")
                                            .build();
                        }
                        // Example: Arrays.stream(words).min(byLength).orElseThrow() becomes
                        // Collections.min(Arrays.asList(words), byLength). For an empty array both
                        // forms throw NoSuchElementException.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires Arrays.stream, Stream.min and Optional.orElseThrow calls together with the
            // Arrays and Comparator types.
            return check(
                            and(
                                    new UsesType<>("java.util.Arrays", true),
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesMethod<>("java.util.Arrays stream(..)", true),
                                    new UsesMethod<>("java.util.Optional orElseThrow(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream min(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces coll.stream().min(comp).orElseThrow() with Collections.min(coll, comp), computing
     * the minimum without a stream.
     */
    @NullMarked
    public static class CollectionsMinWithComparatorRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.CollectionsMinWithComparator`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collections#min(Collection, Comparator)` over less efficient alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Matches any Collection receiver, not only lists, with the collection's element
                // type T a subtype of the comparator's type S.
                JavaTemplate before;
                // Replacement that passes the captured collection and comparator to
                // Collections.min.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "#{coll:any(java.util.Collection<T>)}.stream().min(#{comp:any(java.util.Comparator<S>)}).orElseThrow()")
                                        .bindType("T")
                                        .genericTypes("S", "T extends S")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // parameter(0) is the collection and parameter(1) the comparator; no import is
                    // offered for removal because the before-form names no type of its own.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.Collections.min(#{coll:any(java.util.Collection<T>)}, #{comp:any(java.util.Comparator<S>)})")
                                            .bindType("T")
                                            .genericTypes("S", "T extends S")
                                            .build();
                        }
                        // Example: people.stream().min(byAge).orElseThrow() yields
                        // Collections.min(people, byAge); name shortening writes Collections by
                        // its simple name.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires Collection.stream, Stream.min and Optional.orElseThrow calls plus the
            // Collection and Comparator types.
            return check(
                            and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesMethod<>("java.util.Collection stream(..)", true),
                                    new UsesMethod<>("java.util.Optional orElseThrow(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream min(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces Stream.of(...).min(comp).orElseThrow() with Collections.min(Arrays.asList(...),
     * comp), passing the same elements to Arrays.asList.
     */
    @NullMarked
    public static class CollectionsMinArraysAsListVarargsRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.CollectionsMinArraysAsListVarargs`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collections#min(Collection, Comparator)` over less efficient alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // The anyArray placeholder captures the arguments handed to Stream.of, and the
                // after-template re-emits the same placeholder inside Arrays.asList.
                JavaTemplate before;
                // Replacement built lazily with the same bounds as the pattern, T extending S.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "java.util.stream.Stream.of(#{a:anyArray(T)}).min(#{comp:any(java.util.Comparator<S>)}).orElseThrow()")
                                        .bindType("T")
                                        .genericTypes("S", "T extends S")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // Stream may become unused once Stream.of is gone, so it is offered for
                        // removal; Arrays and Collections enter through name shortening.
                        maybeRemoveImport("java.util.stream.Stream");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.Collections.min(java.util.Arrays.asList(#{a:anyArray(T)}), #{comp:any(java.util.Comparator<S>)})")
                                            .bindType("T")
                                            .genericTypes("S", "T extends S")
                                            .build();
                        }
                        // Example: Stream.of(a, b, c).min(cmp).orElseThrow() becomes
                        // Collections.min(Arrays.asList(a, b, c), cmp), with the elements as
                        // parameter(0) and cmp as parameter(1).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires Stream.of, Stream.min and Optional.orElseThrow calls plus the Comparator
            // and Stream types.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.stream.Stream", true),
                                    new UsesMethod<>("java.util.Optional orElseThrow(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream min(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream of(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Mirror of the min recipe: Collections.max(coll, naturalOrder()) and Collections.min(coll,
     * reverseOrder()) both become Collections.max(coll), since the smallest element under reverse
     * order is the largest under natural order.
     */
    @NullMarked
    public static class CollectionsMaxRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.CollectionsMax`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collections#max(Collection)` over more verbose or more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Natural-order max pattern, bound to T, the element type the call returns.
                JavaTemplate beforeMaxNaturalOrder;
                // Reverse-order min pattern, tried only after the natural-order form fails for the
                // current node.
                JavaTemplate beforeMinReverseOrder;
                // Single replacement shared by both branches and filled by whichever branch
                // matches first.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (beforeMaxNaturalOrder == null) {
                        beforeMaxNaturalOrder =
                                JavaTemplate.builder(
                                                "java.util.Collections.max(#{coll:any(java.util.Collection<T>)}, java.util.Comparator.naturalOrder())")
                                        .bindType("T")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = beforeMaxNaturalOrder.matcher(getCursor())).find()) {
                        // The Comparator import and a naturalOrder static import may become unused
                        // once the comparator argument is dropped.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.Collections.max(#{coll:any(java.util.Collection<T>)})")
                                            .bindType("T")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .build();
                        }
                        // Example: Collections.max(scores, naturalOrder()) becomes
                        // Collections.max(scores); an empty collection throws
                        // NoSuchElementException either way.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    if (beforeMinReverseOrder == null) {
                        beforeMinReverseOrder =
                                JavaTemplate.builder(
                                                "java.util.Collections.min(#{coll:any(java.util.Collection<T>)}, java.util.Comparator.reverseOrder())")
                                        .bindType("T")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    if ((matcher = beforeMinReverseOrder.matcher(getCursor())).find()) {
                        // Here the reverseOrder static import, rather than naturalOrder, is the
                        // one that may become unused.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.reverseOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.Collections.max(#{coll:any(java.util.Collection<T>)})")
                                            .bindType("T")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .build();
                        }
                        // Example: Collections.min(scores, reverseOrder()) becomes
                        // Collections.max(scores), with the collection carried over as
                        // parameter(0).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The or pairs max with naturalOrder and min with reverseOrder, matching the two
            // before-templates.
            return check(
                            and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesType<>("java.util.Collections", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                                    or(
                                            and(
                                                    new UsesMethod<>("java.util.Collections max(..)", true),
                                                    new UsesMethod<>(
                                                            "java.util.Comparator naturalOrder(..)", true)),
                                            and(
                                                    new UsesMethod<>("java.util.Collections min(..)", true),
                                                    new UsesMethod<>(
                                                            "java.util.Comparator reverseOrder(..)", true)))),
                    visitor);
        }
    }

    /**
     * Replaces Arrays.stream(array).max(comp).orElseThrow() with
     * Collections.max(Arrays.asList(array), comp), working on a list view of the array instead of
     * a stream.
     */
    @NullMarked
    public static class CollectionsMaxArraysAsListRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.CollectionsMaxArraysAsList`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collections#max(Collection, Comparator)` over less efficient alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Captures the array and comparator with T extending the comparator's type S; the
                // matched expression's type is bound to T.
                JavaTemplate before;
                // Replacement that wraps the same array in Arrays.asList and passes the same
                // comparator to Collections.max.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "java.util.Arrays.stream(#{array:any(T[])}).max(#{comp:any(java.util.Comparator<S>)}).orElseThrow()")
                                        .bindType("T")
                                        .genericTypes("S", "T extends S")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // No import is offered for removal because Arrays stays in use in the
                    // replacement.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.Collections.max(java.util.Arrays.asList(#{array:any(T[])}), #{comp:any(java.util.Comparator<S>)})")
                                            .bindType("T")
                                            .genericTypes("S", "T extends S")
                                            .build();
                        }
                        // Example: Arrays.stream(words).max(byLength).orElseThrow() becomes
                        // Collections.max(Arrays.asList(words), byLength); an empty array throws
                        // NoSuchElementException in both forms.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires Arrays.stream, Stream.max and Optional.orElseThrow calls plus the Arrays
            // and Comparator types.
            return check(
                            and(
                                    new UsesType<>("java.util.Arrays", true),
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesMethod<>("java.util.Arrays stream(..)", true),
                                    new UsesMethod<>("java.util.Optional orElseThrow(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream max(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces coll.stream().max(comp).orElseThrow() with Collections.max(coll, comp), computing
     * the maximum without a stream.
     */
    @NullMarked
    public static class CollectionsMaxWithComparatorRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.CollectionsMaxWithComparator`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collections#max(Collection, Comparator)` over less efficient alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Matches any Collection receiver, with the element type T a subtype of the
                // comparator's type S.
                JavaTemplate before;
                // Replacement that passes the captured collection and comparator to
                // Collections.max.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "#{coll:any(java.util.Collection<T>)}.stream().max(#{comp:any(java.util.Comparator<S>)}).orElseThrow()")
                                        .bindType("T")
                                        .genericTypes("S", "T extends S")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // parameter(0) is the collection and parameter(1) the comparator; no import is
                    // offered for removal.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.Collections.max(#{coll:any(java.util.Collection<T>)}, #{comp:any(java.util.Comparator<S>)})")
                                            .bindType("T")
                                            .genericTypes("S", "T extends S")
                                            .build();
                        }
                        // Example: orders.stream().max(byTotal).orElseThrow() yields
                        // Collections.max(orders, byTotal).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires Collection.stream, Stream.max and Optional.orElseThrow calls plus the
            // Collection and Comparator types.
            return check(
                            and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesMethod<>("java.util.Collection stream(..)", true),
                                    new UsesMethod<>("java.util.Optional orElseThrow(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream max(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces Stream.of(...).max(comp).orElseThrow() with Collections.max(Arrays.asList(...),
     * comp), passing the same elements to Arrays.asList.
     */
    @NullMarked
    public static class CollectionsMaxArraysAsListVarargsRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.CollectionsMaxArraysAsListVarargs`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collections#max(Collection, Comparator)` over less efficient alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // The anyArray placeholder captures the Stream.of arguments, which the
                // after-template re-emits inside Arrays.asList.
                JavaTemplate before;
                // Replacement built lazily with the same bounds as the pattern, T extending S.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "java.util.stream.Stream.of(#{a:anyArray(T)}).max(#{comp:any(java.util.Comparator<S>)}).orElseThrow()")
                                        .bindType("T")
                                        .genericTypes("S", "T extends S")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // Stream may become unused once Stream.of is gone, so it is offered for
                        // removal.
                        maybeRemoveImport("java.util.stream.Stream");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.Collections.max(java.util.Arrays.asList(#{a:anyArray(T)}), #{comp:any(java.util.Comparator<S>)})")
                                            .bindType("T")
                                            .genericTypes("S", "T extends S")
                                            .build();
                        }
                        // Example: Stream.of(a, b, c).max(cmp).orElseThrow() becomes
                        // Collections.max(Arrays.asList(a, b, c), cmp).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires Stream.of, Stream.max and Optional.orElseThrow calls plus the Comparator
            // and Stream types.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.stream.Stream", true),
                                    new UsesMethod<>("java.util.Optional orElseThrow(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream max(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream of(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Rewrites Guava Comparators.greatest(k, cmp.reversed()) to Comparators.least(k, cmp): the k
     * greatest elements under a reversed comparator are the k least under the original one.
     */
    @NullMarked
    public static class LeastRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.Least`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparators#least(int, Comparator)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Bound to Collector<T, ?, List<T>>, the collector type both greatest and least
                // return.
                JavaTemplate before;
                // Replacement that passes the captured k and comparator, without reversed(), to
                // Comparators.least.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Parsed against a classpath loaded from a bundled Guava resource so the
                        // template can resolve Comparators; loading it needs the ExecutionContext,
                        // which is available only inside the visit method.
                        before =
                                JavaTemplate.builder(
                                                "com.google.common.collect.Comparators.greatest(#{k:any(int)}, #{comparator:any(java.util.Comparator<S>)}.reversed())")
                                        .bindType("java.util.stream.Collector<T, ?, java.util.List<T>>")
                                        .genericTypes("S", "T extends S")
                                        .javaParser(
                                                JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // parameter(0) is k and parameter(1) the comparator before reversed() was
                    // applied.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The Comparators type import and a greatest static import are offered for
                        // removal; each goes only if unused after the rewrite.
                        maybeRemoveImport("com.google.common.collect.Comparators");
                        maybeRemoveImport("com.google.common.collect.Comparators.greatest");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "com.google.common.collect.Comparators.least(#{k:any(int)}, #{comparator:any(java.util.Comparator<S>)})")
                                            .bindType("java.util.stream.Collector<T, ?, java.util.List<T>>")
                                            .genericTypes("S", "T extends S")
                                            .javaParser(
                                                    JavaParser.fromJavaVersion()
                                                            .classpathFromResources(ctx, "guava-33"))
                                            .build();
                        }
                        // STATIC_IMPORT_ALWAYS asks embed to write least through a static import.
                        // Example: stream.collect(greatest(5, byScore.reversed())) becomes
                        // stream.collect(least(5, byScore)), with k carried over unchanged.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES,
                                EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires reversed() and Comparators.greatest calls plus the Comparator, List and
            // Collector types before the visitor runs.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.List", true),
                                    new UsesType<>("java.util.stream.Collector", true),
                                    new UsesMethod<>("com.google.common.collect.Comparators greatest(..)", true),
                                    new UsesMethod<>("java.util.Comparator reversed(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Rewrites Guava Comparators.least(k, cmp.reversed()) to Comparators.greatest(k, cmp): the k
     * least elements under a reversed comparator are the k greatest under the original one.
     */
    @NullMarked
    public static class GreatestRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.Greatest`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparators#greatest(int, Comparator)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Bound to Collector<T, ?, List<T>>, the collector type both least and greatest
                // return.
                JavaTemplate before;
                // Replacement that passes the captured k and comparator, without reversed(), to
                // Comparators.greatest.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Uses the bundled Guava classpath resource so Comparators resolves, which
                        // is why the template is built where ctx is available.
                        before =
                                JavaTemplate.builder(
                                                "com.google.common.collect.Comparators.least(#{k:any(int)}, #{comparator:any(java.util.Comparator<S>)}.reversed())")
                                        .bindType("java.util.stream.Collector<T, ?, java.util.List<T>>")
                                        .genericTypes("S", "T extends S")
                                        .javaParser(
                                                JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The Comparators type import and a least static import are offered for
                        // removal; each goes only if unused.
                        maybeRemoveImport("com.google.common.collect.Comparators");
                        maybeRemoveImport("com.google.common.collect.Comparators.least");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "com.google.common.collect.Comparators.greatest(#{k:any(int)}, #{comparator:any(java.util.Comparator<S>)})")
                                            .bindType("java.util.stream.Collector<T, ?, java.util.List<T>>")
                                            .genericTypes("S", "T extends S")
                                            .javaParser(
                                                    JavaParser.fromJavaVersion()
                                                            .classpathFromResources(ctx, "guava-33"))
                                            .build();
                        }
                        // Example: stream.collect(least(2, byAge.reversed())) becomes
                        // stream.collect(greatest(2, byAge)); parameter(0) is 2 and parameter(1)
                        // is byAge.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES,
                                EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires reversed() and Comparators.least calls plus the Comparator, List and
            // Collector types.
            return check(
                            and(
                                    new UsesType<>("java.util.Comparator", true),
                                    new UsesType<>("java.util.List", true),
                                    new UsesType<>("java.util.stream.Collector", true),
                                    new UsesMethod<>("com.google.common.collect.Comparators least(..)", true),
                                    new UsesMethod<>("java.util.Comparator reversed(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Rewrites Comparators.greatest(k, Comparator.reverseOrder()) to Comparators.least(k,
     * Comparator.naturalOrder()) for naturally comparable element types.
     */
    @NullMarked
    public static class LeastNaturalOrderRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.LeastNaturalOrder`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparators#least(int, Comparator)` with `Comparator#naturalOrder()` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Only k is a placeholder; the comparator is fixed to reverseOrder(), so any other
                // comparator argument does not fit this pattern.
                JavaTemplate before;
                // Replacement that keeps k and names naturalOrder() as the comparator.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "com.google.common.collect.Comparators.greatest(#{k:any(int)}, java.util.Comparator.reverseOrder())")
                                        .bindType("java.util.stream.Collector<T, ?, java.util.List<T>>")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .javaParser(
                                                JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // Four import candidates because the before-form may use Comparators and
                        // Comparator as types or through static imports of greatest and
                        // reverseOrder; each goes only if unused.
                        maybeRemoveImport("com.google.common.collect.Comparators");
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("com.google.common.collect.Comparators.greatest");
                        maybeRemoveImport("java.util.Comparator.reverseOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "com.google.common.collect.Comparators.least(#{k:any(int)}, java.util.Comparator.naturalOrder())")
                                            .bindType("java.util.stream.Collector<T, ?, java.util.List<T>>")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .javaParser(
                                                    JavaParser.fromJavaVersion()
                                                            .classpathFromResources(ctx, "guava-33"))
                                            .build();
                        }
                        // Example: greatest(3, reverseOrder()) becomes least(3, naturalOrder()),
                        // with only k carried over as parameter(0).
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES,
                                EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires Comparators.greatest and reverseOrder calls plus the List and Collector
            // types; the Comparator type is not part of this check.
            return check(
                            and(
                                    new UsesType<>("java.util.List", true),
                                    new UsesType<>("java.util.stream.Collector", true),
                                    new UsesMethod<>("com.google.common.collect.Comparators greatest(..)", true),
                                    new UsesMethod<>("java.util.Comparator reverseOrder(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Rewrites Comparators.least(k, Comparator.reverseOrder()) to Comparators.greatest(k,
     * Comparator.naturalOrder()) for naturally comparable element types.
     */
    @NullMarked
    public static class GreatestNaturalOrderRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.GreatestNaturalOrder`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparators#greatest(int, Comparator)` with `Comparator#naturalOrder()` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Only k is a placeholder; the comparator is fixed to reverseOrder().
                JavaTemplate before;
                // Replacement that keeps k and names naturalOrder() as the comparator for
                // greatest.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "com.google.common.collect.Comparators.least(#{k:any(int)}, java.util.Comparator.reverseOrder())")
                                        .bindType("java.util.stream.Collector<T, ?, java.util.List<T>>")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .javaParser(
                                                JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // Comparators, Comparator and static imports of least and reverseOrder are
                        // all removal candidates, each dropped only if unused.
                        maybeRemoveImport("com.google.common.collect.Comparators");
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("com.google.common.collect.Comparators.least");
                        maybeRemoveImport("java.util.Comparator.reverseOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "com.google.common.collect.Comparators.greatest(#{k:any(int)}, java.util.Comparator.naturalOrder())")
                                            .bindType("java.util.stream.Collector<T, ?, java.util.List<T>>")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .javaParser(
                                                    JavaParser.fromJavaVersion()
                                                            .classpathFromResources(ctx, "guava-33"))
                                            .build();
                        }
                        // Example: least(4, reverseOrder()) becomes greatest(4, naturalOrder()),
                        // written with static imports.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES,
                                EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires Comparators.least and reverseOrder calls plus the List and Collector types.
            return check(
                            and(
                                    new UsesType<>("java.util.List", true),
                                    new UsesType<>("java.util.stream.Collector", true),
                                    new UsesMethod<>("com.google.common.collect.Comparators least(..)", true),
                                    new UsesMethod<>("java.util.Comparator reverseOrder(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces BinaryOperator.minBy(Comparator.naturalOrder()) with the Guava method reference
     * Comparators::min, both typed as BinaryOperator<T>.
     */
    @NullMarked
    public static class ComparatorsMin0Recipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ComparatorsMin0`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparators#min(Comparable, Comparable)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Plain JDK pattern with no Guava parser; only the replacement needs Guava on its
                // classpath.
                JavaTemplate before;
                // Replacement method reference, parsed against the bundled Guava classpath
                // resource.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "java.util.function.BinaryOperator.minBy(java.util.Comparator.naturalOrder())")
                                        .bindType("java.util.function.BinaryOperator<T>")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // The pattern has no placeholders, so nothing is captured on a match.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The Comparator import and a naturalOrder static import may become unused
                        // once the minBy call is gone.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "com.google.common.collect.Comparators::min")
                                            .bindType("java.util.function.BinaryOperator<T>")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .javaParser(
                                                    JavaParser.fromJavaVersion()
                                                            .classpathFromResources(ctx, "guava-33"))
                                            .build();
                        }
                        // An empty argument array matches the placeholder-free replacement.
                        // Example: values.stream().reduce(BinaryOperator.minBy(naturalOrder()))
                        // becomes values.stream().reduce(Comparators::min).
                        return embed(
                                after.apply(getCursor(), elem.getCoordinates().replace(), new Object[] {}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires BinaryOperator with minBy and naturalOrder calls before the visitor runs.
            return check(
                            and(
                                    new UsesType<>("java.util.function.BinaryOperator", true),
                                    new UsesMethod<>("java.util.Comparator naturalOrder(..)", true),
                                    new UsesMethod<>(
                                            "java.util.function.BinaryOperator minBy(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces BinaryOperator.maxBy(Comparator.naturalOrder()) with the Guava method reference
     * Comparators::max, both typed as BinaryOperator<T>.
     */
    @NullMarked
    public static class ComparatorsMax0Recipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.ComparatorsMax0`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Comparators#max(Comparable, Comparable)` over more verbose alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Plain JDK pattern; only the replacement is parsed against Guava.
                JavaTemplate before;
                // Replacement method reference, parsed against the bundled Guava classpath
                // resource.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "java.util.function.BinaryOperator.maxBy(java.util.Comparator.naturalOrder())")
                                        .bindType("java.util.function.BinaryOperator<T>")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // The Comparator import and a naturalOrder static import may become unused
                        // once the maxBy call is gone.
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.Comparator.naturalOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "com.google.common.collect.Comparators::max")
                                            .bindType("java.util.function.BinaryOperator<T>")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .javaParser(
                                                    JavaParser.fromJavaVersion()
                                                            .classpathFromResources(ctx, "guava-33"))
                                            .build();
                        }
                        // Nothing is captured, so an empty argument array is passed. Example:
                        // values.stream().reduce(BinaryOperator.maxBy(naturalOrder())) becomes
                        // values.stream().reduce(Comparators::max).
                        return embed(
                                after.apply(getCursor(), elem.getCoordinates().replace(), new Object[] {}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires BinaryOperator with maxBy and naturalOrder calls before the visitor runs.
            return check(
                            and(
                                    new UsesType<>("java.util.function.BinaryOperator", true),
                                    new UsesMethod<>("java.util.Comparator naturalOrder(..)", true),
                                    new UsesMethod<>(
                                            "java.util.function.BinaryOperator maxBy(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces Collectors.maxBy(Comparator.reverseOrder()) with
     * Collectors.minBy(Comparator.naturalOrder()), since the maximum under reverse order is the
     * minimum under natural order.
     */
    @NullMarked
    public static class MinByNaturalOrderRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.MinByNaturalOrder`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collectors#minBy(Comparator)` with `Comparator#naturalOrder()` over less explicit or more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Bound to Collector<T, ?, Optional<T>>, the collector type both forms produce;
                // for an empty stream both yield an empty Optional.
                JavaTemplate before;
                // Replacement naming minBy with naturalOrder(), with no placeholders.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "java.util.stream.Collectors.maxBy(java.util.Comparator.reverseOrder())")
                                        .bindType("java.util.stream.Collector<T, ?, java.util.Optional<T>>")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // Collectors, Comparator and static imports of maxBy and reverseOrder are
                        // all removal candidates, each dropped only if unused.
                        maybeRemoveImport("java.util.stream.Collectors");
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.stream.Collectors.maxBy");
                        maybeRemoveImport("java.util.Comparator.reverseOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.stream.Collectors.minBy(java.util.Comparator.naturalOrder())")
                                            .bindType("java.util.stream.Collector<T, ?, java.util.Optional<T>>")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .build();
                        }
                        // Example: stream.collect(maxBy(reverseOrder())) becomes
                        // stream.collect(minBy(naturalOrder())), written with static imports.
                        return embed(
                                after.apply(getCursor(), elem.getCoordinates().replace(), new Object[] {}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES,
                                EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires reverseOrder and Collectors.maxBy calls plus the Optional and Collector
            // types.
            return check(
                            and(
                                    new UsesType<>("java.util.Optional", true),
                                    new UsesType<>("java.util.stream.Collector", true),
                                    new UsesMethod<>("java.util.Comparator reverseOrder(..)", true),
                                    new UsesMethod<>("java.util.stream.Collectors maxBy(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces Collectors.minBy(Comparator.reverseOrder()) with
     * Collectors.maxBy(Comparator.naturalOrder()), since the minimum under reverse order is the
     * maximum under natural order.
     */
    @NullMarked
    public static class MaxByNaturalOrderRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.MaxByNaturalOrder`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Collectors#maxBy(Comparator)` with `Comparator#naturalOrder()` over less explicit or more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Bound to Collector<T, ?, Optional<T>>, shared by both forms.
                JavaTemplate before;
                // Replacement naming maxBy with naturalOrder(), with no placeholders.
                JavaTemplate after;

                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder(
                                                "java.util.stream.Collectors.minBy(java.util.Comparator.reverseOrder())")
                                        .bindType("java.util.stream.Collector<T, ?, java.util.Optional<T>>")
                                        .genericTypes("T extends java.lang.Comparable<? super T>")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    if ((matcher = before.matcher(getCursor())).find()) {
                        // Collectors, Comparator and static imports of minBy and reverseOrder are
                        // removal candidates.
                        maybeRemoveImport("java.util.stream.Collectors");
                        maybeRemoveImport("java.util.Comparator");
                        maybeRemoveImport("java.util.stream.Collectors.minBy");
                        maybeRemoveImport("java.util.Comparator.reverseOrder");
                        if (after == null) {
                            after =
                                    JavaTemplate.builder(
                                                    "java.util.stream.Collectors.maxBy(java.util.Comparator.naturalOrder())")
                                            .bindType("java.util.stream.Collector<T, ?, java.util.Optional<T>>")
                                            .genericTypes("T extends java.lang.Comparable<? super T>")
                                            .build();
                        }
                        // Example: stream.collect(minBy(reverseOrder())) becomes
                        // stream.collect(maxBy(naturalOrder())).
                        return embed(
                                after.apply(getCursor(), elem.getCoordinates().replace(), new Object[] {}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES,
                                EmbeddingOption.STATIC_IMPORT_ALWAYS);
                    }
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires reverseOrder and Collectors.minBy calls plus the Optional and Collector
            // types.
            return check(
                            and(
                                    new UsesType<>("java.util.Optional", true),
                                    new UsesType<>("java.util.stream.Collector", true),
                                    new UsesMethod<>("java.util.Comparator reverseOrder(..)", true),
                                    new UsesMethod<>("java.util.stream.Collectors minBy(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Rewrites an ordinal comparison a.ordinal() < b.ordinal() to a.compareTo(b) < 0 for two
     * values of the same enum type E.
     */
    @NullMarked
    public static class EnumIsLessThanRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.EnumIsLessThan`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Enum#compareTo(Enum)` over less explicit alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // The pattern's root is a less-than binary expression, which is why this visitor
                // overrides visitBinary instead of visitMethodInvocation.
                JavaTemplate before;
                // Replacement comparing compareTo's result against zero with the same operator.
                JavaTemplate after;

                // Only binary nodes are tested; the ordinal calls inside them are reached through
                // super.visitBinary when no match is found.
                @Override
                public J visitBinary(J.Binary elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder("#{value1:any(E)}.ordinal() < #{o:any(E)}.ordinal()")
                                        .genericTypes("E extends java.lang.Enum<E>")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // parameter(0) is the left enum value and parameter(1) the right one, and both
                    // must have the same type E.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        if (after == null) {
                            after =
                                    JavaTemplate.builder("#{value1:any(E)}.compareTo(#{o:any(E)}) < 0")
                                            .genericTypes("E extends java.lang.Enum<E>")
                                            .build();
                        }
                        // SIMPLIFY_BOOLEANS lets embed simplify boolean structure around the
                        // inserted comparison. Example: day.ordinal() < Day.FRIDAY.ordinal()
                        // becomes day.compareTo(Day.FRIDAY) < 0; Enum.compareTo orders by ordinal,
                        // so the outcome is the same.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES,
                                EmbeddingOption.SIMPLIFY_BOOLEANS);
                    }
                    return super.visitBinary(elem, ctx);
                }
            };
            // Only an ordinal() call is required, so the check passes in any file that calls
            // ordinal; the template match narrows it to the less-than form.
            return check(
                            and(
                                    new UsesMethod<>("java.lang.Enum ordinal(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Rewrites a.ordinal() <= b.ordinal() to a.compareTo(b) <= 0 for two values of the same enum
     * type E.
     */
    @NullMarked
    public static class EnumIsLessThanOrEqualToRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `ComparatorRules.EnumIsLessThanOrEqualTo`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Enum#compareTo(Enum)` over less explicit alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Less-than-or-equal pattern over two ordinal calls; a strict less-than does not
                // match it.
                JavaTemplate before;
                // Replacement that keeps the less-than-or-equal operator against zero.
                JavaTemplate after;

                // Visits binary expressions, since the pattern's root is the comparison rather
                // than a method call.
                @Override
                public J visitBinary(J.Binary elem, ExecutionContext ctx) {
                    if (before == null) {
                        before =
                                JavaTemplate.builder("#{value1:any(E)}.ordinal() <= #{o:any(E)}.ordinal()")
                                        .genericTypes("E extends java.lang.Enum<E>")
                                        .build();
                    }
                    JavaTemplate.Matcher matcher;
                    // parameter(0) is the left enum value and parameter(1) the right one.
                    if ((matcher = before.matcher(getCursor())).find()) {
                        if (after == null) {
                            after =
                                    JavaTemplate.builder("#{value1:any(E)}.compareTo(#{o:any(E)}) <= 0")
                                            .genericTypes("E extends java.lang.Enum<E>")
                                            .build();
                        }
                        // Example: level.ordinal() <= Level.WARN.ordinal() becomes
                        // level.compareTo(Level.WARN) <= 0, with boolean simplification applied on
                        // embedding.
                        return embed(
                                after.apply(
                                        getCursor(),
                                        elem.getCoordinates().replace(),
                                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                                getCursor(),
                                ctx,
                                EmbeddingOption.SHORTEN_NAMES,
                                EmbeddingOption.SIMPLIFY_BOOLEANS);
                    }
                    return super.visitBinary(elem, ctx);
                }
            };
            // Like the strict variant, requires only an ordinal() call; the template decides which
            // comparisons are rewritten.
            return check(
                            and(
                                    new UsesMethod<>("java.lang.Enum ordinal(..)", true),
                                    not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                                    not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }
}
