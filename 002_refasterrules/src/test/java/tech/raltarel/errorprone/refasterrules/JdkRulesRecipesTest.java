package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RewriteTest;

final class JdkRulesRecipesTest implements RewriteTest {
  @Test
  void stringBuilderRules() {
    rewriteRun(
        spec -> spec.recipe(new StringBuilderRulesRecipes()),
        java(
            """
            class A {
                void m(StringBuilder sb, String s) {
                    sb.append(s.repeat(3));
                }
            }
            """,
            """
            class A {
                void m(StringBuilder sb, String s) {
                    sb.repeat(s, 3);
                }
            }
            """));
  }
}
