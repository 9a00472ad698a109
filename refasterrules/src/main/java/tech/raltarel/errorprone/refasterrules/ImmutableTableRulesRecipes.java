/*
 * Rewrites Java sources that use Guava's ImmutableTable into preferred forms, and groups five
 * Refaster-style recipes under one composite recipe. The outer class only names itself and returns
 * its children from getRecipeList; each nested recipe builds its own visitor. Every visitor lazily
 * compiles JavaTemplate patterns against a Guava classpath and tests the current tree node with a
 * before template. On a match it applies an after template with the captured sub-expressions and
 * embeds the result with shortened names. Each visitor is wrapped in a precondition, so it runs
 * only on files that reference the relevant Guava types or methods and that do not declare
 * Refaster or template-semantics code themselves.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.Preconditions.and;
import static org.openrewrite.Preconditions.not;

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

/** Refaster rules related to expressions dealing with {@code ImmutableTable}s. */
public class ImmutableTableRulesRecipes extends Recipe {
    /** Instantiates a new {@link ImmutableTableRulesRecipes} instance. */
    public ImmutableTableRulesRecipes() {}

    @Override
    public String getDisplayName() {
        return "`ImmutableTableRules` Refaster recipes";
    }

    @Override
    public String getDescription() {
        // Text block: the two content lines are joined with a newline and their common leading
        // indentation is stripped. Because the closing delimiter follows the last line directly,
        // the returned string has no trailing newline.
        return """
                Refaster rules related to expressions dealing with `ImmutableTable`s.
                [Source](https://error-prone.raltarel.tech/refasterrules/ImmutableTableRules).""";
    }

    @Override
    public List<Recipe> getRecipeList() {
        // Five child recipes run under this composite. Each one carries its own visitor and
        // precondition, so removing an entry here disables only that rule. Arrays.asList returns a
        // fixed-size list, so callers cannot add entries to or remove them from the returned
        // value.
        return Arrays.asList(
                new ImmutableTableBuilderRecipe(),
                new BuilderBuildOrThrowRecipe(),
                new ImmutableTableOfCellGetRowKeyCellGetColumnKeyCellGetValueRecipe(),
                new ImmutableTableOfRecipe(),
                new BuilderPutRecipe());
    }

    /** Prefer {@code ImmutableTable#builder()} over the associated constructor. */
    @NullMarked
    public static class ImmutableTableBuilderRecipe extends Recipe {
        /** Instantiates a new {@link ImmutableTableBuilderRecipe} instance. */
        public ImmutableTableBuilderRecipe() {}

        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableTableRules.ImmutableTableBuilder`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableTable#builder()` over the associated constructor.";
        }

        /**
         * Builds a fresh visitor on each call, so the cached templates below live only as long as
         * that visitor instance. The visitor is returned wrapped in a precondition that decides,
         * per source file, whether it runs at all.
         */
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            // An anonymous subclass keeps the templates as instance fields, so they persist across
            // visit calls within one traversal.
            AbstractRefasterJavaVisitor visitor =
                    new AbstractRefasterJavaVisitor() {
                        // Pattern for the diamond constructor call. It stays null until the first
                        // constructor is visited, so no template parsing happens for files that
                        // never reach a NewClass node.
                        JavaTemplate before;
                        // Replacement template, compiled only after the first successful match.
                        JavaTemplate after;

                        // Only object-creation nodes are inspected here, because the pattern being
                        // replaced is a constructor call rather than a method invocation.
                        @Override
                        public J visitNewClass(J.NewClass newClass, ExecutionContext context) {
                            // Lazy initialization is needed because the template's classpath comes
                            // from the ExecutionContext. That context is only available inside a
                            // visit method, since getVisitor takes no arguments.
                            if (before == null) {
                                // The parser gets a classpath loaded from the guava-33 resource
                                // through the context, so the Guava names in the pattern can be
                                // type-attributed. R, C and V are declared as free type variables,
                                // so a builder with any row, column and value types can fit the
                                // bound type.
                                before =
                                        JavaTemplate.builder(
                                                        "new com.google.common.collect.ImmutableTable.Builder<>()")
                                                .bindType(
                                                        "com.google.common.collect.ImmutableTable.Builder<R, C, V>")
                                                .genericTypes(
                                                        "R",
                                                        "C",
                                                        "V")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        context,
                                                                        "guava-33"))
                                                .build();
                            }

                            // Holds the match result; this before template has no placeholders, so
                            // nothing is captured from it.
                            JavaTemplate.Matcher _m;

                            // find() tests the node under the cursor, which is the constructor
                            // call being visited. A diamond constructor call typed as an
                            // ImmutableTable.Builder of some R, C and V fits the pattern.
                            if ((_m = before.matcher(getCursor())).find()) {
                                // Once built, after stays cached in the visitor, so later matches
                                // in the same traversal reuse it.
                                if (after == null) {
                                    after =
                                            JavaTemplate.builder(
                                                            "com.google.common.collect.ImmutableTable.builder()")
                                                    .bindType(
                                                            "com.google.common.collect.ImmutableTable.Builder<R, C, V>")
                                                    .genericTypes(
                                                            "R",
                                                            "C",
                                                            "V")
                                                    .javaParser(
                                                            JavaParser.fromJavaVersion()
                                                                    .classpathFromResources(
                                                                            context,
                                                                            "guava-33"))
                                                    .build();
                                }

                                // Replaces the whole constructor expression with
                                // ImmutableTable.builder() and embeds it; SHORTEN_NAMES turns the
                                // fully qualified Guava names into simple names plus imports.
                                // Because the method returns here without calling super, the
                                // replaced node's children are not visited further by this
                                // visitor.
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                newClass.getCoordinates().replace()),
                                        getCursor(),
                                        context,
                                        EmbeddingOption.SHORTEN_NAMES);
                            }

                            // A non-matching constructor falls through to the default traversal,
                            // so nested expressions, such as constructors inside its arguments,
                            // are still visited.
                            return super.visitNewClass(newClass, context);
                        }
                    };

            // The visitor runs only on files that call the ImmutableTable.Builder constructor.
            // Such a file must also reference neither Refaster's BeforeTemplate annotation nor the
            // OpenRewrite Semantics type, so files that define rewrite templates are left alone.
            return Preconditions
                    .check(
                            and(
                                    new UsesMethod(
                                            "com.google.common.collect.ImmutableTable.Builder <init>(..)",
                                            true),
                                    not(
                                            new UsesType(
                                                    "com.google.errorprone.refaster.annotation.BeforeTemplate",
                                                    true)),
                                    not(
                                            new UsesType(
                                                    "org.openrewrite.java.template.Semantics",
                                                    true))),
                            visitor);
        }
    }

    /** Prefer {@code ImmutableTable.Builder#buildOrThrow()} over less explicit alternatives. */
    @NullMarked
    public static class BuilderBuildOrThrowRecipe extends Recipe {
        /** Instantiates a new {@link BuilderBuildOrThrowRecipe} instance. */
        public BuilderBuildOrThrowRecipe() {}

        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableTableRules.BuilderBuildOrThrow`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableTable.Builder#buildOrThrow()` over less explicit alternatives.";
        }

        /**
         * Rewrites build() calls on ImmutableTable builders into buildOrThrow(), keeping the
         * receiver expression as it is.
         */
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor =
                    new AbstractRefasterJavaVisitor() {
                        // Matches a build() call on any expression of type ImmutableTable.Builder;
                        // it is compiled on the first visited method invocation.
                        JavaTemplate before;
                        // Uses the same builder placeholder as the before template, so the
                        // captured receiver can be handed straight through.
                        JavaTemplate after;

                        // Every method invocation in a qualifying file passes through here. The
                        // template-building cost is therefore paid once per visitor, and each
                        // later call only runs the matcher.
                        @Override
                        public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext context) {
                            if (before == null) {
                                // The any(...) placeholder named builder captures the receiver
                                // expression. bindType requires the whole matched expression to
                                // have type ImmutableTable of R, C and V.
                                before =
                                        JavaTemplate.builder(
                                                        "#{builder:any(com.google.common.collect.ImmutableTable.Builder<R, C, V>)}.build()")
                                                .bindType(
                                                        "com.google.common.collect.ImmutableTable<R, C, V>")
                                                .genericTypes(
                                                        "R",
                                                        "C",
                                                        "V")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        context,
                                                                        "guava-33"))
                                                .build();
                            }

                            // Declared without an initializer; the assignment inside the if
                            // condition gives it a value and keeps the captured parameters for the
                            // apply call.
                            JavaTemplate.Matcher _m;

                            // Example: for table = rows.build(), where rows is an
                            // ImmutableTable.Builder, the matcher captures rows as parameter 0.
                            if ((_m = before.matcher(getCursor())).find()) {
                                if (after == null) {
                                    after =
                                            JavaTemplate.builder(
                                                            "#{builder:any(com.google.common.collect.ImmutableTable.Builder<R, C, V>)}.buildOrThrow()")
                                                    .bindType(
                                                            "com.google.common.collect.ImmutableTable<R, C, V>")
                                                    .genericTypes(
                                                            "R",
                                                            "C",
                                                            "V")
                                                    .javaParser(
                                                            JavaParser.fromJavaVersion()
                                                                    .classpathFromResources(
                                                                            context,
                                                                            "guava-33"))
                                                    .build();
                                }

                                // parameter(0) is the captured receiver, inserted into the after
                                // template's placeholder, so rows.build() becomes
                                // rows.buildOrThrow() with the receiver expression carried over.
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                methodInvocation.getCoordinates().replace(),
                                                _m.parameter(0)),
                                        getCursor(),
                                        context,
                                        EmbeddingOption.SHORTEN_NAMES);
                            }

                            // Other invocations, including the receiver chain of a non-matching
                            // call, are traversed by the superclass.
                            return super.visitMethodInvocation(methodInvocation, context);
                        }
                    };

            // Besides the two exclusions shared with the other rules, the file must use the
            // ImmutableTable type and a Builder build method; a file lacking either skips the
            // visitor entirely.
            return Preconditions
                    .check(
                            and(
                                    new UsesType(
                                            "com.google.common.collect.ImmutableTable",
                                            true),
                                    new UsesMethod(
                                            "com.google.common.collect.ImmutableTable.Builder build(..)",
                                            true),
                                    not(
                                            new UsesType(
                                                    "com.google.errorprone.refaster.annotation.BeforeTemplate",
                                                    true)),
                                    not(
                                            new UsesType(
                                                    "org.openrewrite.java.template.Semantics",
                                                    true))),
                            visitor);
        }
    }

    /**
     * Prefer {@code ImmutableTable#of(Object, Object, Object)} over less efficient or more contrived
     * alternatives.
     */
    @NullMarked
    public static class ImmutableTableOfCellGetRowKeyCellGetColumnKeyCellGetValueRecipe extends Recipe {
        /**
         * Instantiates a new {@link ImmutableTableOfCellGetRowKeyCellGetColumnKeyCellGetValueRecipe}
         * instance.
         */
        public ImmutableTableOfCellGetRowKeyCellGetColumnKeyCellGetValueRecipe() {}

        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableTableRules.ImmutableTableOfCellGetRowKeyCellGetColumnKeyCellGetValue`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableTable#of(Object, Object, Object)` over less efficient or more contrived alternatives.";
        }

        /**
         * Collapses two single-cell table constructions into ImmutableTable.of with the cell's row
         * key, column key and value. The first is a builder chain with one put; the second is a
         * one-element stream collected with toImmutableTable.
         */
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor =
                    new AbstractRefasterJavaVisitor() {
                        // Builder-chain pattern, tried first for each invocation.
                        JavaTemplate beforeBuilderPut;
                        // Stream pattern, compiled only after some invocation has failed the
                        // builder-chain match.
                        JavaTemplate beforeStreamCollect;
                        // Shared by both branches, which use identical replacement text; whichever
                        // branch matches first builds it, and the other reuses it.
                        JavaTemplate after;

                        @Override
                        public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext context) {
                            if (beforeBuilderPut == null) {
                                // R2, C2 and V2 are declared as subtypes of R, C and V, so a cell
                                // whose key and value types are narrower than the table's still
                                // fits. The chain must consist of exactly builder(), one put(cell)
                                // and buildOrThrow().
                                beforeBuilderPut =
                                        JavaTemplate.builder(
                                                        "com.google.common.collect.ImmutableTable.<R, C, V>builder().put("
                                                                + "#{cell:any(com.google.common.collect.Table.Cell<R2, C2, V2>)}).buildOrThrow()")
                                                .bindType(
                                                        "com.google.common.collect.ImmutableTable<R, C, V>")
                                                .genericTypes(
                                                        "R",
                                                        "C",
                                                        "V",
                                                        "R2 extends R",
                                                        "C2 extends C",
                                                        "V2 extends V")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        context,
                                                                        "guava-33"))
                                                .build();
                            }

                            JavaTemplate.Matcher _m;

                            // The matched node is the outermost buildOrThrow() invocation, and the
                            // cell expression is captured as parameter 0.
                            if ((_m = beforeBuilderPut.matcher(getCursor())).find()) {
                                if (after == null) {
                                    // The replacement names the cell three times, but the later
                                    // occurrences use the bare #{cell} form, which refers back to
                                    // the first placeholder. That is why apply receives only one
                                    // parameter.
                                    after =
                                            JavaTemplate.builder(
                                                            "com.google.common.collect.ImmutableTable.of(#{cell:any(com.google.common.collect.Table.Cell<R2, C2, V2>)}.getRowKey(), "
                                                                    + "#{cell}.getColumnKey(), #{cell}.getValue())")
                                                    .bindType(
                                                            "com.google.common.collect.ImmutableTable<R, C, V>")
                                                    .genericTypes(
                                                            "R",
                                                            "C",
                                                            "V",
                                                            "R2 extends R",
                                                            "C2 extends C",
                                                            "V2 extends V")
                                                    .javaParser(
                                                            JavaParser.fromJavaVersion()
                                                                    .classpathFromResources(
                                                                            context,
                                                                            "guava-33"))
                                                    .build();
                                }

                                // Example: ImmutableTable.<String, String,
                                // Integer>builder().put(c).buildOrThrow() becomes
                                // ImmutableTable.of(c.getRowKey(), c.getColumnKey(),
                                // c.getValue()), with c substituted at all three sites.
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                methodInvocation.getCoordinates().replace(),
                                                _m.parameter(0)),
                                        getCursor(),
                                        context,
                                        EmbeddingOption.SHORTEN_NAMES);
                            }

                            // Reached only when the builder-chain pattern did not match the
                            // current invocation.
                            if (beforeStreamCollect == null) {
                                // Matches Stream.of with exactly one cell argument, collected
                                // through toImmutableTable with method references for row key,
                                // column key and value, in that order.
                                beforeStreamCollect =
                                        JavaTemplate.builder(
                                                        "java.util.stream.Stream.of(#{cell:any(com.google.common.collect.Table.Cell<R2, C2, V2>)})"
                                                                + ".collect(com.google.common.collect.ImmutableTable.toImmutableTable("
                                                                + "com.google.common.collect.Table.Cell::getRowKey, "
                                                                + "com.google.common.collect.Table.Cell::getColumnKey, "
                                                                + "com.google.common.collect.Table.Cell::getValue))")
                                                .bindType(
                                                        "com.google.common.collect.ImmutableTable<R, C, V>")
                                                .genericTypes(
                                                        "R",
                                                        "C",
                                                        "V",
                                                        "R2 extends R",
                                                        "C2 extends C",
                                                        "V2 extends V")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        context,
                                                                        "guava-33"))
                                                .build();
                            }

                            // _m is reassigned here; the builder-chain match result is no longer
                            // used once that branch has failed.
                            if ((_m = beforeStreamCollect.matcher(getCursor())).find()) {
                                // These calls schedule removal of the Stream, ImmutableTable and
                                // static toImmutableTable imports; each import is dropped only if
                                // nothing in the file still references it after the rewrite.
                                maybeRemoveImport("java.util.stream.Stream");
                                maybeRemoveImport("com.google.common.collect.ImmutableTable");
                                maybeRemoveImport("com.google.common.collect.ImmutableTable.toImmutableTable");

                                // If the builder-chain branch has already matched in this visitor,
                                // after is non-null and this block is skipped; both branches would
                                // build the same template.
                                if (after == null) {
                                    after =
                                            JavaTemplate.builder(
                                                            "com.google.common.collect.ImmutableTable.of(#{cell:any(com.google.common.collect.Table.Cell<R2, C2, V2>)}.getRowKey(), "
                                                                    + "#{cell}.getColumnKey(), #{cell}.getValue())")
                                                    .bindType(
                                                            "com.google.common.collect.ImmutableTable<R, C, V>")
                                                    .genericTypes(
                                                            "R",
                                                            "C",
                                                            "V",
                                                            "R2 extends R",
                                                            "C2 extends C",
                                                            "V2 extends V")
                                                    .javaParser(
                                                            JavaParser.fromJavaVersion()
                                                                    .classpathFromResources(
                                                                            context,
                                                                            "guava-33"))
                                                    .build();
                                }

                                // Same replacement as the builder branch:
                                // Stream.of(c).collect(toImmutableTable(...)) becomes
                                // ImmutableTable.of(c.getRowKey(), c.getColumnKey(),
                                // c.getValue()).
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                methodInvocation.getCoordinates().replace(),
                                                _m.parameter(0)),
                                        getCursor(),
                                        context,
                                        EmbeddingOption.SHORTEN_NAMES);
                            }

                            // An invocation that fails both patterns continues into default
                            // traversal, so inner invocations are still checked.
                            return super.visitMethodInvocation(methodInvocation, context);
                        }
                    };

            // Besides the shared exclusions and the ImmutableTable type, a file qualifies only if
            // it uses all methods of one of the two patterns. For the builder pattern these are
            // builder, buildOrThrow and put. For the stream pattern they are the Stream type plus
            // toImmutableTable, collect and of.
            return Preconditions
                    .check(
                            and(
                                    new UsesType(
                                            "com.google.common.collect.ImmutableTable",
                                            true),
                                    not(
                                            new UsesType(
                                                    "com.google.errorprone.refaster.annotation.BeforeTemplate",
                                                    true)),
                                    not(
                                            new UsesType(
                                                    "org.openrewrite.java.template.Semantics",
                                                    true)),
                                    Preconditions
                                            .or(
                                                    and(
                                                            new UsesMethod(
                                                                    "com.google.common.collect.ImmutableTable builder(..)",
                                                                    true),
                                                            new UsesMethod(
                                                                    "com.google.common.collect.ImmutableTable.Builder buildOrThrow(..)",
                                                                    true),
                                                            new UsesMethod(
                                                                    "com.google.common.collect.ImmutableTable.Builder put(..)",
                                                                    true)),
                                                    and(
                                                            new UsesType(
                                                                    "java.util.stream.Stream",
                                                                    true),
                                                            new UsesMethod(
                                                                    "com.google.common.collect.ImmutableTable toImmutableTable(..)",
                                                                    true),
                                                            new UsesMethod(
                                                                    "java.util.stream.Stream collect(..)",
                                                                    true),
                                                            new UsesMethod(
                                                                    "java.util.stream.Stream of(..)",
                                                                    true)))),
                            visitor);
        }
    }

    /** Prefer {@code ImmutableTable#of()} over less efficient alternatives. */
    @NullMarked
    public static class ImmutableTableOfRecipe extends Recipe {
        /** Instantiates a new {@link ImmutableTableOfRecipe} instance. */
        public ImmutableTableOfRecipe() {}

        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableTableRules.ImmutableTableOf`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableTable#of()` over less efficient alternatives.";
        }

        /**
         * Replaces a builder chain that adds nothing with the empty-table factory.
         */
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor =
                    new AbstractRefasterJavaVisitor() {
                        // Pattern for builder() followed directly by buildOrThrow(), with no call
                        // in between.
                        JavaTemplate before;
                        JavaTemplate after;

                        @Override
                        public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext context) {
                            if (before == null) {
                                // The explicit <R, C, V> type arguments in the pattern line up
                                // with the bound type, ImmutableTable of R, C and V.
                                before =
                                        JavaTemplate.builder(
                                                        "com.google.common.collect.ImmutableTable.<R, C, V>builder().buildOrThrow()")
                                                .bindType(
                                                        "com.google.common.collect.ImmutableTable<R, C, V>")
                                                .genericTypes(
                                                        "R",
                                                        "C",
                                                        "V")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        context,
                                                                        "guava-33"))
                                                .build();
                            }

                            JavaTemplate.Matcher _m;

                            // A chain with a put call between builder() and buildOrThrow() has a
                            // different tree shape and does not fit this pattern.
                            if ((_m = before.matcher(getCursor())).find()) {
                                if (after == null) {
                                    after =
                                            JavaTemplate.builder(
                                                            "com.google.common.collect.ImmutableTable.of()")
                                                    .bindType(
                                                            "com.google.common.collect.ImmutableTable<R, C, V>")
                                                    .genericTypes(
                                                            "R",
                                                            "C",
                                                            "V")
                                                    .javaParser(
                                                            JavaParser.fromJavaVersion()
                                                                    .classpathFromResources(
                                                                            context,
                                                                            "guava-33"))
                                                    .build();
                                }

                                // Example: ImmutableTable.<String, Integer,
                                // Long>builder().buildOrThrow() becomes ImmutableTable.of(). The
                                // after template has no placeholders, so apply receives no extra
                                // arguments.
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                methodInvocation.getCoordinates().replace()),
                                        getCursor(),
                                        context,
                                        EmbeddingOption.SHORTEN_NAMES);
                            }

                            // Non-matching invocations go to the superclass so that nested
                            // invocations are still visited.
                            return super.visitMethodInvocation(methodInvocation, context);
                        }
                    };

            // Requires the ImmutableTable type plus both builder and buildOrThrow. Chains that end
            // in build() have the shape matched here only after BuilderBuildOrThrowRecipe has
            // rewritten them.
            return Preconditions
                    .check(
                            and(
                                    new UsesType(
                                            "com.google.common.collect.ImmutableTable",
                                            true),
                                    new UsesMethod(
                                            "com.google.common.collect.ImmutableTable builder(..)",
                                            true),
                                    new UsesMethod(
                                            "com.google.common.collect.ImmutableTable.Builder buildOrThrow(..)",
                                            true),
                                    not(
                                            new UsesType(
                                                    "com.google.errorprone.refaster.annotation.BeforeTemplate",
                                                    true)),
                                    not(
                                            new UsesType(
                                                    "org.openrewrite.java.template.Semantics",
                                                    true))),
                            visitor);
        }
    }

    /**
     * Prefer {@code ImmutableTable.Builder#put(Object, Object, Object)} over more contrived
     * alternatives.
     */
    @NullMarked
    public static class BuilderPutRecipe extends Recipe {
        /** Instantiates a new {@link BuilderPutRecipe} instance. */
        public BuilderPutRecipe() {}

        @Override
        public String getDisplayName() {
            return "Refaster template `ImmutableTableRules.BuilderPut`";
        }

        @Override
        public String getDescription() {
            return "Prefer `ImmutableTable.Builder#put(Object, Object, Object)` over more contrived alternatives.";
        }

        /**
         * Rewrites two indirect ways of adding one row, column and value triple to an
         * ImmutableTable builder into a direct put(row, column, value) call.
         */
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor =
                    new AbstractRefasterJavaVisitor() {
                        // Pattern for put with a Tables.immutableCell argument.
                        JavaTemplate beforePutCell;
                        // Pattern for putAll with a one-entry ImmutableTable.of argument; it is
                        // compiled only after some invocation has failed the put-cell match.
                        JavaTemplate beforePutAll;
                        // Both branches share this replacement, which is built on the first match
                        // of either one.
                        JavaTemplate after;

                        @Override
                        public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext context) {
                            if (beforePutCell == null) {
                                // Four placeholders are captured in the order they appear:
                                // builder, rowKey, columnKey, value. The row, column and value
                                // placeholders are typed by the builder's own R, C and V.
                                beforePutCell =
                                        JavaTemplate.builder(
                                                                "#{builder:any(com.google.common.collect.ImmutableTable.Builder<R, C, V>)}.put("
                                                                        + "com.google.common.collect.Tables.immutableCell("
                                                                        + "#{rowKey:any(R)}, #{columnKey:any(C)}, #{value:any(V)}))")
                                                .bindType(
                                                        "com.google.common.collect.ImmutableTable.Builder<R, C, V>")
                                                .genericTypes(
                                                        "R",
                                                        "C",
                                                        "V")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        context,
                                                                        "guava-33"))
                                                .build();
                            }

                            JavaTemplate.Matcher _m;

                            if ((_m = beforePutCell.matcher(getCursor())).find()) {
                                // Schedules removal of the Tables import, which takes effect only
                                // if no other use of Tables remains in the file after the rewrite.
                                maybeRemoveImport("com.google.common.collect.Tables");

                                if (after == null) {
                                    after =
                                            JavaTemplate.builder(
                                                            "#{builder:any(com.google.common.collect.ImmutableTable.Builder<R, C, V>)}.put("
                                                                    + "#{rowKey:any(R)}, #{columnKey:any(C)}, #{value:any(V)})")
                                                    .bindType(
                                                            "com.google.common.collect.ImmutableTable.Builder<R, C, V>")
                                                    .genericTypes(
                                                            "R",
                                                            "C",
                                                            "V")
                                                    .javaParser(
                                                            JavaParser.fromJavaVersion()
                                                                    .classpathFromResources(
                                                                            context,
                                                                            "guava-33"))
                                                    .build();
                                }

                                // Parameters 0 to 3 are passed in placeholder order, so
                                // b.put(Tables.immutableCell(r, c, v)) becomes b.put(r, c, v).
                                // Swapping indices here would swap keys and values in the output.
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                methodInvocation.getCoordinates().replace(),
                                                _m.parameter(0),
                                                _m.parameter(1),
                                                _m.parameter(2),
                                                _m.parameter(3)),
                                        getCursor(),
                                        context,
                                        EmbeddingOption.SHORTEN_NAMES);
                            }

                            // Reached only when the put-cell pattern failed for this invocation.
                            if (beforePutAll == null) {
                                beforePutAll =
                                        JavaTemplate.builder(
                                                        "#{builder:any(com.google.common.collect.ImmutableTable.Builder<R, C, V>)}.putAll("
                                                                + "com.google.common.collect.ImmutableTable.of(#{rowKey:any(R)}, #{columnKey:any(C)}, #{value:any(V)}))")
                                                .bindType(
                                                        "com.google.common.collect.ImmutableTable.Builder<R, C, V>")
                                                .genericTypes(
                                                        "R",
                                                        "C",
                                                        "V")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        context,
                                                                        "guava-33"))
                                                .build();
                            }

                            // Only the ImmutableTable import is offered for removal; the import
                            // stays if other code in the file still uses ImmutableTable.
                            if ((_m = beforePutAll.matcher(getCursor())).find()) {
                                maybeRemoveImport("com.google.common.collect.ImmutableTable");

                                if (after == null) {
                                    after =
                                            JavaTemplate.builder(
                                                            "#{builder:any(com.google.common.collect.ImmutableTable.Builder<R, C, V>)}.put("
                                                                    + "#{rowKey:any(R)}, #{columnKey:any(C)}, #{value:any(V)})")
                                                    .bindType(
                                                            "com.google.common.collect.ImmutableTable.Builder<R, C, V>")
                                                    .genericTypes(
                                                            "R",
                                                            "C",
                                                            "V")
                                                    .javaParser(
                                                            JavaParser.fromJavaVersion()
                                                                    .classpathFromResources(
                                                                            context,
                                                                            "guava-33"))
                                                    .build();
                                }

                                // Example: b.putAll(ImmutableTable.of(r, c, v)) becomes b.put(r,
                                // c, v), with the captured parameters in the same order as in the
                                // put-cell branch.
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                methodInvocation.getCoordinates().replace(),
                                                _m.parameter(0),
                                                _m.parameter(1),
                                                _m.parameter(2),
                                                _m.parameter(3)),
                                        getCursor(),
                                        context,
                                        EmbeddingOption.SHORTEN_NAMES);
                            }

                            // Falls through to default traversal when neither pattern fits, so
                            // arguments and receivers are still visited.
                            return super.visitMethodInvocation(methodInvocation, context);
                        }
                    };

            // Unlike the other rules, this precondition does not require ImmutableTable at the top
            // level. Besides the two exclusions, a file qualifies through either the
            // ImmutableTable type with of and Builder putAll, or the Tables type with Builder put
            // and Tables immutableCell.
            return Preconditions
                    .check(
                            and(
                                    not(
                                            new UsesType(
                                                    "com.google.errorprone.refaster.annotation.BeforeTemplate",
                                                    true)),
                                    not(
                                            new UsesType(
                                                    "org.openrewrite.java.template.Semantics",
                                                    true)),
                                    Preconditions
                                            .or(
                                                    and(
                                                            new UsesType(
                                                                    "com.google.common.collect.ImmutableTable",
                                                                    true),
                                                            new UsesMethod(
                                                                    "com.google.common.collect.ImmutableTable of(..)",
                                                                    true),
                                                            new UsesMethod(
                                                                    "com.google.common.collect.ImmutableTable.Builder putAll(..)",
                                                                    true)),
                                                    and(
                                                            new UsesType(
                                                                    "com.google.common.collect.Tables",
                                                                    true),
                                                            new UsesMethod(
                                                                    "com.google.common.collect.ImmutableTable.Builder put(..)",
                                                                    true),
                                                            new UsesMethod(
                                                                    "com.google.common.collect.Tables immutableCell(..)",
                                                                    true)))),
                            visitor);
        }
    }
}
