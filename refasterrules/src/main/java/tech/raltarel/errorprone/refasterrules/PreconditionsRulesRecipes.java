/*
 * Rewrites Guava `Preconditions.checkNotNull` calls into `java.util.Objects.requireNonNull`, in a
 * one-argument form and a two-argument form that carries a message. The outer recipe only lists
 * the two nested recipes, and each nested recipe's getVisitor returns a visitor gated by
 * Preconditions.check. That visitor compiles a Guava before template lazily on the first method
 * invocation and matches it at the cursor. On a match, it feeds the captured arguments into a
 * lazily built JDK after template that replaces the call, and asks for the Guava imports to be
 * removed once they are unused.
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
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;

/** `PreconditionsRules` Refaster recipes. */
public class PreconditionsRulesRecipes extends Recipe {
    @Override
    public String getDisplayName() {
        return "`PreconditionsRules` Refaster recipes";
    }

    @Override
    public String getDescription() {
        return "Refaster rules related to expressions dealing with `Preconditions`."
               + "\n[Source](https://error-prone.raltarel.tech/refasterrules/PreconditionsRules).";
    }

    @Override
    public List<Recipe> getRecipeList() {
        // Both children share the same gate, any checkNotNull(..) call, and are told apart only by
        // the number of arguments in their before templates.
        return Arrays.asList(
                new RequireNonNullExpressionRecipe(), new RequireNonNullWithStringExpressionRecipe());
    }

    @NullMarked
    public static class RequireNonNullExpressionRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `PreconditionsRules.RequireNonNullExpression`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Objects#requireNonNull(Object)` over non-JDK alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor =
                    new AbstractRefasterJavaVisitor() {
                        // Cached per visitor instance; each getVisitor call creates a new visitor,
                        // so each visitor compiles its own templates once.
                        JavaTemplate before;
                        JavaTemplate after;

                        @Override
                        public org.openrewrite.java.tree.J visitMethodInvocation(
                                org.openrewrite.java.tree.J.MethodInvocation elem,
                                ExecutionContext ctx) {
                            // No target-type check is made here: the before template binds its
                            // result to the argument's generic type T, and the after template
                            // returns the same T, so the replacement keeps the expression's type.
                            if (before == null) {
                                // The T capture accepts an argument of any type, and the guava-33
                                // parser classpath lets checkNotNull resolve. This one-argument
                                // shape does not match checkNotNull(x, "msg"), which the sibling
                                // recipe handles.
                                before =
                                        JavaTemplate.builder(
                                                        "com.google.common.base.Preconditions.checkNotNull(#{obj:any(T)})")
                                                .bindType("T")
                                                .genericTypes("T")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        ctx, "guava-33"))
                                                .build();
                            }
                            JavaTemplate.Matcher matcher;
                            if ((matcher = before.matcher(getCursor())).find()) {
                                maybeRemoveImport("com.google.common.base.Preconditions");
                                // Also removes the static import, covering files that call
                                // checkNotNull unqualified.
                                maybeRemoveImport(
                                        "com.google.common.base.Preconditions.checkNotNull");
                                if (after == null) {
                                    // Built without the Guava classpath because only JDK types are
                                    // referenced.
                                    after =
                                            JavaTemplate.builder(
                                                            "java.util.Objects.requireNonNull(#{obj:any(T)})")
                                                    .bindType("T")
                                                    .genericTypes("T")
                                                    .build();
                                }
                                // Example: Preconditions.checkNotNull(user) is replaced by a call
                                // to Objects.requireNonNull(user), embedded with
                                // STATIC_IMPORT_ALWAYS in addition to SHORTEN_NAMES. Returning
                                // without calling super skips visiting the replaced call's
                                // arguments in this pass.
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                elem.getCoordinates().replace(),
                                                matcher.parameter(0)),
                                        getCursor(),
                                        ctx,
                                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                                        AbstractRefasterJavaVisitor.EmbeddingOption
                                                .STATIC_IMPORT_ALWAYS);
                            }
                            // Unmatched invocations are traversed, so checkNotNull calls nested
                            // inside other expressions are still reached.
                            return super.visitMethodInvocation(elem, ctx);
                        }
                    };
            // The visitor runs only on files that call Preconditions.checkNotNull with any
            // arguments and that reference neither Refaster's BeforeTemplate nor the template
            // Semantics type.
            return Preconditions.check(
                    Preconditions.and(
                            new org.openrewrite.java.search.UsesMethod<>(
                                    "com.google.common.base.Preconditions checkNotNull(..)", true),
                            Preconditions.not(
                                    new org.openrewrite.java.search.UsesType<>(
                                            "com.google.errorprone.refaster.annotation.BeforeTemplate",
                                            true)),
                            Preconditions.not(
                                    new org.openrewrite.java.search.UsesType<>(
                                            "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }

    @NullMarked
    public static class RequireNonNullWithStringExpressionRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `PreconditionsRules.RequireNonNullWithStringExpression`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Objects#requireNonNull(Object, String)` over non-JDK alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor =
                    new AbstractRefasterJavaVisitor() {
                        JavaTemplate before;
                        JavaTemplate after;

                        @Override
                        public org.openrewrite.java.tree.J visitMethodInvocation(
                                org.openrewrite.java.tree.J.MethodInvocation elem,
                                ExecutionContext ctx) {
                            if (before == null) {
                                // Two captures: obj of any type T and message of type String. A
                                // call whose second argument is not a String, or a call with more
                                // than two arguments, does not fit this template and is left as
                                // is.
                                before =
                                        JavaTemplate.builder(
                                                        "com.google.common.base.Preconditions.checkNotNull(#{obj:any(T)}, #{message:any(java.lang.String)})")
                                                .bindType("T")
                                                .genericTypes("T")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        ctx, "guava-33"))
                                                .build();
                            }
                            JavaTemplate.Matcher matcher;
                            if ((matcher = before.matcher(getCursor())).find()) {
                                maybeRemoveImport("com.google.common.base.Preconditions");
                                maybeRemoveImport(
                                        "com.google.common.base.Preconditions.checkNotNull");
                                if (after == null) {
                                    after =
                                            JavaTemplate.builder(
                                                            "java.util.Objects.requireNonNull(#{obj:any(T)}, #{message:any(java.lang.String)})")
                                                    .bindType("T")
                                                    .genericTypes("T")
                                                    .build();
                                }
                                // parameter(0) and parameter(1) fill obj and message in the same
                                // order. For example, checkNotNull(id, "id missing") becomes
                                // requireNonNull(id, "id missing"), with both expressions reused
                                // unchanged.
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                elem.getCoordinates().replace(),
                                                matcher.parameter(0),
                                                matcher.parameter(1)),
                                        getCursor(),
                                        ctx,
                                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                                        AbstractRefasterJavaVisitor.EmbeddingOption
                                                .STATIC_IMPORT_ALWAYS);
                            }
                            // No match, so the invocation's children are still visited for nested
                            // calls.
                            return super.visitMethodInvocation(elem, ctx);
                        }
                    };
            // Same gate as the one-argument recipe: checkNotNull(..) matches both arities, so both
            // recipes run on the same files and their templates decide which calls each one
            // rewrites.
            return Preconditions.check(
                    Preconditions.and(
                            new org.openrewrite.java.search.UsesMethod<>(
                                    "com.google.common.base.Preconditions checkNotNull(..)", true),
                            Preconditions.not(
                                    new org.openrewrite.java.search.UsesType<>(
                                            "com.google.errorprone.refaster.annotation.BeforeTemplate",
                                            true)),
                            Preconditions.not(
                                    new org.openrewrite.java.search.UsesType<>(
                                            "org.openrewrite.java.template.Semantics", true))),
                    visitor);
        }
    }
}
