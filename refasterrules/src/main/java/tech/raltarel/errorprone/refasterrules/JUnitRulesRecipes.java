/*
 * Rewrites calls to JUnit's `Arguments.of(...)` into `Arguments.arguments(...)` with the same
 * arguments, packaged as an OpenRewrite recipe. The outer recipe only names itself and lists the
 * nested recipe. The nested recipe's visitor checks each method invocation against a `before`
 * template and replaces each match with an `after` template. Both templates are built on first
 * need and reused. The result is then embedded with shortened names and a static import, and the
 * visitor runs only in sources that pass the precondition check.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES;
import static org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;
import org.openrewrite.java.tree.J;

/**
 * Refaster rules related to JUnit expressions and statements.
 *
 * @see <a href="https://error-prone.raltarel.tech/refasterrules/JUnitRules">Refaster rules
 *     collection documentation</a>
 */
public class JUnitRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`JUnitRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return """
    Refaster rules related to JUnit expressions and statements.
    [Source](https://error-prone.raltarel.tech/refasterrules/JUnitRules).""";
  }

  /**
   * A fresh nested recipe instance is created on every call; the list holds just this one recipe.
   */
  @Override
  public List<Recipe> getRecipeList() {
    return Arrays.asList(new ArgumentsEnumerationRecipe());
  }

 /**
 * OpenRewrite recipe that mirrors {@code JUnitRules.ArgumentsEnumeration}.
 */
@NullMarked
public static class ArgumentsEnumerationRecipe extends Recipe {

  @Override
  public String getDisplayName() {
    return "Refaster template `JUnitRules.ArgumentsEnumeration`";
  }

  @Override
  public String getDescription() {
    return "Prefer `Arguments#arguments(Object...)` over less idiomatic alternatives.";
  }

  /**
   * The suppression covers the two template fields, which stay null until the first visit assigns
   * them.
   */
  @SuppressWarnings({"NullAway.Init"})
  @Override
  public TreeVisitor<?, ExecutionContext> getVisitor() {
   JavaVisitor<ExecutionContext> rawVisitor =
        new AbstractRefasterJavaVisitor() {
          // Both templates live on the visitor instance so each is parsed once and reused for
          // every later invocation it visits.
          JavaTemplate before;
          JavaTemplate after;

          @Override
          public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext ctx) {
            // Building is deferred to here because the parser's classpath is loaded from the `ctx`
            // resource `junit-jupiter-params-6`, which is only available during a visit.
            if (before == null) {
              before =
                  JavaTemplate.builder("org.junit.jupiter.params.provider.Arguments.of(#{arguments:anyArray(T)})")
                      .bindType("org.junit.jupiter.params.provider.Arguments")
                      .genericTypes("T")
                      .javaParser(
                          JavaParser.fromJavaVersion()
                              .classpathFromResources(ctx, "junit-jupiter-params-6"))
                      .build();
            }

            // On a match, the whole varargs list of the `of` call is captured as parameter 0,
            // whatever its element type `T`.
            var matcher = before.matcher(getCursor());
            if (matcher.find()) {

              // `after` is built only once some invocation has matched, so sources without a match
              // never parse it.
              if (after == null) {
                after = JavaTemplate.builder("org.junit.jupiter.params.provider.Arguments.arguments(#{arguments:anyArray(T)})")
                    .bindType("org.junit.jupiter.params.provider.Arguments")
                    .genericTypes("T")
                    .javaParser(
                        JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "junit-jupiter-params-6"))
                    .build();
              }

              // The matched invocation is replaced in place by `arguments(...)` with the captured
              // arguments. `embed` then shortens the fully qualified names and applies the
              // static-import option.
              return embed(
                  after.apply(
                      getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                  getCursor(),
                  ctx,
                  SHORTEN_NAMES,
                  STATIC_IMPORT_ALWAYS);
            }
            // Non-matching invocations fall through to the default traversal, so calls nested in
            // their arguments are still visited.
            return super.visitMethodInvocation(methodInvocation, ctx);
          }
        };

    // The visitor runs only on sources that use the `Arguments` type and its `of` method. Sources
    // that reference Refaster's `BeforeTemplate` or OpenRewrite's `Semantics` type are skipped.
    return Preconditions.check(
        Preconditions.and(
            new UsesType<>("org.junit.jupiter.params.provider.Arguments", true),
            new UsesMethod<>("org.junit.jupiter.params.provider.Arguments of(..)", true),
            Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate",true)),
            Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics",true))
        ),
        rawVisitor);
  }
}

}
