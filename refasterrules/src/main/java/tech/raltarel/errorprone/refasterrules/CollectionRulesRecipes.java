/*
 * Bundles OpenRewrite recipes that rewrite Guava-based, stream-based or roundabout collection
 * idioms into a more direct call. The outer recipe only lists the nested ones, and each nested
 * recipe supplies a name, a description and a visitor. On a visit, a visitor builds any before
 * template that is still null and tests the node under the cursor. On a match it fills its
 * replacement with the bound expressions and embeds it; otherwise the superclass continues the
 * traversal. A precondition limits each visitor to files that use what its templates name and that
 * declare no Refaster or OpenRewrite templates.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.Preconditions.and;
import static org.openrewrite.Preconditions.check;
import static org.openrewrite.Preconditions.not;
import static org.openrewrite.Preconditions.or;
import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES;
import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS;
import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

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
 * Composite recipe with one nested recipe per rule. It rewrites nothing itself and only delegates
 * to the recipes returned by getRecipeList.
 */
public class CollectionRulesRecipes extends Recipe {
    /**
     * Fixed label for the composite as a whole. The nested recipes carry their own names, so
     * changing this text does not change what any of them matches or rewrites.
     */
    public String getDisplayName() {
        return "`CollectionRules` Refaster recipes";
    }

    /**
     * The backticks mark Markdown code spans, and the explicit newline puts the second sentence on
     * its own line. Like the display name, this text plays no part in matching.
     */
    public String getDescription() {
        return "Refaster rules related to expressions dealing with `Collection`s.\n"
                + "[Source](https://error-prone.raltarel.tech/refasterrules/CollectionRules).";
    }

    /**
     * A nested recipe takes part only if it is listed here; a class left out still compiles but
     * never runs as part of this composite.
     */
    public List<Recipe> getRecipeList() {
        // Arrays.asList wraps a freshly built array, so every call creates new recipe objects and
        // returns a fixed-size list; calling add or remove on that list throws
        // UnsupportedOperationException. None of the nested recipes reads state from another, and
        // each builds its own visitor when asked, so the order here only fixes the order in which
        // they are handed to the framework.
        return Arrays.asList(
            new CollectionIsEmptyRecipe(),
            new CollectionSizeRecipe(),
            new CollectionContainsRecipe(),
            new DisjointRecipe(),
            new CollectionAddAllExpressionRecipe(),
            new CollectionRemoveAllExpressionRecipe(),
            new SetStreamRecipe(),
            new SetOfRecipe(),
            new NewArrayListRecipe(),
            new ImmutableCollectionAsListRecipe(),
            new ImmutableCollectionStreamRecipe(),
            new ImmutableCollectionContainsRecipe(),
            new ImmutableCollectionParallelStreamRecipe(),
            new ImmutableCollectionToStringRecipe(),
            new CollectionToArrayRecipe(),
            new ImmutableCollectionToArrayObjectRecipe(),
            new ImmutableCollectionToArrayIntFunctionRecipe(),
            new CollectionIteratorRecipe(),
            new CollectionStreamFindFirstRecipe(),
            new OptionalOfNullableNavigableSetPollFirstRecipe(),
            new CollectionForEachRecipe(),
            new CollectionIteratorNextRecipe(),
            new SequencedCollectionGetFirstRecipe(),
            new SequencedCollectionGetLastRecipe(),
            new ListAddFirstRecipe(),
            new ListAddRecipe(),
            new ListRemoveFirstRecipe(),
            new ListRemoveLastRecipe(),
            new SortedSetFirstRecipe(),
            new SortedSetLastRecipe());
    }

    /**
     * Rewrites size comparisons with zero, Guava Iterables.isEmpty, stream-based emptiness checks,
     * and emptiness checks through asList() or immutableCopy() into a direct isEmpty() call on the
     * collection.
     */
    @NullMarked
    public static class CollectionIsEmptyRecipe extends Recipe {
        /**
         * Label for this rule alone. It quotes the rule name in backticks and has no effect on
         * which nodes the visitor matches.
         */
        public String getDisplayName() {
            return "Refaster template `CollectionRules.CollectionIsEmpty`";
        }

        /**
         * Plain description text. The concrete patterns it refers to live only in the before
         * templates of the visitor below, so editing a template does not update this sentence.
         */
        public String getDescription() {
            return "Prefer `Collection#isEmpty()` over non-JDK, less efficient, or more verbose alternatives.";
        }

        /**
         * Collections.singleton returns an immutable one-element set, so a caller that tries to
         * add a tag gets UnsupportedOperationException. The tag string is passed through
         * unchanged. No other nested recipe in this class overrides getTags; they keep whatever
         * the base class returns.
         */
        public Set<String> getTags() {
            return Collections.singleton("RSPEC-S1155");
        }

        /**
         * Each call creates a fresh visitor. Its templates start unset and are built on first use.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            // The anonymous subclass of AbstractRefasterJavaVisitor supplies embed,
            // maybeRemoveImport and the visit hooks. Its fields belong to this one visitor object,
            // so visitBinary and visitMethodInvocation read and fill the same template slots, and
            // a template built by either method is reused by the other.
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // The three size templates rely on size() never being negative. For size 0, == 0,
                // <= 0 and < 1 are all true; for size 1 or more, all three are false. Each
                // therefore equals isEmpty().
                JavaTemplate sizeEqualsZero;
                // Holds the size() <= 0 template once it is built. A size of 0 satisfies it, and
                // no collection reports a smaller size, so the comparison is true exactly when the
                // collection is empty.
                JavaTemplate sizeLessOrEqualZero;
                // Holds the size() < 1 template. Sizes are whole numbers, so < 1 admits only 0;
                // for a collection of 1 element the comparison is false, just as isEmpty() is.
                JavaTemplate sizeLessThanOne;
                // Holds the Guava Iterables.isEmpty(collection) template. It is built with the
                // guava-33 classpath, and both visit methods check it, in the fourth position
                // after the three comparison forms.
                JavaTemplate iterablesIsEmpty;
                // Holds the collection.stream().findAny().isEmpty() template. Its sibling on the
                // next field differs only in findFirst, so each form has its own field, its own
                // build step and its own matcher call.
                JavaTemplate streamFindAnyIsEmpty;
                JavaTemplate streamFindFirstIsEmpty;
                // Holds the asList().isEmpty() template on a Guava ImmutableCollection. Only
                // visitMethodInvocation builds or tests it, so it stays null for a visitor that
                // never reaches that check.
                JavaTemplate immutableAsListIsEmpty;
                // Holds the SetView.immutableCopy().isEmpty() template. Like the asList form it is
                // built and tested only in visitMethodInvocation, and only after every shared
                // template has failed on the current node.
                JavaTemplate immutableSetViewIsEmpty;
                // Shared by every branch of both visitor methods. Whichever branch matches first
                // builds it, and later matches reuse that same instance. This is correct only
                // while every branch builds the identical isEmpty() replacement; a branch that
                // needs a different replacement text needs its own field.
                JavaTemplate after;
                // Tests six templates in a fixed order against the binary node under the cursor
                // and returns on the first that fits. A template further down the list is built
                // only on the first node that every earlier template has failed on. Each branch
                // binds one collection expression and turns the whole node into that expression's
                // isEmpty() call.
                @Override
                public J visitBinary(J.Binary elem, ExecutionContext ctx) {
                    // Built here rather than up front because classpathFromResources needs the
                    // ExecutionContext, which first becomes available inside a visit method. Once
                    // built, the template is kept in its field for the life of this visitor.
                    if (sizeEqualsZero == null) {
                        sizeEqualsZero = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.size() == 0")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // find() tests the node under the cursor. On a match, parameter(0) is the
                    // expression bound to the iterable placeholder, for example names in
                    // names.size() == 0.
                    Matcher matcher = sizeEqualsZero.matcher(getCursor());
                    // On a miss the node is left unchanged and control drops to the next template.
                    // The local matcher is reassigned below rather than redeclared, so after each
                    // assignment it refers to the template most recently tested.
                    if (matcher.find()) {
                        // Built at most once per visitor. The replacement names only
                        // java.util.Collection, so unlike the before templates it is built with
                        // the default parser and needs no Guava classpath to resolve.
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
                                .build();
                        }
                        // Replaces the whole comparison node with the filled-in isEmpty() call.
                        // SHORTEN_NAMES shortens the fully qualified names written in the
                        // template, and SIMPLIFY_BOOLEANS tidies the boolean expression around the
                        // result, for example a negated comparison.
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
                    // Reached only when the == 0 form did not match the current node. The first
                    // node to get this far pays for building the template, and later nodes reuse
                    // the field.
                    if (sizeLessOrEqualZero == null) {
                        sizeLessOrEqualZero = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.size() <= 0")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // The cursor has not moved, so the <= 0 pattern is tested against the same
                    // binary node that just failed the == 0 pattern.
                    matcher = sizeLessOrEqualZero.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
                                .build();
                        }
                        // For items.size() <= 0, parameter(0) is items, and the whole comparison,
                        // operator and literal included, is replaced by items.isEmpty(). The same
                        // embedding options as the == 0 branch apply, since the result is again a
                        // boolean.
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
                    // Third and last comparison form. It is built only once both == 0 and <= 0
                    // have failed on some binary node that this visitor has seen.
                    if (sizeLessThanOne == null) {
                        sizeLessThanOne = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.size() < 1")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    matcher = sizeLessThanOne.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
                                .build();
                        }
                        // For queue.size() < 1 the result is queue.isEmpty(). When the comparison
                        // sits inside a larger expression, such as a && b.size() < 1, only the
                        // comparison node itself is swapped and the rest stays as written.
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
                    // The Guava templates are built with a parser given the guava-33 classpath
                    // resource, so the fully qualified Iterables reference in the template text
                    // resolves to a real type and the matcher can compare it with the attributed
                    // code.
                    if (iterablesIsEmpty == null) {
                        // The argument is typed as Collection, so Iterables.isEmpty on a value
                        // that is only an Iterable does not match. Such a value has no isEmpty()
                        // of its own to call.
                        iterablesIsEmpty = JavaTemplate.builder("com.google.common.collect.Iterables.isEmpty(#{iterable:any(java.util.Collection<T>)})")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For Iterables.isEmpty(tags), parameter(0) is tags, the call's single
                    // argument, and the rewrite yields tags.isEmpty(). The Iterables receiver
                    // itself is not carried into the output.
                    matcher = iterablesIsEmpty.matcher(getCursor());
                    if (matcher.find()) {
                        // Removes the Iterables import only if nothing left in the file references
                        // it after this rewrite.
                        maybeRemoveImport("com.google.common.collect.Iterables");
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
                                .build();
                        }
                        // Embedding uses the same options as the comparison branches, since the
                        // output is the same boolean isEmpty() call on the bound collection.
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
                    // The two stream forms are separate templates because template text is
                    // literal: findAny and findFirst are different method names and cannot share
                    // one pattern.
                    if (streamFindAnyIsEmpty == null) {
                        // findAny() and findFirst() both return an empty Optional exactly when the
                        // collection has no elements, so either form reduces to isEmpty().
                        streamFindAnyIsEmpty = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.stream().findAny().isEmpty()")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For orders.stream().findAny().isEmpty(), parameter(0) is orders. The
                    // stream() call, the findAny() call and the Optional's isEmpty() are all
                    // dropped, leaving orders.isEmpty().
                    matcher = streamFindAnyIsEmpty.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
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
                    // Tested after the findAny form. For an empty list both stream chains give
                    // true, and for a list holding one element both give false, which is what
                    // orders.isEmpty() gives in each case.
                    if (streamFindFirstIsEmpty == null) {
                        streamFindFirstIsEmpty = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.stream().findFirst().isEmpty()")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    matcher = streamFindFirstIsEmpty.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
                                .build();
                        }
                        // Last template of visitBinary. If it fails too, none of the six forms
                        // fits this node, and the node is handed on to the superclass below.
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
                    // No template matched. Continue into the children so that nested expressions
                    // are still visited.
                    return super.visitBinary(elem, ctx);
                }

                // Repeats the six checks of visitBinary for invocation nodes and then adds the two
                // Guava receiver forms that only this method tests. Because all templates live in
                // shared fields, whichever visit method reaches a check first builds that template
                // and the other reuses it.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    // If visitBinary has already built this template for the same visitor, the
                    // null check skips the build and the existing instance is used unchanged.
                    if (sizeEqualsZero == null) {
                        sizeEqualsZero = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.size() == 0")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    Matcher matcher = sizeEqualsZero.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
                                .build();
                        }
                        // Returning the embedded tree here means super.visitMethodInvocation is
                        // not called for this node, so its original children are not visited on
                        // this pass.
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
                    if (sizeLessOrEqualZero == null) {
                        sizeLessOrEqualZero = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.size() <= 0")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    matcher = sizeLessOrEqualZero.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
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
                    if (sizeLessThanOne == null) {
                        sizeLessThanOne = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.size() < 1")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    matcher = sizeLessThanOne.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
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
                    // Built here only if visitBinary has not already done so. The guava-33
                    // classpath is required because the template text calls a Guava method by its
                    // qualified name.
                    if (iterablesIsEmpty == null) {
                        iterablesIsEmpty = JavaTemplate.builder("com.google.common.collect.Iterables.isEmpty(#{iterable:any(java.util.Collection<T>)})")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    matcher = iterablesIsEmpty.matcher(getCursor());
                    if (matcher.find()) {
                        // Same import handling as the Iterables branch in visitBinary: whenever
                        // this branch rewrites a call, the Iterables import is offered for
                        // removal.
                        maybeRemoveImport("com.google.common.collect.Iterables");
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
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
                    if (streamFindAnyIsEmpty == null) {
                        streamFindAnyIsEmpty = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.stream().findAny().isEmpty()")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    matcher = streamFindAnyIsEmpty.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
                                .build();
                        }
                        // In the findAny form the bound collection becomes the receiver of
                        // isEmpty(); nothing of the stream or Optional calls remains in the
                        // output.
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
                    if (streamFindFirstIsEmpty == null) {
                        streamFindFirstIsEmpty = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.stream().findFirst().isEmpty()")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    matcher = streamFindFirstIsEmpty.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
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
                    // The two Guava receiver forms come last, so they are built only after all six
                    // shared templates have failed on some invocation node.
                    if (immutableAsListIsEmpty == null) {
                        // Receivers must be typed as a Guava ImmutableCollection. asList() holds
                        // the same elements in the same order, so its emptiness equals the
                        // collection's.
                        immutableAsListIsEmpty = JavaTemplate.builder("#{iterable:any(com.google.common.collect.ImmutableCollection<T>)}.asList().isEmpty()")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For an ImmutableSet<String> ids, ids.asList().isEmpty() binds ids as
                    // parameter(0) and yields ids.isEmpty(). A set of 2 elements gives false in
                    // both forms, and an empty set gives true in both.
                    matcher = immutableAsListIsEmpty.matcher(getCursor());
                    if (matcher.find()) {
                        // The rewritten call no longer names ImmutableCollection. The import goes
                        // only if nothing else uses it.
                        maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                        // The shared replacement types its placeholder as java.util.Collection. An
                        // ImmutableCollection is a Collection, so the expression bound by the
                        // Guava template fits the placeholder without a cast.
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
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
                    // Built with the Guava classpath, since Sets.SetView and its immutableCopy
                    // method exist only in Guava and the template names both.
                    if (immutableSetViewIsEmpty == null) {
                        // immutableCopy() builds a new set holding the view's elements. Only
                        // emptiness is asked for, so the copy is dropped and isEmpty() is called
                        // on the view itself.
                        immutableSetViewIsEmpty = JavaTemplate.builder("#{iterable:any(com.google.common.collect.Sets.SetView<T>)}.immutableCopy().isEmpty()")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For Sets.union(a, b).immutableCopy().isEmpty(), parameter(0) is
                    // Sets.union(a, b), and the output is Sets.union(a, b).isEmpty(). With a = {1}
                    // and b = {} both forms give false.
                    matcher = immutableSetViewIsEmpty.matcher(getCursor());
                    if (matcher.find()) {
                        // SetView is nested in Sets, so the import to drop is given by its nested
                        // qualified name.
                        maybeRemoveImport("com.google.common.collect.Sets.SetView");
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.isEmpty()")
                                .genericTypes("T")
                                .build();
                        }
                        // A SetView is itself a Set, so the shared Collection-typed replacement
                        // accepts the bound view as its receiver without a cast.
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
                    // Nothing matched this invocation. Delegating to the superclass still visits
                    // its receiver and arguments, where an inner expression such as a nested
                    // Iterables.isEmpty call may still match.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The visitor runs only on files that reference neither the Refaster BeforeTemplate
            // annotation nor OpenRewrite's Semantics type, so sources that declare such templates
            // keep their patterns as written. Each or-branch lists the types and methods one
            // template needs. A template added to the visitor without a matching branch here is
            // never tried on a file that contains only that pattern.
            return check(
                    and(
                        not(
                            new UsesType<>(
                                "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        not(
                                new UsesType<>(
                                    "org.openrewrite.java.template.Semantics", true)),
                        or(
                                and(
                                    new UsesType<>(
                                        "com.google.common.collect.ImmutableCollection", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.ImmutableCollection asList(..)", true),
                                    new UsesMethod<>("java.util.AbstractCollection isEmpty(..)", true)),
                                and(
                                    new UsesType<>(
                                        "com.google.common.collect.Iterables", true),
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.Iterables isEmpty(..)", true)),
                                and(
                                    new UsesType<>(
                                        "com.google.common.collect.Sets.SetView", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.Sets.SetView immutableCopy(..)", true),
                                    new UsesMethod<>("java.util.AbstractCollection isEmpty(..)", true)),
                                and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesMethod<>("java.util.Collection size(..)", true)),
                                and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesMethod<>("java.util.Collection stream(..)", true),
                                    new UsesMethod<>("java.util.Optional isEmpty(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream findAny(..)", true)),
                                and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesMethod<>("java.util.Collection stream(..)", true),
                                    new UsesMethod<>("java.util.Optional isEmpty(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream findFirst(..)", true)))),
                    visitor);
        }
    }

    /**
     * Replaces Guava Iterables.size(collection), and asList().size() on an ImmutableCollection,
     * with a direct size() call.
     */
    @NullMarked
    public static class CollectionSizeRecipe extends Recipe {
        /**
         * Label naming the rule this recipe covers; it takes no part in matching.
         */
        public String getDisplayName() {
            return "Refaster template `CollectionRules.CollectionSize`";
        }

        /**
         * Description text only. The concrete patterns are defined by the two before templates in
         * the visitor.
         */
        public String getDescription() {
            return "Prefer `Collection#size()` over non-JDK or more verbose alternatives.";
        }

        /**
         * Builds a fresh visitor with unset templates on every call and wraps it in the
         * precondition at the end, so the visitor only sees files that pass that check.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Guava Iterables.size(collection) form, built on first use with the Guava
                // classpath and tested first for each invocation.
                JavaTemplate iterablesSize;
                // asList().size() form on an ImmutableCollection. It is built only after some
                // invocation has failed the Iterables.size check.
                JavaTemplate immutableAsListSize;
                // Shared by both templates, which build the same size() replacement. Splitting the
                // replacement text would need a second field.
                JavaTemplate after;
                // Only invocations need checking, since both patterns end in a method call.
                // Iterables.size is tested first, and the asList form only when it fails.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    // The Guava classpath lets the template's fully qualified Iterables.size call
                    // be type-attributed, so the matcher can tell it apart from some other class's
                    // size method.
                    if (iterablesSize == null) {
                        // Only Collection arguments match. Iterables.size on a plain Iterable is
                        // left alone, since such a value has no size() to call.
                        iterablesSize = JavaTemplate.builder("com.google.common.collect.Iterables.size(#{iterable:any(java.util.Collection<T>)})")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For Iterables.size(names), parameter(0) is names, and the output is
                    // names.size(). For a list of 4 elements both calls give 4.
                    Matcher matcher = iterablesSize.matcher(getCursor());
                    if (matcher.find()) {
                        // Offered for removal whenever this branch fires. If another Iterables
                        // call remains anywhere in the file, the import stays.
                        maybeRemoveImport("com.google.common.collect.Iterables");
                        // The int result keeps its place in any enclosing arithmetic: count =
                        // Iterables.size(xs) + 1 becomes count = xs.size() + 1, with only the call
                        // replaced.
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.size()")
                                .genericTypes("T")
                                .build();
                        }
                        // Embedded without SIMPLIFY_BOOLEANS because size() yields an int, not a
                        // boolean.
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // asList() has the same element count as the collection it views, so for an
                    // ImmutableSet of 3 elements both sizes are 3 and for an empty one both are 0.
                    if (immutableAsListSize == null) {
                        immutableAsListSize = JavaTemplate.builder("#{iterable:any(com.google.common.collect.ImmutableCollection<T>)}.asList().size()")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For ids.asList().size(), parameter(0) is ids. The replacement drops only the
                    // asList() step and calls size() on ids directly.
                    matcher = immutableAsListSize.matcher(getCursor());
                    if (matcher.find()) {
                        // The ImmutableCollection import is dropped only if the rewrite leaves it
                        // unused.
                        maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                        if (after == null) {
                            after = JavaTemplate.builder("#{iterable:any(java.util.Collection<T>)}.size()")
                                .genericTypes("T")
                                .build();
                        }
                        // For ids typed as ImmutableList<Long>, ids.asList().size() becomes
                        // ids.size(). The result is an int, so the embedding options match the
                        // Iterables branch.
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // Neither form matched. Traversal continues into the call's receiver and
                    // arguments, so an Iterables.size call nested inside another call is still
                    // reached.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The or holds one branch per template, and a file must fit at least one of them as
            // well as pass both exclusions. The asList branch names size() through List, the type
            // asList() returns.
            return check(
                    and(
                        not(
                            new UsesType<>(
                                "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        not(
                                new UsesType<>(
                                    "org.openrewrite.java.template.Semantics", true)),
                        or(
                                and(
                                    new UsesType<>(
                                        "com.google.common.collect.ImmutableCollection", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.ImmutableCollection asList(..)", true),
                                    new UsesMethod<>("java.util.List size(..)", true)),
                                and(
                                    new UsesType<>(
                                        "com.google.common.collect.Iterables", true),
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.Iterables size(..)", true)))),
                    visitor);
        }
    }

    /**
     * Replaces collection.stream().anyMatch(value::equals) with collection.contains(value).
     */
    @NullMarked
    public static class CollectionContainsRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.CollectionContains`";
        }

        public String getDescription() {
            return "Prefer `Collection#contains(Object)` over less efficient alternatives.";
        }

        /**
         * Builds a one-template visitor. before and after start null and are filled on the first
         * invocation the visitor tests.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                // Each invocation in an admitted file is tested once against the anyMatch pattern;
                // on a miss the traversal descends through the superclass.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    // No Guava classpath is set, since every type the template names comes from
                    // the JDK.
                    if (before == null) {
                        // value is typed S, independent of the element type T, in line with
                        // contains(Object), which accepts any type. parameter(0) is the collection
                        // and parameter(1) the value, in order of first appearance.
                        before = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().anyMatch(#{value:any(S)}::equals)")
                            .genericTypes("T", "S")
                            .build();
                    }
                    // For names.stream().anyMatch(target::equals), parameter(0) is names and
                    // parameter(1) is target. A lambda such as x -> target.equals(x) has a
                    // different shape and does not fit this pattern.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        // The replacement keeps the two placeholders in the same order, so
                        // parameter(0) becomes the receiver and parameter(1) the contains
                        // argument, giving names.contains(target).
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.contains(#{value:any(S)})")
                                .genericTypes("T", "S")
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
                    // Misses, including anyMatch with some other predicate, fall through to normal
                    // traversal of the call's children.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Collection, stream() and anyMatch must all occur in a file before the visitor runs
            // on it.
            return check(
                    and(
                        new UsesType<>("java.util.Collection", true),
                        new UsesMethod<>("java.util.Collection stream(..)", true),
                        new UsesMethod<>("java.util.stream.Stream anyMatch(..)", true),
                        not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Rewrites ways of checking that two collections share no element into
     * Collections.disjoint(c1, c2). It also drops ImmutableSet.copyOf or new HashSet copies
     * wrapped around either argument of an existing disjoint call.
     */
    @NullMarked
    public static class DisjointRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.Disjoint`";
        }

        public String getDescription() {
            return "Prefer `Collections#disjoint(Collection, Collection)` over non-JDK or less efficient alternatives.";
        }

        /**
         * One visitor holds all six templates and a single shared replacement. The precondition
         * below admits a file when any one of four usage profiles is present.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Holds the Sets.intersection(c1, c2).isEmpty() pattern, the first one tested.
                JavaTemplate before;
                // Holds c1.stream().noneMatch(c2::contains), tested second, after the intersection
                // form.
                JavaTemplate streamNoneMatch;
                // The four remaining fields hold the copy-unwrapping patterns, tested in field
                // order: ImmutableSet.copyOf around c1, new HashSet around c1, then the same two
                // wrappers around c2.
                JavaTemplate immutableSetCopyOfFirst;
                JavaTemplate hashSetFirst;
                JavaTemplate immutableSetCopyOfSecond;
                JavaTemplate hashSetSecond;
                // One replacement serves all six templates. Each template binds c1 first and c2
                // second, so argument order is kept: disjoint(ImmutableSet.copyOf(a), b) becomes
                // disjoint(a, b).
                JavaTemplate after;
                // Each template binds two expressions, c1 then c2, and every branch passes them to
                // the shared replacement in that order. The first match returns, so a call that
                // fits more than one pattern is rewritten by the earliest one.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    // Built with the Guava classpath, since Sets.intersection is a Guava method
                    // named by its qualified form in the template.
                    if (before == null) {
                        // Sets.intersection takes two Sets. The replacement widens both
                        // placeholders to Collection, which still accepts the two bound
                        // expressions.
                        before = JavaTemplate.builder("com.google.common.collect.Sets.intersection(#{c1:any(java.util.Set<T>)}, #{c2:any(java.util.Set<T>)}).isEmpty()")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For Sets.intersection(a, b).isEmpty(), parameter(0) is a and parameter(1) is
                    // b. With a = {1, 2} and b = {3}, the intersection is empty, so both the
                    // original and disjoint(a, b) give true.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        // The Set import is dropped only if the rewrite leaves it unreferenced.
                        // The same holds for Sets on the next line.
                        maybeRemoveImport("java.util.Set");
                        maybeRemoveImport("com.google.common.collect.Sets");
                        // Built once with the default parser, because its text names only
                        // java.util types; all six branches reuse this instance.
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Collections.disjoint(#{c1:any(java.util.Collection<T>)}, #{c2:any(java.util.Collection<T>)})")
                                .genericTypes("T")
                                .build();
                        }
                        // STATIC_IMPORT_ALWAYS asks for Collections.disjoint to be referenced
                        // through a static import, so the call reads disjoint(c1, c2).
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0),
                                    matcher.parameter(1)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES,
                                SIMPLIFY_BOOLEANS,
                                STATIC_IMPORT_ALWAYS);
                    }
                    // Reached only when the intersection form has failed on this node. Like the
                    // other templates, it is built just once per visitor.
                    if (streamNoneMatch == null) {
                        // noneMatch(c2::contains) is true exactly when no element of c1 is in c2,
                        // which is the disjoint test. With an empty c1 both forms are true.
                        streamNoneMatch = JavaTemplate.builder("#{c1:any(java.util.Collection<T>)}.stream().noneMatch(#{c2:any(java.util.Collection<T>)}::contains)")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For a = [1, 2] and b = [2, 5], noneMatch finds 2 in b and gives false, as
                    // disjoint(a, b) does. With b = [5] both give true.
                    matcher = streamNoneMatch.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Collections.disjoint(#{c1:any(java.util.Collection<T>)}, #{c2:any(java.util.Collection<T>)})")
                                .genericTypes("T")
                                .build();
                        }
                        // The noneMatch form uses the same three embedding options as the
                        // intersection form, so both outputs read disjoint(a, b) once names are
                        // shortened.
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0),
                                    matcher.parameter(1)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES,
                                SIMPLIFY_BOOLEANS,
                                STATIC_IMPORT_ALWAYS);
                    }
                    // The four copy-removal templates already call Collections.disjoint. They only
                    // strip the ImmutableSet.copyOf or new HashSet wrapper from the first or the
                    // second argument.
                    if (immutableSetCopyOfFirst == null) {
                        // ImmutableSet.copyOf holds the distinct elements of c1, so c1 shares an
                        // element with c2 exactly when the copy does. The copy can therefore be
                        // dropped without changing the result.
                        immutableSetCopyOfFirst = JavaTemplate.builder("java.util.Collections.disjoint(com.google.common.collect.ImmutableSet.copyOf(#{c1:any(java.util.Collection<T>)}), #{c2:any(java.util.Collection<T>)})")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // parameter(0) is the expression inside copyOf, not the copy.
                    // disjoint(ImmutableSet.copyOf(xs), ys) binds xs and ys and becomes
                    // disjoint(xs, ys).
                    matcher = immutableSetCopyOfFirst.matcher(getCursor());
                    if (matcher.find()) {
                        // Offered for removal on each match of this branch; the import survives
                        // while other ImmutableSet uses remain in the file.
                        maybeRemoveImport("com.google.common.collect.ImmutableSet");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Collections.disjoint(#{c1:any(java.util.Collection<T>)}, #{c2:any(java.util.Collection<T>)})")
                                .genericTypes("T")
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
                                SIMPLIFY_BOOLEANS,
                                STATIC_IMPORT_ALWAYS);
                    }
                    if (hashSetFirst == null) {
                        // A HashSet copy holds the elements of c1 as HashSet sees them through
                        // equals and hashCode, so for elements whose two methods agree, dropping
                        // the copy keeps the disjoint result.
                        hashSetFirst = JavaTemplate.builder("java.util.Collections.disjoint(new java.util.HashSet<>(#{c1:any(java.util.Collection<T>)}), #{c2:any(java.util.Collection<T>)})")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For disjoint(new HashSet<>(xs), ys), parameter(0) is xs, so the output is
                    // disjoint(xs, ys) and the temporary set is no longer built.
                    matcher = hashSetFirst.matcher(getCursor());
                    if (matcher.find()) {
                        // Dropped only when the removed new HashSet<> was the file's last use of
                        // HashSet.
                        maybeRemoveImport("java.util.HashSet");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Collections.disjoint(#{c1:any(java.util.Collection<T>)}, #{c2:any(java.util.Collection<T>)})")
                                .genericTypes("T")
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
                                SIMPLIFY_BOOLEANS,
                                STATIC_IMPORT_ALWAYS);
                    }
                    if (immutableSetCopyOfSecond == null) {
                        // Mirror of the first-argument ImmutableSet case, with the wrapper around
                        // c2. The binding order is still c1 then c2.
                        immutableSetCopyOfSecond = JavaTemplate.builder("java.util.Collections.disjoint(#{c1:any(java.util.Collection<T>)}, com.google.common.collect.ImmutableSet.copyOf(#{c2:any(java.util.Collection<T>)}))")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // disjoint(xs, ImmutableSet.copyOf(ys)) binds xs and ys and becomes
                    // disjoint(xs, ys). A call wrapping both arguments fits none of the four copy
                    // patterns.
                    matcher = immutableSetCopyOfSecond.matcher(getCursor());
                    if (matcher.find()) {
                        maybeRemoveImport("com.google.common.collect.ImmutableSet");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Collections.disjoint(#{c1:any(java.util.Collection<T>)}, #{c2:any(java.util.Collection<T>)})")
                                .genericTypes("T")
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
                                SIMPLIFY_BOOLEANS,
                                STATIC_IMPORT_ALWAYS);
                    }
                    if (hashSetSecond == null) {
                        // Last of the six patterns: a new HashSet copy around the second argument,
                        // built with the same Guava-capable parser as the others.
                        hashSetSecond = JavaTemplate.builder("java.util.Collections.disjoint(#{c1:any(java.util.Collection<T>)}, new java.util.HashSet<>(#{c2:any(java.util.Collection<T>)}))")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For disjoint(xs, new HashSet<>(ys)), parameter(1) is ys, so the output is
                    // disjoint(xs, ys).
                    matcher = hashSetSecond.matcher(getCursor());
                    if (matcher.find()) {
                        maybeRemoveImport("java.util.HashSet");
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Collections.disjoint(#{c1:any(java.util.Collection<T>)}, #{c2:any(java.util.Collection<T>)})")
                                .genericTypes("T")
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
                                SIMPLIFY_BOOLEANS,
                                STATIC_IMPORT_ALWAYS);
                    }
                    // None of the six patterns matched. The call's receiver and arguments are
                    // still visited, so a noneMatch check nested inside them can be reached.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The copy-removal branches need Collections.disjoint plus the wrapper's copyOf or
            // HashSet constructor. The constructor is named by its <init> method pattern.
            return check(
                    and(
                        not(
                            new UsesType<>(
                                "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        not(
                                new UsesType<>(
                                    "org.openrewrite.java.template.Semantics", true)),
                        or(
                                and(
                                    new UsesType<>(
                                        "com.google.common.collect.ImmutableSet", true),
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.ImmutableSet copyOf(..)", true),
                                    new UsesMethod<>(
                                            "java.util.Collections disjoint(..)", true)),
                                and(
                                    new UsesType<>(
                                        "com.google.common.collect.Sets", true),
                                    new UsesType<>("java.util.Set", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.Sets intersection(..)", true),
                                    new UsesMethod<>("java.util.AbstractCollection isEmpty(..)", true)),
                                and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesMethod<>("java.util.Collection stream(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream noneMatch(..)", true)),
                                and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesType<>("java.util.HashSet", true),
                                    new UsesMethod<>(
                                            "java.util.Collections disjoint(..)", true),
                                    new UsesMethod<>(
                                            "java.util.HashSet <init>(..)", true)))),
                    visitor);
        }
    }

    /**
     * Replaces Guava Iterables.addAll(addTo, elementsToAdd) with addTo.addAll(elementsToAdd) when
     * both arguments are Collections.
     */
    @NullMarked
    public static class CollectionAddAllExpressionRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.CollectionAddAllExpression`";
        }

        public String getDescription() {
            return "Prefer `Collection#addAll(Collection)` over non-JDK alternatives.";
        }

        /**
         * One template and one replacement. The precondition requires Iterables, Collection and
         * Iterables.addAll together, plus the two exclusions.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                // Only method invocations can match, since the Guava form is a static call.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    // Built with the Guava classpath so the qualified Iterables.addAll in the
                    // template resolves.
                    if (before == null) {
                        // S extends T lets the added elements be of a subtype, for example a
                        // Collection<Integer> added to a Collection<Number>. A second argument
                        // that is only an Iterable does not match, since Collection.addAll takes a
                        // Collection.
                        before = JavaTemplate.builder("com.google.common.collect.Iterables.addAll(#{addTo:any(java.util.Collection<T>)}, #{elementsToAdd:any(java.util.Collection<S>)})")
                            .genericTypes("T", "S extends T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For Iterables.addAll(numbers, ints), parameter(0) is numbers and
                    // parameter(1) is ints, giving numbers.addAll(ints).
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        maybeRemoveImport("com.google.common.collect.Iterables");
                        // The replacement keeps the same generic bounds as the before template, so
                        // the pair bound by the match fits its placeholders. Only the Iterables
                        // call is removed, and addTo becomes the receiver.
                        if (after == null) {
                            after = JavaTemplate.builder("#{addTo:any(java.util.Collection<T>)}.addAll(#{elementsToAdd:any(java.util.Collection<S>)})")
                                .genericTypes("T", "S extends T")
                                .build();
                        }
                        // Both calls report whether addTo changed, so the rewrite can stand inside
                        // an expression. SIMPLIFY_BOOLEANS tidies any boolean expression around
                        // it.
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
                    // Unmatched calls, including Iterables.addAll whose second argument is typed
                    // only as an Iterable, fall through to normal traversal.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // A single template needs no or: all three usage tests and both exclusions must hold
            // for the visitor to run on a file.
            return check(
                    and(
                        new UsesType<>(
                                "com.google.common.collect.Iterables", true),
                            new UsesType<>("java.util.Collection", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.Iterables addAll(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces Guava Iterables.removeAll(removeFrom, elementsToRemove) with
     * removeFrom.removeAll(elementsToRemove) when both arguments are Collections.
     */
    @NullMarked
    public static class CollectionRemoveAllExpressionRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.CollectionRemoveAllExpression`";
        }

        public String getDescription() {
            return "Prefer `Collection#removeAll(Collection)` over non-JDK alternatives.";
        }

        /**
         * Same structure as the addAll recipe: one template, one replacement and a precondition
         * without an or.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                // The Guava static call is the only pattern, so only invocations are tested.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Both arguments must be typed as Collection. removeFrom is bound as
                        // parameter(0) and elementsToRemove as parameter(1), keeping their order
                        // in the replacement.
                        before = JavaTemplate.builder("com.google.common.collect.Iterables.removeAll(#{removeFrom:any(java.util.Collection<T>)}, #{elementsToRemove:any(java.util.Collection<S>)})")
                            .genericTypes("T", "S extends T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For Iterables.removeAll(pending, done), parameter(0) is pending and
                    // parameter(1) is done, giving pending.removeAll(done).
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        // Offered for removal only in this branch, so a file where the rewrite
                        // never fires keeps its Iterables import untouched.
                        maybeRemoveImport("com.google.common.collect.Iterables");
                        if (after == null) {
                            after = JavaTemplate.builder("#{removeFrom:any(java.util.Collection<T>)}.removeAll(#{elementsToRemove:any(java.util.Collection<S>)})")
                                .genericTypes("T", "S extends T")
                                .build();
                        }
                        // Both calls return true only when removeFrom changed, so the result keeps
                        // its meaning inside an if or a boolean assignment. With pending = [a, b]
                        // and done = [b], both remove b and return true.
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
                    // No match; the call's receiver and arguments are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // All five conditions must hold together; the single template leaves no need for an
            // or.
            return check(
                    and(
                        new UsesType<>(
                                "com.google.common.collect.Iterables", true),
                            new UsesType<>("java.util.Collection", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.Iterables removeAll(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Drops distinct() from a stream taken directly from a Set.
     */
    @NullMarked
    public static class SetStreamRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.SetStream`";
        }

        public String getDescription() {
            return "Prefer `Set#stream()` over less efficient alternatives.";
        }

        /**
         * One template whose match is bound to Stream<T>. The precondition requires Set, Stream,
         * Collection.stream and Stream.distinct together.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                // Only invocations are tested. distinct() is the outermost call of the pattern, so
                // a match replaces the whole chain that ends in distinct().
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // bindType fixes the matched expression as Stream<T>, and the receiver
                        // must be typed as Set. A List's stream().distinct() is not matched, since
                        // a List may hold duplicates.
                        before = JavaTemplate.builder("#{set:any(java.util.Set<T>)}.stream().distinct()")
                            .bindType("java.util.stream.Stream<T>")
                            .genericTypes("T")
                            .build();
                    }
                    // For tags holding {x, y}, tags.stream().distinct() yields x and y once each,
                    // as tags.stream() already does for a set that compares elements with equals.
                    // parameter(0) is tags.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        // The replacement keeps the bound Stream<T>, so calls chained after it in
                        // the same expression see the same element type.
                        if (after == null) {
                            after = JavaTemplate.builder("#{set:any(java.util.Set<T>)}.stream()")
                                .bindType("java.util.stream.Stream<T>")
                                .genericTypes("T")
                                .build();
                        }
                        // Embedded without SIMPLIFY_BOOLEANS because the result is a Stream.
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No match; the traversal goes on into the call's receiver and arguments.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Every listed usage is required. A file can pass through a Set and a List stream used
            // separately; the Set-typed placeholder then keeps list.stream().distinct() unmatched.
            return check(
                    and(
                        new UsesType<>("java.util.Set", true),
                            new UsesType<>("java.util.stream.Stream", true),
                            new UsesMethod<>("java.util.Collection stream(..)", true),
                            new UsesMethod<>("java.util.stream.Stream distinct(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces Stream.of(elements).collect(Collectors.toUnmodifiableSet()) with Set.of(elements).
     */
    @NullMarked
    public static class SetOfRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.SetOf`";
        }

        public String getDescription() {
            return "Prefer `Set#of(Object[])` over less efficient alternatives.";
        }

        /**
         * One template bound to Set<T>. On a match, three maybeRemoveImport calls cover both the
         * qualified and the static-import spellings of the stream API used in the original.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                // Only invocations are tested; collect(...) is the outermost call of the pattern.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // anyArray(T) binds the elements passed to Stream.of as a T[] placeholder,
                        // which is handed unchanged to Set.of.
                        before = JavaTemplate.builder("java.util.stream.Stream.of(#{elements:anyArray(T)}).collect(java.util.stream.Collectors.toUnmodifiableSet())")
                            .bindType("java.util.Set<T>")
                            .genericTypes("T")
                            .build();
                    }
                    // For Stream.of(a, b, c).collect(Collectors.toUnmodifiableSet()), parameter(0)
                    // stands for the arguments a, b, c, and the output is Set.of(a, b, c).
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        // Stream, Collectors and a static import of toUnmodifiableSet are each
                        // removed only if nothing else in the file still uses them.
                        maybeRemoveImport("java.util.stream.Stream");
                        // Offered for removal like the Stream import above; it stays while another
                        // Collectors use remains.
                        maybeRemoveImport("java.util.stream.Collectors");
                        maybeRemoveImport("java.util.stream.Collectors.toUnmodifiableSet");
                        if (after == null) {
                            // Set.of throws IllegalArgumentException when two elements are equal,
                            // whereas toUnmodifiableSet keeps one of them. With elements 1, 1 the
                            // collector gives {1} and Set.of throws. Both forms throw
                            // NullPointerException on a null element.
                            after = JavaTemplate.builder("java.util.Set.of(#{elements:anyArray(T)})")
                                .bindType("java.util.Set<T>")
                                .genericTypes("T")
                                .build();
                        }
                        // Only names are shortened; the result is a Set, not a boolean.
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Set, Stream, Stream.of, Stream.collect and Collectors.toUnmodifiableSet must all
            // appear, one test for each piece of the template.
            return check(
                    and(
                        new UsesType<>("java.util.Set", true),
                            new UsesType<>("java.util.stream.Stream", true),
                            new UsesMethod<>(
                                    "java.util.stream.Collectors toUnmodifiableSet(..)", true),
                            new UsesMethod<>("java.util.stream.Stream collect(..)", true),
                            new UsesMethod<>("java.util.stream.Stream of(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces Guava Lists.newArrayList(collection) with new ArrayList<>(collection).
     */
    @NullMarked
    public static class NewArrayListRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.NewArrayList`";
        }

        public String getDescription() {
            return "Prefer `ArrayList#ArrayList(Collection)` over non-JDK alternatives.";
        }

        /**
         * One template with the result bound to ArrayList<T>. The precondition requires Lists,
         * ArrayList, Collection and Lists.newArrayList together.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Matches only when the argument is typed as a Collection. An argument
                        // that is only an Iterable or an Iterator, or separately listed elements,
                        // is not matched, because ArrayList's constructor takes a Collection.
                        before = JavaTemplate.builder("com.google.common.collect.Lists.newArrayList(#{elements:any(java.util.Collection<T>)})")
                            .bindType("java.util.ArrayList<T>")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For Lists.newArrayList(names), parameter(0) is names. Both forms build a new
                    // mutable ArrayList holding the elements of names in iteration order, so later
                    // changes to one list leave the other alone.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        // Offered for removal on each rewrite; kept while other Lists calls remain
                        // in the file.
                        maybeRemoveImport("com.google.common.collect.Lists");
                        if (after == null) {
                            // The diamond leaves the element type to inference from the bound
                            // ArrayList<T>.
                            after = JavaTemplate.builder("new java.util.ArrayList<>(#{elements:any(java.util.Collection<T>)})")
                                .bindType("java.util.ArrayList<T>")
                                .genericTypes("T")
                                .build();
                        }
                        // SHORTEN_NAMES turns the qualified java.util.ArrayList in the replacement
                        // into its short name, with an import where one is needed.
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // All four usage tests and both exclusions must hold.
            return check(
                    and(
                        new UsesType<>("com.google.common.collect.Lists", true),
                            new UsesType<>("java.util.ArrayList", true),
                            new UsesType<>("java.util.Collection", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.Lists newArrayList(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces ImmutableList.copyOf(immutableCollection) with immutableCollection.asList().
     */
    @NullMarked
    public static class ImmutableCollectionAsListRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.ImmutableCollectionAsList`";
        }

        public String getDescription() {
            return "Prefer `ImmutableCollection#asList()` over more verbose alternatives.";
        }

        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                // Only the static ImmutableList.copyOf call can match; every other invocation goes
                // to the superclass.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // The argument must already be an ImmutableCollection. asList() yields an
                        // ImmutableList with the same elements in the same order, so the bound
                        // ImmutableList<T> type still holds.
                        before = JavaTemplate.builder("com.google.common.collect.ImmutableList.copyOf(#{elements:any(com.google.common.collect.ImmutableCollection<T>)})")
                            .bindType("com.google.common.collect.ImmutableList<T>")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For an ImmutableSet<String> s, ImmutableList.copyOf(s) binds s as
                    // parameter(0) and becomes s.asList(). For s = {a, b} both give the list [a,
                    // b].
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            // This replacement names a Guava type itself. Unlike the JDK-only
                            // replacements, it is also built with the Guava classpath.
                            after = JavaTemplate.builder("#{elements:any(com.google.common.collect.ImmutableCollection<T>)}.asList()")
                                .bindType("com.google.common.collect.ImmutableList<T>")
                                .genericTypes("T")
                                .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "guava-33"))
                                .build();
                        }
                        // Only names are shortened, since the result is an ImmutableList rather
                        // than a boolean.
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
            // The file must use ImmutableCollection, ImmutableList and ImmutableList.copyOf. The
            // ImmutableCollection-typed placeholder then decides which copyOf calls actually
            // match.
            return check(
                    and(
                        new UsesType<>(
                                "com.google.common.collect.ImmutableCollection", true),
                            new UsesType<>(
                                    "com.google.common.collect.ImmutableList", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.ImmutableList copyOf(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Drops asList() between an ImmutableCollection and stream().
     */
    @NullMarked
    public static class ImmutableCollectionStreamRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.ImmutableCollectionStream`";
        }

        public String getDescription() {
            return "Prefer `ImmutableCollection#stream()` over more verbose alternatives.";
        }

        /**
         * One template bound to Stream<T>, with a precondition that requires ImmutableCollection,
         * Stream, asList and Collection.stream.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // asList() keeps the collection's order, so both streams yield the same
                        // elements in the same order.
                        before = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.asList().stream()")
                            .bindType("java.util.stream.Stream<T>")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For ids.asList().stream(), parameter(0) is ids and the output is
                    // ids.stream(). For ids = {3, 1} both streams yield 3 then 1.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            // The replacement keeps ImmutableCollection as its placeholder type,
                            // so it too is built with the Guava classpath.
                            after = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.stream()")
                                .bindType("java.util.stream.Stream<T>")
                                .genericTypes("T")
                                .javaParser(JavaParser.fromJavaVersion()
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
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // All four usage tests and both exclusions must hold.
            return check(
                    and(
                        new UsesType<>(
                                "com.google.common.collect.ImmutableCollection", true),
                            new UsesType<>("java.util.stream.Stream", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.ImmutableCollection asList(..)", true),
                            new UsesMethod<>("java.util.Collection stream(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Drops asList() between an ImmutableCollection and contains(...).
     */
    @NullMarked
    public static class ImmutableCollectionContainsRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.ImmutableCollectionContains`";
        }

        public String getDescription() {
            return "Prefer `ImmutableCollection#contains(Object)` over more verbose alternatives.";
        }

        /**
         * One template with two placeholders; the precondition requires ImmutableCollection,
         * asList and contains.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // The object is typed S, independent of T, so any argument
                        // contains(Object) accepts is matched. parameter(1) carries it over
                        // unchanged.
                        before = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.asList().contains(#{object:any(S)})")
                            .genericTypes("T", "S")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For ids.asList().contains(42), parameter(0) is ids and parameter(1) is 42.
                    // The output is ids.contains(42), which gives the same answer since asList()
                    // holds the same elements.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.contains(#{object:any(S)})")
                                .genericTypes("T", "S")
                                .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "guava-33"))
                                .build();
                        }
                        // contains yields a boolean, so SIMPLIFY_BOOLEANS is applied here, unlike
                        // in the stream and toString rewrites.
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
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // contains is named through ImmutableList, the type asList() returns, in the
            // UsesMethod pattern.
            return check(
                    and(
                        new UsesType<>(
                                "com.google.common.collect.ImmutableCollection", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.ImmutableCollection asList(..)", true),
                            new UsesMethod<>("com.google.common.collect.ImmutableList contains(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Drops asList() between an ImmutableCollection and parallelStream().
     */
    @NullMarked
    public static class ImmutableCollectionParallelStreamRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.ImmutableCollectionParallelStream`";
        }

        public String getDescription() {
            return "Prefer `ImmutableCollection#parallelStream()` over more verbose alternatives.";
        }

        /**
         * One template bound to Stream<T>; the precondition requires asList and
         * Collection.parallelStream.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // asList().parallelStream() and parallelStream() cover the same elements,
                        // and both are bound as Stream<T>.
                        before = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.asList().parallelStream()")
                            .bindType("java.util.stream.Stream<T>")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For ids.asList().parallelStream(), parameter(0) is ids, and the output is
                    // ids.parallelStream().
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.parallelStream()")
                                .bindType("java.util.stream.Stream<T>")
                                .genericTypes("T")
                                .javaParser(JavaParser.fromJavaVersion()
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
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // All four usage tests and both exclusions must hold.
            return check(
                    and(
                        new UsesType<>(
                                "com.google.common.collect.ImmutableCollection", true),
                            new UsesType<>("java.util.stream.Stream", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.ImmutableCollection asList(..)", true),
                            new UsesMethod<>("java.util.Collection parallelStream(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Drops asList() between an ImmutableCollection and toString().
     */
    @NullMarked
    public static class ImmutableCollectionToStringRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.ImmutableCollectionToString`";
        }

        public String getDescription() {
            return "Prefer `ImmutableCollection#toString()` over more verbose alternatives.";
        }

        /**
         * One template bound to String; the precondition requires asList and the toString
         * inherited from AbstractCollection.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Both strings list the same elements in the same order, since asList()
                        // keeps the collection's order. The bound type is String.
                        before = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.asList().toString()")
                            .bindType("java.lang.String")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For an ImmutableSet s holding a and b, s.asList().toString() and
                    // s.toString() both read [a, b]. parameter(0) is s.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.toString()")
                                .bindType("java.lang.String")
                                .genericTypes("T")
                                .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "guava-33"))
                                .build();
                        }
                        // The result is a String, so only name shortening is requested.
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // ImmutableCollection's toString() is the one it inherits from
            // java.util.AbstractCollection, so the precondition names that declaring type.
            return check(
                    and(
                        new UsesType<>(
                                "com.google.common.collect.ImmutableCollection", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.ImmutableCollection asList(..)", true),
                            new UsesMethod<>(
                                    "java.util.AbstractCollection toString(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Rewrites three ways of getting an Object[] from a collection into a plain toArray() call.
     */
    @NullMarked
    public static class CollectionToArrayRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.CollectionToArray`";
        }

        public String getDescription() {
            return "Prefer `Collection#toArray()` over less efficient or more verbose alternatives.";
        }

        /**
         * Three templates share one toArray() replacement. The or in the precondition admits a
         * file through either the asList form or any Collection.toArray use.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // toArray(new Object[size]) form, tested first.
                JavaTemplate toArrayWithSize;
                JavaTemplate toArrayObjectFunction;
                JavaTemplate immutableAsListToArray;
                // Shared toArray() replacement for all three branches. Its Collection placeholder
                // also accepts an ImmutableCollection bound by the third template.
                JavaTemplate after;
                // Tests the sized-array form, then the Object[]::new form, then the asList form;
                // the first match returns.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (toArrayWithSize == null) {
                        // The size expression is not carried over: c.toArray(new Object[0]) and
                        // c.toArray(new Object[c.size()]) both become c.toArray(). The bound type
                        // Object[] limits matches to Object arrays, so toArray(new String[0]) is
                        // not matched.
                        toArrayWithSize = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.toArray(new Object[#{size:any(int)}])")
                            .bindType("java.lang.Object[]")
                            .genericTypes("T")
                            .build();
                    }
                    // For names.toArray(new Object[0]), parameter(0) is names. The size
                    // placeholder is bound but never passed on, so the output is names.toArray().
                    Matcher matcher = toArrayWithSize.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.toArray()")
                                .bindType("java.lang.Object[]")
                                .genericTypes("T")
                                .build();
                        }
                        // Only names are shortened; the result is an Object array.
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // Reached only when the sized-array form has failed on this node.
                    if (toArrayObjectFunction == null) {
                        // Object[]::new is an IntFunction<Object[]> generator. Only this exact
                        // generator matches, so toArray(String[]::new) keeps its typed result.
                        toArrayObjectFunction = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.toArray(Object[]::new)")
                            .bindType("java.lang.Object[]")
                            .genericTypes("T")
                            .build();
                    }
                    // For names.toArray(Object[]::new), parameter(0) is names, and the output is
                    // names.toArray(); both give an Object[] holding the elements of names.
                    matcher = toArrayObjectFunction.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.toArray()")
                                .bindType("java.lang.Object[]")
                                .genericTypes("T")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // Third form, built with the Guava classpath because its receiver is typed as
                    // ImmutableCollection.
                    if (immutableAsListToArray == null) {
                        // asList().toArray() on an ImmutableCollection. The replacement calls
                        // toArray() on the collection directly, with the same elements in the same
                        // order.
                        immutableAsListToArray = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.asList().toArray()")
                            .bindType("java.lang.Object[]")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For ids.asList().toArray(), parameter(0) is ids, and the output is
                    // ids.toArray().
                    matcher = immutableAsListToArray.matcher(getCursor());
                    if (matcher.find()) {
                        // The replacement's placeholder is a plain Collection, so the
                        // ImmutableCollection import may become unused and is dropped if so.
                        maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.toArray()")
                                .bindType("java.lang.Object[]")
                                .genericTypes("T")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No form matched; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // One branch covers the asList() form. The other covers both Collection.toArray
            // templates, which differ only in their argument.
            return check(
                    and(
                        not(
                            new UsesType<>(
                                "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        not(
                                new UsesType<>(
                                    "org.openrewrite.java.template.Semantics", true)),
                        or(
                                and(
                                    new UsesType<>(
                                        "com.google.common.collect.ImmutableCollection", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.ImmutableCollection asList(..)", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.ImmutableCollection toArray(..)", true)),
                                and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesMethod<>("java.util.Collection toArray(..)", true)))),
                    visitor);
        }
    }

    /**
     * Drops asList() between an ImmutableCollection and toArray(array).
     */
    @NullMarked
    public static class ImmutableCollectionToArrayObjectRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.ImmutableCollectionToArrayObject`";
        }

        public String getDescription() {
            return "Prefer `ImmutableCollection#toArray(Object[])` over more verbose alternatives.";
        }

        /**
         * One template with two placeholders, both bound to S[]; the precondition requires asList
         * and ImmutableCollection.toArray.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // other is typed S[], independent of T, and the result is bound as S[].
                        // parameter(1) passes the same array to the collection's own toArray.
                        before = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.asList().toArray(#{other:any(S[])})")
                            .bindType("S[]")
                            .genericTypes("T", "S")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For ids.asList().toArray(new String[0]), parameter(0) is ids and
                    // parameter(1) is new String[0]; the output is ids.toArray(new String[0]).
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.toArray(#{other:any(S[])})")
                                .bindType("S[]")
                                .genericTypes("T", "S")
                                .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "guava-33"))
                                .build();
                        }
                        // Both placeholders keep their order, so the array stays the argument and
                        // the collection stays the receiver.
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
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // All three usage tests and both exclusions must hold.
            return check(
                    and(
                        new UsesType<>(
                                "com.google.common.collect.ImmutableCollection", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.ImmutableCollection asList(..)", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.ImmutableCollection toArray(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Drops asList() between an ImmutableCollection and toArray(generator).
     */
    @NullMarked
    public static class ImmutableCollectionToArrayIntFunctionRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.ImmutableCollectionToArrayIntFunction`";
        }

        public String getDescription() {
            return "Prefer `ImmutableCollection#toArray(IntFunction)` over more verbose alternatives.";
        }

        /**
         * One template with two placeholders, whose result is bound to S[].
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // The generator must be an IntFunction<S[]>, and the result is bound as
                        // S[]. parameter(1) carries the same generator over.
                        before = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.asList().toArray(#{generator:any(java.util.function.IntFunction<S[]>)})")
                            .bindType("S[]")
                            .genericTypes("T", "S")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For ids.asList().toArray(String[]::new), parameter(1) is String[]::new, and
                    // the output is ids.toArray(String[]::new).
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.toArray(#{generator:any(java.util.function.IntFunction<S[]>)})")
                                .bindType("S[]")
                                .genericTypes("T", "S")
                                .javaParser(JavaParser.fromJavaVersion()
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
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // IntFunction must appear in the file as well, since the generator placeholder is
            // typed with it.
            return check(
                    and(
                        new UsesType<>(
                                "com.google.common.collect.ImmutableCollection", true),
                            new UsesType<>("java.util.function.IntFunction", true),
                            new UsesMethod<>(
                                    "com.google.common.collect.ImmutableCollection asList(..)", true),
                            new UsesMethod<>("java.util.Collection toArray(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces stream().iterator() on a Collection, and asList().iterator() on an
     * ImmutableCollection, with iterator() on the collection itself.
     */
    @NullMarked
    public static class CollectionIteratorRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.CollectionIterator`";
        }

        public String getDescription() {
            return "Prefer `Collection#iterator()` over less efficient or more verbose alternatives.";
        }

        /**
         * The visitor gates each invocation on its target type before any template is built, then
         * tests the stream form and the asList form. The precondition admits a file through either
         * usage profile.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate immutableAsListIterator;
                // Shared iterator() replacement, bound as Iterator<T>; both branches fill it with
                // the collection they bound.
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    // When isAssignableToTargetType reports false for java.util.Iterator, the
                    // invocation is visited normally and neither template below is tried. The
                    // check runs before any template is built, so nothing is built for such calls.
                    if (!isAssignableToTargetType("java.util.Iterator")) {
                        // Calls that fail the gate are still traversed, so a matching call nested
                        // in their arguments can be found.
                        return super.visitMethodInvocation(elem, ctx);
                    }
                    if (before == null) {
                        // A Collection's stream iterates its elements in the collection's own
                        // order, so the direct iterator() yields the same sequence.
                        before = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().iterator()")
                            .bindType("java.util.Iterator<T>")
                            .genericTypes("T")
                            .build();
                    }
                    // For names.stream().iterator(), parameter(0) is names and the output is
                    // names.iterator(). For [a, b] both iterators return a, then b.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.iterator()")
                                .bindType("java.util.Iterator<T>")
                                .genericTypes("T")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    if (immutableAsListIterator == null) {
                        // Bound as Guava's UnmodifiableIterator, the type asList().iterator()
                        // returns. The replacement is bound as a plain Iterator<T>, so this
                        // rewrite only happens where the gate above accepts a java.util.Iterator.
                        immutableAsListIterator = JavaTemplate.builder("#{collection:any(com.google.common.collect.ImmutableCollection<T>)}.asList().iterator()")
                            .bindType("com.google.common.collect.UnmodifiableIterator<T>")
                            .genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For ids.asList().iterator(), parameter(0) is ids, and the output is
                    // ids.iterator().
                    matcher = immutableAsListIterator.matcher(getCursor());
                    if (matcher.find()) {
                        // Offered for removal because the replacement names only Collection, which
                        // can leave the ImmutableCollection import unused.
                        maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                        // The UnmodifiableIterator import is dropped only if nothing in the file
                        // still names that type.
                        maybeRemoveImport("com.google.common.collect.UnmodifiableIterator");
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.iterator()")
                                .bindType("java.util.Iterator<T>")
                                .genericTypes("T")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No form matched; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The Guava branch requires UnmodifiableIterator and ImmutableList.iterator. The JDK
            // branch names iterator through BaseStream, the interface that declares it for
            // streams.
            return check(
                    and(
                        not(
                            new UsesType<>(
                                "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        not(
                                new UsesType<>(
                                    "org.openrewrite.java.template.Semantics", true)),
                        or(
                                and(
                                    new UsesType<>(
                                        "com.google.common.collect.ImmutableCollection", true),
                                    new UsesType<>(
                                        "com.google.common.collect.UnmodifiableIterator", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.ImmutableCollection asList(..)", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.ImmutableList iterator(..)", true)),
                                and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesType<>("java.util.Iterator", true),
                                    new UsesMethod<>("java.util.Collection stream(..)", true),
                                    new UsesMethod<>(
                                            "java.util.stream.BaseStream iterator(..)", true)))),
                    visitor);
        }
    }

    /**
     * Rewrites findAny() on a collection's stream, and hand-written empty-or-first ternaries, into
     * collection.stream().findFirst().
     */
    @NullMarked
    public static class CollectionStreamFindFirstRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.CollectionStreamFindFirst`";
        }

        public String getDescription() {
            return "Prefer `collection.stream().findFirst()` over less explicit or more verbose alternatives.";
        }

        /**
         * Four templates share one replacement. visitMethodInvocation tests the first two, while
         * visitTernary tests all four, so the List and SortedSet ternaries are tested only there.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // stream().findAny() form, tested in both visit methods.
                JavaTemplate streamFindAny;
                // Generic ternary over isEmpty() and iterator().next().
                JavaTemplate isEmptyTernary;
                // Ternary form that reads the first element through List.getFirst().
                JavaTemplate listTernary;
                // Ternary form that reads the first element through SortedSet.first().
                JavaTemplate sortedSetTernary;
                // One replacement for all four templates. A List or SortedSet bound by the
                // narrower templates still fits its Collection placeholder.
                JavaTemplate after;
                // Only the findAny form and the generic iterator ternary are tested for
                // invocations.
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (streamFindAny == null) {
                        // findAny() may return any element, while findFirst() returns the first in
                        // encounter order. The first element is one of the results findAny() may
                        // give, and an empty collection gives Optional.empty() in both.
                        streamFindAny = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().findAny()")
                            .bindType("java.util.Optional<T>")
                            .genericTypes("T")
                            .build();
                    }
                    // For names.stream().findAny(), parameter(0) is names and the output is
                    // names.stream().findFirst(). On the list [a, b] the rewritten call gives
                    // Optional[a].
                    Matcher matcher = streamFindAny.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().findFirst()")
                                .bindType("java.util.Optional<T>")
                                .genericTypes("T")
                                .build();
                        }
                        // Same embedding options as the other branches: the result is an Optional,
                        // so no boolean tidying is requested.
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    if (isEmptyTernary == null) {
                        // An untyped #{collection} is a back reference. It matches only the same
                        // expression that the first placeholder bound. So c.isEmpty() ?
                        // Optional.empty() : Optional.of(c.iterator().next()) matches, but the
                        // same shape with d.iterator() in the else branch does not. Only one
                        // parameter is bound.
                        isEmptyTernary = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(#{collection}.iterator().next())")
                            .bindType("java.util.Optional<T>")
                            .genericTypes("T")
                            .build();
                    }
                    matcher = isEmptyTernary.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().findFirst()")
                                .bindType("java.util.Optional<T>")
                                .genericTypes("T")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // Neither form fits this invocation; its receiver and arguments are visited as
                    // usual.
                    return super.visitMethodInvocation(elem, ctx);
                }

                // Tests the four templates in order (findAny, the generic iterator ternary, the
                // List ternary, the SortedSet ternary), and the first match returns. A List
                // ternary written with iterator().next() is therefore taken by the generic form.
                @Override
                public J visitTernary(J.Ternary elem, ExecutionContext ctx) {
                    // May already have been built by visitMethodInvocation, in which case the
                    // existing template is reused.
                    if (streamFindAny == null) {
                        streamFindAny = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().findAny()")
                            .bindType("java.util.Optional<T>")
                            .genericTypes("T")
                            .build();
                    }
                    Matcher matcher = streamFindAny.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().findFirst()")
                                .bindType("java.util.Optional<T>")
                                .genericTypes("T")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    if (isEmptyTernary == null) {
                        isEmptyTernary = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(#{collection}.iterator().next())")
                            .bindType("java.util.Optional<T>")
                            .genericTypes("T")
                            .build();
                    }
                    // For c.isEmpty() ? Optional.empty() : Optional.of(c.iterator().next()),
                    // parameter(0) is c and the output is c.stream().findFirst(). If the first
                    // element is null, Optional.of and findFirst both throw NullPointerException.
                    matcher = isEmptyTernary.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().findFirst()")
                                .bindType("java.util.Optional<T>")
                                .genericTypes("T")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    if (listTernary == null) {
                        // getFirst() on a List. The List import is removed below only if the
                        // rewrite leaves it unused.
                        listTernary = JavaTemplate.builder("#{collection:any(java.util.List<T>)}.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(#{collection}.getFirst())")
                            .bindType("java.util.Optional<T>")
                            .genericTypes("T")
                            .build();
                    }
                    // For a List [x, y] the ternary gives Optional[x], as
                    // list.stream().findFirst() does. For an empty list both give
                    // Optional.empty().
                    matcher = listTernary.matcher(getCursor());
                    if (matcher.find()) {
                        maybeRemoveImport("java.util.List");
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().findFirst()")
                                .bindType("java.util.Optional<T>")
                                .genericTypes("T")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    if (sortedSetTernary == null) {
                        // A SortedSet iterates in ascending order, so first() is also the first
                        // element its stream yields. On an empty set both forms give
                        // Optional.empty().
                        sortedSetTernary = JavaTemplate.builder("#{collection:any(java.util.SortedSet<T>)}.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(#{collection}.first())")
                            .bindType("java.util.Optional<T>")
                            .genericTypes("T")
                            .build();
                    }
                    // For a TreeSet {2, 9}, first() is 2, and the stream's first element is also
                    // 2. parameter(0) is the set.
                    matcher = sortedSetTernary.matcher(getCursor());
                    if (matcher.find()) {
                        // Offered for removal, since the replacement types its placeholder only as
                        // Collection.
                        maybeRemoveImport("java.util.SortedSet");
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().findFirst()")
                                .bindType("java.util.Optional<T>")
                                .genericTypes("T")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No ternary form matched; the branches of this conditional are still visited.
                    return super.visitTernary(elem, ctx);
                }
            };
            // Every template involves Optional, so Optional is required for all of them. The
            // or-branches then cover, in order, the iterator ternary, findAny, the List ternary
            // and the SortedSet ternary.
            return check(
                    and(
                        new UsesType<>("java.util.Optional", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true)),
                            or(
                                and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesMethod<>("java.util.Collection isEmpty(..)", true),
                                    new UsesMethod<>("java.util.Collection iterator(..)", true),
                                    new UsesMethod<>("java.util.Iterator next(..)", true),
                                    new UsesMethod<>("java.util.Optional empty(..)", true),
                                    new UsesMethod<>("java.util.Optional of(..)", true)),
                                and(
                                    new UsesType<>("java.util.Collection", true),
                                    new UsesMethod<>("java.util.Collection stream(..)", true),
                                    new UsesMethod<>("java.util.stream.Stream findAny(..)", true)),
                                and(
                                    new UsesType<>("java.util.List", true),
                                    new UsesMethod<>("java.util.List getFirst(..)", true),
                                    new UsesMethod<>("java.util.List isEmpty(..)", true),
                                    new UsesMethod<>("java.util.Optional empty(..)", true),
                                    new UsesMethod<>("java.util.Optional of(..)", true)),
                                and(
                                    new UsesType<>("java.util.SortedSet", true),
                                    new UsesMethod<>("java.util.Optional empty(..)", true),
                                    new UsesMethod<>("java.util.Optional of(..)", true),
                                    new UsesMethod<>("java.util.Set isEmpty(..)", true),
                                    new UsesMethod<>("java.util.SortedSet first(..)", true)))),
                    visitor);
        }
    }

    /**
     * Replaces an isEmpty() check around NavigableSet.pollFirst() with
     * Optional.ofNullable(set.pollFirst()).
     */
    @NullMarked
    public static class OptionalOfNullableNavigableSetPollFirstRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.OptionalOfNullableNavigableSetPollFirst`";
        }

        public String getDescription() {
            return "Prefer `Optional#ofNullable(Object)` over more contrived alternatives.";
        }

        /**
         * Both templates rewrite to one ofNullable call. The precondition admits a file that uses
         * either Optional.of or Optional.ofNullable alongside the shared calls.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Ternary whose else branch uses Optional.of.
                JavaTemplate ternaryEmpty;
                // Same ternary with Optional.ofNullable in the else branch.
                JavaTemplate ternaryOfNullable;
                // Shared Optional.ofNullable(set.pollFirst()) replacement, built once for both
                // branches.
                JavaTemplate after;
                // Only conditional expressions can match, since both patterns are ternaries.
                @Override
                public J visitTernary(J.Ternary elem, ExecutionContext ctx) {
                    if (ternaryEmpty == null) {
                        // pollFirst() returns null on an empty set, so
                        // Optional.ofNullable(set.pollFirst()) is already empty there without an
                        // isEmpty() check. For {3, 5} both forms give Optional[3] and leave {5}.
                        // For an empty set both give Optional.empty() and leave the set as it was.
                        ternaryEmpty = JavaTemplate.builder("#{navigableSet:any(java.util.NavigableSet<T>)}.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(#{navigableSet}.pollFirst())")
                            .bindType("java.util.Optional<T>")
                            .genericTypes("T")
                            .build();
                    }
                    // Because the second #{navigableSet} must be the same expression as the first,
                    // s.isEmpty() ? Optional.empty() : Optional.of(t.pollFirst()) is not matched.
                    Matcher matcher = ternaryEmpty.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            // pollFirst() removes the element it returns. On a non-empty set both
                            // forms remove exactly one element. On an empty set the rewritten call
                            // runs pollFirst() anyway, but it removes nothing.
                            after = JavaTemplate.builder("java.util.Optional.ofNullable(#{navigableSet:any(java.util.NavigableSet<T>)}.pollFirst())")
                                .bindType("java.util.Optional<T>")
                                .genericTypes("T")
                                .build();
                        }
                        // parameter(0) is the set. The isEmpty() test and both Optional factory
                        // calls are dropped from the output.
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    if (ternaryOfNullable == null) {
                        // Same rewrite for the spelling that already uses ofNullable in the else
                        // branch. The last or-branch of the precondition accepts either
                        // Optional.of or Optional.ofNullable.
                        ternaryOfNullable = JavaTemplate.builder("#{navigableSet:any(java.util.NavigableSet<T>)}.isEmpty() ? java.util.Optional.empty() : java.util.Optional.ofNullable(#{navigableSet}.pollFirst())")
                            .bindType("java.util.Optional<T>")
                            .genericTypes("T")
                            .build();
                    }
                    // For q.isEmpty() ? Optional.empty() : Optional.ofNullable(q.pollFirst()),
                    // parameter(0) is q, and the output is Optional.ofNullable(q.pollFirst()).
                    matcher = ternaryOfNullable.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("java.util.Optional.ofNullable(#{navigableSet:any(java.util.NavigableSet<T>)}.pollFirst())")
                                .bindType("java.util.Optional<T>")
                                .genericTypes("T")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No form matched; the parts of this conditional are still visited.
                    return super.visitTernary(elem, ctx);
                }
            };
            // Both templates need NavigableSet, pollFirst, Optional.empty and isEmpty. The
            // or-branch at the end accepts either spelling of the else branch.
            return check(
                    and(
                        new UsesType<>(
                                "java.util.NavigableSet", true),
                            new UsesType<>("java.util.Optional", true),
                            new UsesMethod<>(
                                    "java.util.NavigableSet pollFirst(..)", true),
                            new UsesMethod<>("java.util.Optional empty(..)", true),
                            new UsesMethod<>("java.util.Set isEmpty(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                new UsesType<>(
                                    "org.openrewrite.java.template.Semantics", true)),
                            or(
                                    new UsesMethod<>("java.util.Optional of(..)", true),
                                    new UsesMethod<>("java.util.Optional ofNullable(..)", true))),
                    visitor);
        }
    }

    /**
     * Replaces collection.stream().forEach(action) with collection.forEach(action) where the call
     * is a whole statement.
     */
    @NullMarked
    public static class CollectionForEachRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.CollectionForEach`";
        }

        public String getDescription() {
            return "Prefer `Collection#forEach(Consumer)` over less efficient alternatives.";
        }

        /**
         * One statement template; the precondition requires Collection, Consumer,
         * Collection.stream and Stream.forEach.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // The trailing semicolon makes this a statement template, so only a
                        // stream().forEach(...) that stands as its own statement matches. T
                        // extends S lets a broader consumer match, for example a Consumer<Object>
                        // applied to a Collection<String>.
                        before = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().forEach(#{action:any(java.util.function.Consumer<S>)});")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For names.stream().forEach(System.out::println);, parameter(0) is names and
                    // parameter(1) is the consumer, giving names.forEach(System.out::println);.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            // The replacement is also a statement template, so the matched
                            // statement is swapped for a statement of the same shape.
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.forEach(#{action:any(java.util.function.Consumer<S>)});")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        // For [a, b], both forms run the action once for a and once for b.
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
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // All four usage tests and both exclusions must hold.
            return check(
                    and(
                        new UsesType<>("java.util.Collection", true),
                            new UsesType<>(
                                    "java.util.function.Consumer", true),
                            new UsesMethod<>("java.util.Collection stream(..)", true),
                            new UsesMethod<>("java.util.stream.Stream forEach(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces collection.stream().findFirst().orElseThrow() with collection.iterator().next().
     */
    @NullMarked
    public static class CollectionIteratorNextRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.CollectionIteratorNext`";
        }

        public String getDescription() {
            return "Prefer `collection.iterator().next()` over less efficient alternatives.";
        }

        /**
         * One template whose result is bound to S; the precondition requires stream, findFirst and
         * orElseThrow.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // On an empty collection both forms throw NoSuchElementException, from
                        // orElseThrow() and from next() respectively. The bound type S, with T
                        // extends S, accepts use where a supertype of the element type is
                        // expected.
                        before = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.stream().findFirst().orElseThrow()")
                            .bindType("S")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For names.stream().findFirst().orElseThrow(), parameter(0) is names, and the
                    // output is names.iterator().next(). For the list [a, b] both give a.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.Collection<T>)}.iterator().next()")
                                .bindType("S")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // All four usage tests and both exclusions must hold.
            return check(
                    and(
                        new UsesType<>("java.util.Collection", true),
                            new UsesMethod<>("java.util.Collection stream(..)", true),
                            new UsesMethod<>("java.util.Optional orElseThrow(..)", true),
                            new UsesMethod<>("java.util.stream.Stream findFirst(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces iterator().next() on a SequencedCollection, and get(0) on a List, with getFirst().
     */
    @NullMarked
    public static class SequencedCollectionGetFirstRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.SequencedCollectionGetFirst`";
        }

        public String getDescription() {
            return "Prefer `SequencedCollection#getFirst()` over less idiomatic alternatives.";
        }

        /**
         * Two templates, one getFirst() replacement. The or in the precondition admits a file
         * through List.get or through iterator().next() on a SequencedCollection.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate listGetZero;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // The receiver must be typed as SequencedCollection. Iteration of such a
                        // collection starts at its first element, and on an empty one both forms
                        // throw NoSuchElementException.
                        before = JavaTemplate.builder("#{collection:any(java.util.SequencedCollection<T>)}.iterator().next()")
                            .bindType("S")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For the list [5, 8], list.iterator().next() and list.getFirst() both give 5.
                    // parameter(0) is list.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.SequencedCollection<T>)}.getFirst()")
                                .bindType("S")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    if (listGetZero == null) {
                        // Only a literal 0 index matches. On an empty list get(0) throws
                        // IndexOutOfBoundsException, whereas getFirst() throws
                        // NoSuchElementException. A List is a SequencedCollection, so the
                        // replacement's placeholder accepts the bound list.
                        listGetZero = JavaTemplate.builder("#{collection:any(java.util.List<T>)}.get(0)")
                            .bindType("S")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For List.of(5, 8).get(0), parameter(0) is the list expression, and the
                    // output is that expression's getFirst(), which is also 5.
                    matcher = listGetZero.matcher(getCursor());
                    if (matcher.find()) {
                        // The replacement's placeholder is a SequencedCollection, so the List
                        // import may become unused and is removed if so.
                        maybeRemoveImport("java.util.List");
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.SequencedCollection<T>)}.getFirst()")
                                .bindType("S")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No form matched; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // One branch covers List.get, whose literal 0 index is checked by the template, not
            // here. The other covers iterator().next() on a SequencedCollection.
            return check(
                    and(
                        not(
                            new UsesType<>(
                                "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        not(
                                new UsesType<>(
                                    "org.openrewrite.java.template.Semantics", true)),
                        or(
                                and(
                                    new UsesType<>("java.util.List", true),
                                    new UsesMethod<>("java.util.List get(..)", true)),
                                and(
                                    new UsesType<>(
                                        "java.util.SequencedCollection", true),
                                    new UsesMethod<>("java.util.Collection iterator(..)", true),
                                    new UsesMethod<>("java.util.Iterator next(..)", true)))),
                    visitor);
        }
    }

    /**
     * Replaces reversed().getFirst(), Guava Streams.findLast(...).orElseThrow() and
     * list.get(list.size() - 1) with getLast().
     */
    @NullMarked
    public static class SequencedCollectionGetLastRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.SequencedCollectionGetLast`";
        }

        public String getDescription() {
            return "Prefer `SequencedCollection#getLast()` over less idiomatic or more verbose alternatives.";
        }

        /**
         * One visitor with three patterns and a shared getLast() replacement; the precondition
         * gives each pattern its own or-branch.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate reversedGetFirst;
                JavaTemplate streamsFindLast;
                JavaTemplate listGetSizeMinusOne;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (reversedGetFirst == null) {
                        // reversed() is a reverse-ordered view, so its first element is the
                        // collection's last. The templates are tried in this order, and the first
                        // match returns.
                        reversedGetFirst = JavaTemplate.builder("#{collection:any(java.util.SequencedCollection<T>)}.reversed().getFirst()")
                            .bindType("S")
                            .genericTypes("S", "T extends S")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For deque.reversed().getFirst(), parameter(0) is deque. With [1, 2, 3],
                    // reversed() starts at 3, and deque.getLast() is also 3.
                    Matcher matcher = reversedGetFirst.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.SequencedCollection<T>)}.getLast()")
                                .bindType("S")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    if (streamsFindLast == null) {
                        // The stream must come directly from the SequencedCollection.
                        // Streams.findLast gives its last element, and orElseThrow() makes an
                        // empty collection throw NoSuchElementException, as getLast() does.
                        streamsFindLast = JavaTemplate.builder("com.google.common.collect.Streams.findLast(#{collection:any(java.util.SequencedCollection<T>)}.stream()).orElseThrow()")
                            .bindType("S")
                            .genericTypes("S", "T extends S")
                            .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "guava-33"))
                            .build();
                    }
                    // For Streams.findLast(list.stream()).orElseThrow(), parameter(0) is list,
                    // giving list.getLast().
                    matcher = streamsFindLast.matcher(getCursor());
                    if (matcher.find()) {
                        // Removes the Streams import only when the rewrite leaves it unused.
                        maybeRemoveImport("com.google.common.collect.Streams");
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.SequencedCollection<T>)}.getLast()")
                                .bindType("S")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    if (listGetSizeMinusOne == null) {
                        // Matches only when the same list appears in both places. For [4, 7, 9],
                        // size() is 3, get(2) is 9, and getLast() is also 9. On an empty list
                        // get(-1) throws IndexOutOfBoundsException, whereas getLast() throws
                        // NoSuchElementException.
                        listGetSizeMinusOne = JavaTemplate.builder("#{collection:any(java.util.List<T>)}.get(#{collection}.size() - 1)")
                            .bindType("S")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For xs.get(xs.size() - 1), parameter(0) is xs, the single bound expression,
                    // and the output is xs.getLast().
                    matcher = listGetSizeMinusOne.matcher(getCursor());
                    if (matcher.find()) {
                        // Offered for removal on each index-form rewrite; the import is kept if
                        // List is still named elsewhere in the file.
                        maybeRemoveImport("java.util.List");
                        if (after == null) {
                            after = JavaTemplate.builder("#{collection:any(java.util.SequencedCollection<T>)}.getLast()")
                                .bindType("S")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No form matched; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The List branch requires get and size, the two calls in the size() - 1 template.
            return check(
                    and(
                        not(
                            new UsesType<>(
                                "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        not(
                                new UsesType<>(
                                    "org.openrewrite.java.template.Semantics", true)),
                        or(
                                and(
                                    new UsesType<>(
                                        "com.google.common.collect.Streams", true),
                                    new UsesType<>(
                                        "java.util.SequencedCollection", true),
                                    new UsesMethod<>(
                                            "com.google.common.collect.Streams findLast(..)", true),
                                    new UsesMethod<>("java.util.Collection stream(..)", true),
                                    new UsesMethod<>("java.util.Optional orElseThrow(..)", true)),
                                and(
                                    new UsesType<>("java.util.List", true),
                                    new UsesMethod<>("java.util.List get(..)", true),
                                    new UsesMethod<>("java.util.List size(..)", true)),
                                and(
                                    new UsesType<>(
                                        "java.util.SequencedCollection", true),
                                    new UsesMethod<>(
                                            "java.util.SequencedCollection getFirst(..)", true),
                                    new UsesMethod<>(
                                            "java.util.SequencedCollection reversed(..)", true)))),
                    visitor);
        }
    }

    /**
     * Replaces list.add(0, e) with list.addFirst(e) where the call is a whole statement.
     */
    @NullMarked
    public static class ListAddFirstRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.ListAddFirst`";
        }

        public String getDescription() {
            return "Prefer `List#addFirst(Object)` over less idiomatic alternatives.";
        }

        /**
         * One statement template with two placeholders.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Statement template. add(0, e) inserts at index 0 and shifts the rest
                        // right, like addFirst(e): for [b, c], both give [a, b, c]. parameter(0)
                        // is the list and parameter(1) the element.
                        before = JavaTemplate.builder("#{list:any(java.util.List<S>)}.add(0, #{e:any(T)});")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // Only a literal 0 in the index position matches. list.add(i, e) with i equal
                    // to 0 at run time has a different shape and is not caught.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{list:any(java.util.List<S>)}.addFirst(#{e:any(T)});")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        // Statement in, statement out: the matched add call becomes
                        // list.addFirst(e), with the element carried over as parameter(1).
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
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Only List.add is required here. The literal 0 index is checked by the template
            // itself.
            return check(
                    and(
                        new UsesType<>("java.util.List", true),
                            new UsesMethod<>("java.util.List add(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces list.addLast(e) and list.add(list.size(), e) with list.add(e) where the call is a
     * whole statement.
     */
    @NullMarked
    public static class ListAddRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.ListAdd`";
        }

        public String getDescription() {
            return "Prefer `List#add(Object)` over less idiomatic or more verbose alternatives.";
        }

        /**
         * Two statement templates share one add(e) replacement.
         */
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate addAtSize;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    // The addLast(e) form is tested first. For [a, b], addLast(c) and add(c) both
                    // give [a, b, c].
                    if (before == null) {
                        before = JavaTemplate.builder("#{list:any(java.util.List<S>)}.addLast(#{e:any(T)});")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For queue.addLast(item);, parameter(0) is queue and parameter(1) is item,
                    // giving queue.add(item);.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{list:any(java.util.List<S>)}.add(#{e:any(T)});")
                                .genericTypes("S", "T extends S")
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
                                SHORTEN_NAMES);
                    }
                    if (addAtSize == null) {
                        // The untyped #{list} must be the same expression as the receiver. For [a,
                        // b], size() is 2, and add(2, c) appends to give [a, b, c], exactly what
                        // add(c) does. parameter(1) is e, the element.
                        addAtSize = JavaTemplate.builder("#{list:any(java.util.List<S>)}.add(#{list}.size(), #{e:any(T)});")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For xs.add(xs.size(), c);, parameter(0) is xs and parameter(1) is c; the
                    // index expression is dropped.
                    matcher = addAtSize.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{list:any(java.util.List<S>)}.add(#{e:any(T)});")
                                .genericTypes("S", "T extends S")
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
                                SHORTEN_NAMES);
                    }
                    // No form matched; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The or-branch accepts either template: addLast alone, or add together with size for
            // the index form.
            return check(
                    and(
                        new UsesType<>("java.util.List", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                new UsesType<>(
                                    "org.openrewrite.java.template.Semantics", true)),
                            or(
                                new UsesMethod<>("java.util.List addLast(..)", true),
                                and(
                                    new UsesMethod<>("java.util.List add(..)", true),
                                    new UsesMethod<>("java.util.List size(..)", true)))),
                    visitor);
        }
    }

    /**
     * Replaces list.remove(0) with list.removeFirst(). The description records the exception
     * change on empty lists.
     */
    @NullMarked
    public static class ListRemoveFirstRecipe extends Recipe {
        /**
         * Unlike most recipes here, the display name is the preference text itself rather than a
         * rule label.
         */
        public String getDisplayName() {
            return "Prefer `List#removeFirst()` over less idiomatic alternatives";
        }

        /**
         * Two literals joined with a newline. The <strong> tag is passed through as raw HTML
         * inside the Markdown text.
         */
        public String getDescription() {
            return "<strong>Warning:</strong> this rewrite changes the exception thrown for empty lists from\n"
                    + " `IndexOutOfBoundsException` to `NoSuchElementException`.";
        }

        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // The int literal 0 selects remove(int index). On a List<Integer>,
                        // remove(Integer.valueOf(0)) resolves to remove(Object) and does not
                        // match. The bound type S is the removed element, so the result can still
                        // be used where a supertype of T is expected.
                        before = JavaTemplate.builder("#{list:any(java.util.List<T>)}.remove(0)")
                            .bindType("S")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For [a, b, c], list.remove(0) and list.removeFirst() both return a and leave
                    // [b, c]. parameter(0) is list.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{list:any(java.util.List<T>)}.removeFirst()")
                                .bindType("S")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Only List.remove is required here. The literal 0 index is checked by the template.
            return check(
                    and(
                        new UsesType<>("java.util.List", true),
                            new UsesMethod<>("java.util.List remove(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces list.remove(list.size() - 1) with list.removeLast().
     */
    @NullMarked
    public static class ListRemoveLastRecipe extends Recipe {
        public String getDisplayName() {
            return "Prefer `List#removeLast()` over less idiomatic alternatives";
        }

        /**
         * Same warning text as the removeFirst recipe, since the index form also throws a
         * different exception on an empty list.
         */
        public String getDescription() {
            return "<strong>Warning:</strong> this rewrite changes the exception thrown for empty lists from\n"
                    + " `IndexOutOfBoundsException` to `NoSuchElementException`.";
        }

        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // The untyped #{list} must be the same list in both places. For [a, b, c],
                        // size() - 1 is 2, and remove(2) removes and returns c, as removeLast()
                        // does. On an empty list the index is -1 and remove throws
                        // IndexOutOfBoundsException; removeLast() throws NoSuchElementException.
                        before = JavaTemplate.builder("#{list:any(java.util.List<T>)}.remove(#{list}.size() - 1)")
                            .bindType("S")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For xs.remove(xs.size() - 1), parameter(0) is xs, bound once, and the output
                    // is xs.removeLast().
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{list:any(java.util.List<T>)}.removeLast()")
                                .bindType("S")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Requires both remove and size, the two calls in the template.
            return check(
                    and(
                        new UsesType<>("java.util.List", true),
                            new UsesMethod<>("java.util.List remove(..)", true),
                            new UsesMethod<>("java.util.List size(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces getFirst() on a SortedSet with first().
     */
    @NullMarked
    public static class SortedSetFirstRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.SortedSetFirst`";
        }

        public String getDescription() {
            return "Prefer `SortedSet#first()` over less idiomatic alternatives.";
        }

        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Both calls return the set's lowest element, and both throw
                        // NoSuchElementException on an empty set. The receiver must be typed as
                        // SortedSet.
                        before = JavaTemplate.builder("#{sortedSet:any(java.util.SortedSet<T>)}.getFirst()")
                            .bindType("S")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For a TreeSet {4, 7}, getFirst() and first() both return 4 without removing
                    // it. parameter(0) is the set.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{sortedSet:any(java.util.SortedSet<T>)}.first()")
                                .bindType("S")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The UsesMethod pattern names SortedSet as the declaring type of getFirst.
            return check(
                    and(
                        new UsesType<>("java.util.SortedSet", true),
                            new UsesMethod<>("java.util.SortedSet getFirst(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    /**
     * Replaces getLast() on a SortedSet with last().
     */
    @NullMarked
    public static class SortedSetLastRecipe extends Recipe {
        public String getDisplayName() {
            return "Refaster template `CollectionRules.SortedSetLast`";
        }

        public String getDescription() {
            return "Prefer `SortedSet#last()` over less idiomatic alternatives.";
        }

        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate before;
                JavaTemplate after;
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                    if (before == null) {
                        // Both calls return the set's highest element, and both throw
                        // NoSuchElementException on an empty set. The receiver must be typed as
                        // SortedSet.
                        before = JavaTemplate.builder("#{sortedSet:any(java.util.SortedSet<T>)}.getLast()")
                            .bindType("S")
                            .genericTypes("S", "T extends S")
                            .build();
                    }
                    // For a TreeSet {4, 7}, getLast() and last() both return 7 without removing
                    // it. parameter(0) is the set.
                    Matcher matcher = before.matcher(getCursor());
                    if (matcher.find()) {
                        if (after == null) {
                            after = JavaTemplate.builder("#{sortedSet:any(java.util.SortedSet<T>)}.last()")
                                .bindType("S")
                                .genericTypes("S", "T extends S")
                                .build();
                        }
                        return embed(
                                after.apply(
                                    getCursor(),
                                    elem.getCoordinates().replace(),
                                    matcher.parameter(0)),
                                getCursor(),
                                ctx,
                                SHORTEN_NAMES);
                    }
                    // No match; the invocation's children are still visited.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // The UsesMethod pattern names SortedSet as the declaring type of getLast.
            return check(
                    and(
                        new UsesType<>("java.util.SortedSet", true),
                            new UsesMethod<>("java.util.SortedSet getLast(..)", true),
                            not(
                                new UsesType<>(
                                    "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                            not(
                                    new UsesType<>(
                                        "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }
}
