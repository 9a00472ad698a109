/*
 * Rewrites calls to `WebTestClient.BodyContentSpec#json` that pass no compare flag or a literal
 * boolean into the `json(String, JsonCompareMode)` overload, by exposing two nested recipes
 * through `getRecipeList`. Each nested recipe wraps an `AbstractRefasterJavaVisitor` in
 * preconditions, so it only visits sources that use `BodyContentSpec` and call its `json` method.
 * The visitor tests each method invocation against one or more "before" templates. On a match, it
 * replaces the invocation with an "after" template filled with the captured receiver and JSON
 * string. Templates are built lazily on the first visit and cached in fields of the visitor
 * instance, so later invocations reuse them.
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

/** OpenRewrite recipes for {@link tech.raltarel.errorprone.refasterrules.SpringTestRules}. */
public class SpringTestRulesRecipes extends Recipe {
  /** Instantiates a new instance. */
  public SpringTestRulesRecipes() {}

  @Override
  public String getDisplayName() {
    return "`SpringTestRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to Spring Test expressions and statements.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/SpringTestRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // The two recipes match disjoint argument shapes: lenient matches no flag or `false`, and
    // strict matches `true`. Neither "before" pattern matches a call that already passes a
    // `JsonCompareMode`, so neither recipe rewrites the other's output.
    return Arrays.asList(
        new BodyContentSpecJsonJsonCompareModeLenientRecipe(),
        new BodyContentSpecJsonJsonCompareModeStrictRecipe());
  }

  /**
   * Refaster Template:
   * tech.raltarel.errorprone.refasterrules.SpringTestRules.BodyContentSpecJsonJsonCompareModeLenient
   */
  @NullMarked
  public static class BodyContentSpecJsonJsonCompareModeLenientRecipe extends Recipe {
    /** Instantiates a new instance. */
    public BodyContentSpecJsonJsonCompareModeLenientRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `SpringTestRules.BodyContentSpecJsonJsonCompareModeLenient`";
    }

    @Override
    public String getDescription() {
      return "Prefer `BodyContentSpec#json(String, JsonCompareMode)` with lenient mode over deprecated alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // All four conditions must hold: the source uses the type, it calls `json` with any
      // arguments, and it references neither Refaster's `BeforeTemplate` nor OpenRewrite's
      // `Semantics`. Sources with either of those references are skipped even if they contain a
      // matching call.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>(
                  "org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec",
                  true),
              new UsesMethod<>(
                  "org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec json(..)",
                  true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Matches the one-argument `json(expectedJson)` call; null until the first visited
            // invocation builds it.
            JavaTemplate beforeJsonOnly;
            // Matches `json(expectedJson, false)` only when the second argument is the literal
            // `false`; a boolean variable or expression does not match.
            JavaTemplate beforeJsonFalse;
            // Shared by both match branches: whichever branch matches first builds it, and the
            // other reuses it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              // Built here rather than at construction because the parser classpath is loaded from
              // the `spring-test-7` resources through the execution context, and that context only
              // exists during a visit. Without that classpath, `BodyContentSpec` would not resolve
              // and the typed placeholders could not match.
              if (beforeJsonOnly == null) {
                beforeJsonOnly =
                    JavaTemplate.builder(
                            "#{bodyContentSpec:any(org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec)}.json(#{expectedJson:any(java.lang.String)})")
                        .bindType("org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-test-7"))
                        .build();
              }

              JavaTemplate.Matcher matcher;
              // `find` tests the invocation at the cursor, and parameters come back in placeholder
              // order. For `client.expectBody().json(body)`, `parameter(0)` is
              // `client.expectBody()` and `parameter(1)` is `body`.
              if ((matcher = beforeJsonOnly.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{bodyContentSpec:any(org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec)}.json(#{expectedJson:any(java.lang.String)}, org.springframework.test.json.JsonCompareMode.LENIENT)")
                          .bindType("org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "spring-test-7"))
                          .build();
                }
                // Replaces the whole invocation, so `spec.json(body)` becomes `spec.json(body,
                // JsonCompareMode.LENIENT)`. `SHORTEN_NAMES` turns the fully qualified enum
                // reference into a simple name backed by an import.
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }

              // Only reached when the one-argument pattern did not match, so this template is
              // built on the first invocation that is not a one-argument `json` call.
              if (beforeJsonFalse == null) {
                beforeJsonFalse =
                    JavaTemplate.builder(
                            "#{bodyContentSpec:any(org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec)}.json(#{expectedJson:any(java.lang.String)}, false)")
                        .bindType("org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-test-7"))
                        .build();
              }

              // For example, `spec.json(body, false)` becomes `spec.json(body,
              // JsonCompareMode.LENIENT)`, with the same two captured parameters as the
              // one-argument branch.
              if ((matcher = beforeJsonFalse.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{bodyContentSpec:any(org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec)}.json(#{expectedJson:any(java.lang.String)}, org.springframework.test.json.JsonCompareMode.LENIENT)")
                          .bindType("org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "spring-test-7"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }

              // When neither pattern matches, the superclass visit descends into the invocation's
              // children, so nested calls such as those inside arguments are still examined.
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          });
    }
  }

  /**
   * Refaster Template:
   * tech.raltarel.errorprone.refasterrules.SpringTestRules.BodyContentSpecJsonJsonCompareModeStrict
   */
  @NullMarked
  public static class BodyContentSpecJsonJsonCompareModeStrictRecipe extends Recipe {
    /** Instantiates a new instance. */
    public BodyContentSpecJsonJsonCompareModeStrictRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `SpringTestRules.BodyContentSpecJsonJsonCompareModeStrict`";
    }

    @Override
    public String getDescription() {
      return "Prefer `BodyContentSpec#json(String, JsonCompareMode)` with strict mode over deprecated alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // The conditions are identical to the lenient recipe's; only the "before" pattern and the
      // enum constant differ.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>(
                  "org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec",
                  true),
              new UsesMethod<>(
                  "org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec json(..)",
                  true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              // Matches only when the second argument is the literal `true`. `json(x)` and
              // `json(x, false)` are left to the lenient recipe.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{bodyContentSpec:any(org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec)}.json(#{expectedJson:any(java.lang.String)}, true)")
                        .bindType("org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-test-7"))
                        .build();
              }

              JavaTemplate.Matcher matcher;
              // For example, `spec.json(body, true)` becomes `spec.json(body,
              // JsonCompareMode.STRICT)`: `parameter(0)` is the receiver and `parameter(1)` is the
              // JSON string.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{bodyContentSpec:any(org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec)}.json(#{expectedJson:any(java.lang.String)}, org.springframework.test.json.JsonCompareMode.STRICT)")
                          .bindType("org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "spring-test-7"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }

              // Unmatched invocations fall through to the default traversal so that their children
              // are still visited.
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          });
    }
  }
}
