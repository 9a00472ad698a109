package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RewriteTest;

final class JdkRulesRecipesTest implements RewriteTest {
  @Test
  void collectionRules() {
    rewriteRun(
        spec -> spec.recipe(new CollectionRulesRecipes()),
        java(
            """
            import java.util.List;
            import java.util.NavigableSet;
            import java.util.Optional;

            class A {
                boolean m(List<String> list) {
                    return list.size() == 0;
                }

                Optional<String> n(NavigableSet<String> s) {
                    return s.isEmpty() ? Optional.empty() : Optional.of(s.pollFirst());
                }

                Optional<String> o(NavigableSet<String> s) {
                    return s.isEmpty() ? Optional.empty() : Optional.ofNullable(s.pollFirst());
                }
            }
            """,
            """
            import java.util.List;
            import java.util.NavigableSet;
            import java.util.Optional;

            class A {
                boolean m(List<String> list) {
                    return list.isEmpty();
                }

                Optional<String> n(NavigableSet<String> s) {
                    return Optional.ofNullable(s.pollFirst());
                }

                Optional<String> o(NavigableSet<String> s) {
                    return Optional.ofNullable(s.pollFirst());
                }
            }
            """));
  }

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
