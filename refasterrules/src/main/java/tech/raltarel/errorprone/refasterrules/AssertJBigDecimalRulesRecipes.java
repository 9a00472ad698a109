/*
 * Defines two OpenRewrite recipes that rewrite AssertJ `BigDecimal` assertions that use zero
 * tolerance, meaning `isCloseTo` or `isNotCloseTo` with `Offset.offset(BigDecimal.ZERO)` or
 * `Percentage.withPercentage(0)`, into `isEqualByComparingTo` or `isNotEqualByComparingTo`. The
 * outer recipe does no visiting itself and only returns the two as its recipe list. Each inner
 * recipe wraps its visitor in preconditions, so the visitor only runs on sources that already use
 * the relevant types and methods. Inside the visitor, templates are built lazily on first use, the
 * offset pattern is tried before the percentage pattern, and a match is replaced in place. The two
 * visitors share no state.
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

/**
 * Composite recipe: running it runs every recipe returned by getRecipeList and nothing else.
 */
public class AssertJBigDecimalRulesRecipes extends Recipe {
    @Override
    public String getDisplayName() {
        return "Refaster rules related to AssertJ assertions over `BigDecimal`s";
    }

    @Override
    public String getDescription() {
        return "Note that, contrary to collections of Refaster rules for other `org.assertj.core.api.NumberAssert` subtypes, these rules do not rewrite to/from `BigDecimalAssert#isEqualTo(Object)` and `BigDecimalAssert#isNotEqualTo(Object)`. This is\n because `BigDecimal#equals(Object)` considers not only the numeric value of compared\n instances, but also their scale. As a result various seemingly straightforward transformations\n would actually subtly change the assertion's semantics.\n[Source](https://error-prone.raltarel.tech/refasterrules/AssertJBigDecimalRules).";
    }

    @Override
    public List<Recipe> getRecipeList() {
        // The two patterns are disjoint (`isCloseTo` versus `isNotCloseTo`), so neither recipe's
        // output can feed the other and list order does not change results.
        return Arrays.asList(
                new AbstractBigDecimalAssertIsEqualByComparingToRecipe(),
                new AbstractBigDecimalAssertIsNotEqualByComparingToRecipe());
    }

    /**
     * The jspecify annotation makes unannotated types in this class non-null by default, which is
     * why the lazily filled template fields below sit in an anonymous class and are null-checked
     * by hand.
     */
    @NullMarked
    public static class AbstractBigDecimalAssertIsEqualByComparingToRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJBigDecimalRules.AbstractBigDecimalAssertIsEqualByComparingTo`";
        }

        @Override
        public String getDescription() {
            return "Prefer `AbstractBigDecimalAssert#isEqualByComparingTo(BigDecimal)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            // Each call to getVisitor creates a new anonymous visitor, so the cached templates
            // live only as long as this visitor instance.
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                // Left null until first needed, because building a template needs the
                // ExecutionContext to load the assertj-core-3 classpath, and that context only
                // reaches visitMethodInvocation.
                JavaTemplate beforeOffset;
                JavaTemplate beforePercentage;
                JavaTemplate after;

                @Override
                public org.openrewrite.java.tree.J visitMethodInvocation(
                        org.openrewrite.java.tree.J.MethodInvocation elem, ExecutionContext ctx) {
                    // Built at most once per visitor; later invocations reuse the parsed template.
                    if (beforeOffset == null) {
                        // The `any(...)` placeholders match any expression of the given type, and
                        // bindType declares the type of the whole template expression. For
                        // example, `assertThat(x).isCloseTo(y, offset(BigDecimal.ZERO))` matches
                        // with the receiver and `y` captured.
                        beforeOffset = JavaTemplate.builder(
                                        "#{bigDecimalAssert:any(org.assertj.core.api.AbstractBigDecimalAssert<?>)}.isCloseTo(#{other:any(java.math.BigDecimal)}, org.assertj.core.data.Offset.offset(java.math.BigDecimal.ZERO))").bindType("org.assertj.core.api.AbstractBigDecimalAssert<?>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3")).build();
                    }
                    JavaTemplate.Matcher matcher;
                    // find tests the element at the current cursor. On success parameter(0) is the
                    // captured assert receiver and parameter(1) the expected `BigDecimal`, in
                    // placeholder order.
                    if ((matcher = beforeOffset.matcher(getCursor())).find()) {
                        // Both the type import and the static import are listed because the
                        // factory may have been referenced either way; maybeRemoveImport drops an
                        // import only if nothing still uses it after the rewrite.
                        maybeRemoveImport("org.assertj.core.data.Offset");
                        maybeRemoveImport("org.assertj.core.data.Offset.offset");
                        // `after` is shared by both branches, so whichever branch matches first
                        // builds it and the other reuses it.
                        if (after == null) {
                            after = JavaTemplate.builder(
                                            "#{bigDecimalAssert:any(org.assertj.core.api.AbstractBigDecimalAssert<?>)}.isEqualByComparingTo(#{other:any(java.math.BigDecimal)})").bindType("org.assertj.core.api.AbstractBigDecimalAssert<?>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3")).build();
                        }

                        // The matched invocation is replaced with the comparing form. embed with
                        // SHORTEN_NAMES turns the template's fully qualified names into simple
                        // names with imports. The early return means super is not called, so the
                        // children of a replaced node are not visited again in this pass.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
                    }
                    // Built only when the offset pattern failed to match, so files that only use
                    // offsets never parse this template.
                    if (beforePercentage == null) {
                        beforePercentage = JavaTemplate.builder(
                                        "#{bigDecimalAssert:any(org.assertj.core.api.AbstractBigDecimalAssert<?>)}.isCloseTo(#{other:any(java.math.BigDecimal)}, org.assertj.core.data.Percentage.withPercentage(0))").bindType("org.assertj.core.api.AbstractBigDecimalAssert<?>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3")).build();
                    }
                    // Same capture order as the offset branch. For example, `isCloseTo(y,
                    // withPercentage(0))` becomes `isEqualByComparingTo(y)`.
                    if ((matcher = beforePercentage.matcher(getCursor())).find()) {
                        maybeRemoveImport("org.assertj.core.data.Percentage");
                        maybeRemoveImport("org.assertj.core.data.Percentage.withPercentage");
                        if (after == null) {
                            after = JavaTemplate.builder(
                                            "#{bigDecimalAssert:any(org.assertj.core.api.AbstractBigDecimalAssert<?>)}.isEqualByComparingTo(#{other:any(java.math.BigDecimal)})").bindType("org.assertj.core.api.AbstractBigDecimalAssert<?>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3")).build();
                        }

                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
                    }
                    // No pattern matched, so the default traversal continues into arguments and
                    // the receiver chain, where a nested assertion may still match.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Every listed condition must hold for the visitor to run. The two negated checks skip
            // sources that define Refaster or OpenRewrite templates, and the final `or` requires
            // at least one of the zero-tolerance factories to be called.
            return Preconditions.check(Preconditions.and(new UsesType<>("java.math.BigDecimal", true), new UsesType<>("org.assertj.core.api.AbstractBigDecimalAssert", true), new UsesMethod<>("org.assertj.core.api.AbstractBigDecimalAssert isCloseTo(..)", true), Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)), Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)), Preconditions.or(new UsesMethod<>("org.assertj.core.data.Offset offset(..)", true), new UsesMethod<>("org.assertj.core.data.Percentage withPercentage(..)", true))), visitor);
        }
    }

    @NullMarked
    public static class AbstractBigDecimalAssertIsNotEqualByComparingToRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJBigDecimalRules.AbstractBigDecimalAssertIsNotEqualByComparingTo`";
        }

        @Override
        public String getDescription() {
            return "Prefer `AbstractBigDecimalAssert#isNotEqualByComparingTo(BigDecimal)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            // Mirrors the equality visitor but matches `isNotCloseTo`. With zero tolerance, this
            // asserts that the values differ under compareTo, which is what
            // `isNotEqualByComparingTo` checks.
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
                JavaTemplate beforeOffset;
                JavaTemplate beforePercentage;
                JavaTemplate after;

                @Override
                public org.openrewrite.java.tree.J visitMethodInvocation(
                        org.openrewrite.java.tree.J.MethodInvocation elem, ExecutionContext ctx) {
                    // Lazily built for the same reason as in the other visitor: the parser
                    // classpath needs the ExecutionContext available here.
                    if (beforeOffset == null) {
                        beforeOffset = JavaTemplate.builder(
                                        "#{bigDecimalAssert:any(org.assertj.core.api.AbstractBigDecimalAssert<?>)}.isNotCloseTo(#{other:any(java.math.BigDecimal)}, org.assertj.core.data.Offset.offset(java.math.BigDecimal.ZERO))").bindType("org.assertj.core.api.AbstractBigDecimalAssert<?>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3")).build();
                    }
                    JavaTemplate.Matcher matcher;
                    // For example, `assertThat(a).isNotCloseTo(b, offset(BigDecimal.ZERO))`
                    // captures `assertThat(a)` as parameter(0) and `b` as parameter(1).
                    if ((matcher = beforeOffset.matcher(getCursor())).find()) {
                        maybeRemoveImport("org.assertj.core.data.Offset");
                        maybeRemoveImport("org.assertj.core.data.Offset.offset");
                        // Shared between the offset and percentage branches and built on whichever
                        // match happens first.
                        if (after == null) {
                            after = JavaTemplate.builder(
                                            "#{bigDecimalAssert:any(org.assertj.core.api.AbstractBigDecimalAssert<?>)}.isNotEqualByComparingTo(#{other:any(java.math.BigDecimal)})").bindType("org.assertj.core.api.AbstractBigDecimalAssert<?>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3")).build();
                        }

                        // Replacing the whole invocation removes the Offset argument, which is why
                        // the Offset imports were queued for removal just before.
                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
                    }
                    if (beforePercentage == null) {
                        beforePercentage = JavaTemplate.builder(
                                        "#{bigDecimalAssert:any(org.assertj.core.api.AbstractBigDecimalAssert<?>)}.isNotCloseTo(#{other:any(java.math.BigDecimal)}, org.assertj.core.data.Percentage.withPercentage(0))").bindType("org.assertj.core.api.AbstractBigDecimalAssert<?>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3")).build();
                    }
                    // Reached only when the offset form did not match the current invocation.
                    if ((matcher = beforePercentage.matcher(getCursor())).find()) {
                        maybeRemoveImport("org.assertj.core.data.Percentage");
                        maybeRemoveImport("org.assertj.core.data.Percentage.withPercentage");
                        if (after == null) {
                            after = JavaTemplate.builder(
                                            "#{bigDecimalAssert:any(org.assertj.core.api.AbstractBigDecimalAssert<?>)}.isNotEqualByComparingTo(#{other:any(java.math.BigDecimal)})").bindType("org.assertj.core.api.AbstractBigDecimalAssert<?>").javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3")).build();
                        }

                        return embed(after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)), getCursor(), ctx, AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
                    }
                    // No match, so traversal continues into nested expressions.
                    return super.visitMethodInvocation(elem, ctx);
                }
            };
            // Same gating as the equality recipe, except that it requires `isNotCloseTo` to be
            // used rather than `isCloseTo`.
            return Preconditions.check(Preconditions.and(new UsesType<>("java.math.BigDecimal", true), new UsesType<>("org.assertj.core.api.AbstractBigDecimalAssert", true), new UsesMethod<>("org.assertj.core.api.AbstractBigDecimalAssert isNotCloseTo(..)", true), Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)), Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)), Preconditions.or(new UsesMethod<>("org.assertj.core.data.Offset offset(..)", true), new UsesMethod<>("org.assertj.core.data.Percentage withPercentage(..)", true))), visitor);
        }
    }
}
