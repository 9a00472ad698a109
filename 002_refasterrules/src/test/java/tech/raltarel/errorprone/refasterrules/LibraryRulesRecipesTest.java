package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RewriteTest;

final class LibraryRulesRecipesTest implements RewriteTest {
  @Test
  void jUnitRules() {
    rewriteRun(
        spec ->
            spec.recipe(new JUnitRulesRecipes())
                .parser(
                    JavaParser.fromJavaVersion()
                        .classpathFromResources(
                            new InMemoryExecutionContext(), "junit-jupiter-params-6")),
        java(
            """
            import org.junit.jupiter.params.provider.Arguments;

            class A {
                Arguments m() {
                    return Arguments.of(1, "a");
                }
            }
            """,
            """
            import org.junit.jupiter.params.provider.Arguments;

            import static org.junit.jupiter.params.provider.Arguments.arguments;

            class A {
                Arguments m() {
                    return arguments(1, "a");
                }
            }
            """));
  }
}
