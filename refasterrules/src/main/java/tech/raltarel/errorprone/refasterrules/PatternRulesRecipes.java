/*
 * Rewrites two Guava predicate factories into JDK `Pattern#asPredicate` calls:
 * `Predicates.contains(pattern)` becomes `pattern.asPredicate()`, and
 * `Predicates.containsPattern(regex)` becomes `Pattern.compile(regex).asPredicate()`. The outer
 * recipe does no matching of its own and only groups the two nested recipes through getRecipeList.
 * Each nested recipe builds a fresh visitor in getVisitor and wraps it in Preconditions.check, so
 * it runs only on sources that pass the listed type and method searches. Inside the visitor, a
 * lazily built before template is tried against each method invocation. On a hit, the captured
 * argument is spliced into a lazily built after template that replaces the call.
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

/** `PatternRules` Refaster recipes. */
public class PatternRulesRecipes extends Recipe {
    @Override
    public String getDisplayName() {
        return "`PatternRules` Refaster recipes";
    }

    @Override
    public String getDescription() {
        return "Refaster rules related to expressions dealing with `Pattern`s."
               + "\n[Source](https://error-prone.raltarel.tech/refasterrules/PatternRules).";
    }

    @Override
    public List<Recipe> getRecipeList() {
        // The two children are independent, each with its own precondition and templates, so a
        // source that calls only one of the two Guava methods is rewritten only by the matching
        // child.
        return Arrays.asList(new PatternAsPredicateRecipe(), new PatternCompileAsPredicateRecipe());
    }

    @NullMarked
    public static class PatternAsPredicateRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `PatternRules.PatternAsPredicate`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Pattern#asPredicate()` over non-JDK alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor =
                    new AbstractRefasterJavaVisitor() {
                        // Template for the Guava call, compiled on the first visited invocation
                        // and reused for the life of this visitor instance; getVisitor creates a
                        // new visitor each time, so this cache is not shared between visitors.
                        JavaTemplate before;
                        // Replacement template, built only after the first successful match, so a
                        // source with no match never compiles it.
                        JavaTemplate after;

                        @Override
                        public org.openrewrite.java.tree.J visitMethodInvocation(
                                org.openrewrite.java.tree.J.MethodInvocation elem,
                                ExecutionContext ctx) {
                            // The replacement has type java.util.function.Predicate<String>, not
                            // the Guava Predicate<CharSequence> the original produces, so the call
                            // is rewritten only when isAssignableToTargetType accepts
                            // java.util.function.Predicate; otherwise the invocation is visited
                            // unchanged.
                            if (!isAssignableToTargetType("java.util.function.Predicate")) {
                                return super.visitMethodInvocation(elem, ctx);
                            }
                            if (before == null) {
                                // Parsed with the guava-33 classpath resource so
                                // Predicates.contains and the bound Guava Predicate type resolve
                                // when the template is matched against real code.
                                before =
                                        JavaTemplate.builder(
                                                        "com.google.common.base.Predicates.contains(#{pattern:any(java.util.regex.Pattern)})")
                                                .bindType("com.google.common.base.Predicate<java.lang.CharSequence>")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        ctx, "guava-33"))
                                                .build();
                            }
                            JavaTemplate.Matcher matcher;
                            // The pattern capture accepts any expression of type Pattern, such as
                            // a field, a method call or an inline Pattern.compile(...), and it
                            // becomes matcher.parameter(0).
                            if ((matcher = before.matcher(getCursor())).find()) {
                                // These removals are requested before the replacement is returned;
                                // an import is dropped only once nothing else in the file still
                                // uses it, so other Guava predicate calls in the same file keep
                                // their imports.
                                maybeRemoveImport("com.google.common.base.Predicates");
                                maybeRemoveImport("com.google.common.base.Predicate");
                                if (after == null) {
                                    // Only JDK types appear in this template, so it needs no Guava
                                    // classpath for parsing.
                                    after =
                                            JavaTemplate.builder(
                                                            "#{pattern:any(java.util.regex.Pattern)}.asPredicate()")
                                                    .bindType("java.util.function.Predicate<java.lang.String>")
                                                    .build();
                                }
                                // Example: Predicates.contains(WORDS) becomes WORDS.asPredicate(),
                                // with the original argument expression reused as is. Returning
                                // here without calling super means the arguments of the replaced
                                // call are not visited again in this pass.
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                elem.getCoordinates().replace(),
                                                matcher.parameter(0)),
                                        getCursor(),
                                        ctx,
                                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
                            }
                            // No match, so the visit continues into the invocation's children and
                            // nested calls can still be rewritten.
                            return super.visitMethodInvocation(elem, ctx);
                        }
                    };
            // Every condition must hold for the visitor to run on a file. The file must reference
            // Guava Predicate, Predicates and Pattern, and it must contain a Predicates.contains
            // call. It must also not reference Refaster's BeforeTemplate or the template Semantics
            // type, so files that define such templates are left untouched.
            return Preconditions.check(
                    Preconditions.and(
                            new org.openrewrite.java.search.UsesType<>(
                                    "com.google.common.base.Predicate", true),
                            new org.openrewrite.java.search.UsesType<>(
                                    "com.google.common.base.Predicates", true),
                            new org.openrewrite.java.search.UsesType<>(
                                    "java.util.regex.Pattern", true),
                            new org.openrewrite.java.search.UsesMethod<>(
                                    "com.google.common.base.Predicates contains(..)", true),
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
    public static class PatternCompileAsPredicateRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `PatternRules.PatternCompileAsPredicate`";
        }

        @Override
        public String getDescription() {
            return "Prefer `Pattern#asPredicate()` over non-JDK alternatives.";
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
                            // Same target-type restriction as the sibling recipe: the rewritten
                            // expression is a JDK Predicate<String>, so it is applied only where
                            // isAssignableToTargetType accepts java.util.function.Predicate.
                            if (!isAssignableToTargetType("java.util.function.Predicate")) {
                                return super.visitMethodInvocation(elem, ctx);
                            }
                            if (before == null) {
                                // The regex capture accepts any String expression, not only
                                // literals; the guava-33 classpath resource lets containsPattern
                                // resolve during matching.
                                before =
                                        JavaTemplate.builder(
                                                        "com.google.common.base.Predicates.containsPattern(#{regex:any(java.lang.String)})")
                                                .bindType("com.google.common.base.Predicate<java.lang.CharSequence>")
                                                .javaParser(
                                                        JavaParser.fromJavaVersion()
                                                                .classpathFromResources(
                                                                        ctx, "guava-33"))
                                                .build();
                            }
                            JavaTemplate.Matcher matcher;
                            if ((matcher = before.matcher(getCursor())).find()) {
                                maybeRemoveImport("com.google.common.base.Predicate");
                                maybeRemoveImport("com.google.common.base.Predicates");
                                // Also covers the static-import form, so a file that calls
                                // containsPattern(...) unqualified has that import dropped once it
                                // is unused.
                                maybeRemoveImport(
                                        "com.google.common.base.Predicates.containsPattern");
                                if (after == null) {
                                    // Example: Predicates.containsPattern("^a+$") becomes
                                    // Pattern.compile("^a+$").asPredicate(), with the regex
                                    // expression from matcher.parameter(0) placed inside compile.
                                    after =
                                            JavaTemplate.builder(
                                                            "java.util.regex.Pattern.compile(#{regex:any(java.lang.String)}).asPredicate()")
                                                    .bindType("java.util.function.Predicate<java.lang.String>")
                                                    .build();
                                }
                                return embed(
                                        after.apply(
                                                getCursor(),
                                                elem.getCoordinates().replace(),
                                                matcher.parameter(0)),
                                        getCursor(),
                                        ctx,
                                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
                            }
                            return super.visitMethodInvocation(elem, ctx);
                        }
                    };
            // Unlike the sibling recipe, this gate requires neither Predicates nor Pattern as
            // types. It needs only Guava Predicate and a Predicates.containsPattern call, plus the
            // same exclusions of files that reference BeforeTemplate or Semantics.
            return Preconditions.check(
                    Preconditions.and(
                            new org.openrewrite.java.search.UsesType<>(
                                    "com.google.common.base.Predicate", true),
                            new org.openrewrite.java.search.UsesMethod<>(
                                    "com.google.common.base.Predicates containsPattern(..)", true),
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
