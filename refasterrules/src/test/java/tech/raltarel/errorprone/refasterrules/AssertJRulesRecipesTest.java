/*
 * Checks a set of OpenRewrite recipes for AssertJ assertions: each test runs one recipe on a small
 * class and expects the exact source text after rewriting. Every test shares the parser set up in
 * defaults, which gives the sources the AssertJ types. The expected texts also fix how imports
 * change, such as an added Assertions import with qualified calls, or an import dropped once
 * nothing uses it.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

final class AssertJRulesRecipesTest implements RewriteTest {
  /**
   * Runs before each test's own spec; the resource name assertj-core-3 selects the AssertJ classes
   * that the parser puts on the classpath of the test sources.
   */
  @Override
  public void defaults(RecipeSpec spec) {
    spec.parser(
        JavaParser.fromJavaVersion()
            .classpathFromResources(new InMemoryExecutionContext(), "assertj-core-3"));
  }

  @Test
  void assertJEnumerableRules() {
    // Three size checks: hasSizeGreaterThan(0) becomes isNotEmpty(), size().isEqualTo(3) becomes
    // hasSize(3), and hasSize(o.size()) becomes hasSameSizeAs(o).
    rewriteRun(
        spec -> spec.recipe(new AssertJEnumerableRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.util.List;

            class A {
                void m(List<String> l, List<String> o) {
                    assertThat(l).hasSizeGreaterThan(0);
                    assertThat(l).size().isEqualTo(3);
                    assertThat(l).hasSize(o.size());
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.util.List;

            class A {
                void m(List<String> l, List<String> o) {
                    assertThat(l).isNotEmpty();
                    assertThat(l).hasSize(3);
                    assertThat(l).hasSameSizeAs(o);
                }
            }
            """));
  }

  @Test
  void assertJFileRules() {
    // The expected output keeps the static import but adds an import of Assertions and writes each
    // rewritten call as Assertions.assertThat; f.exists() checked true becomes exists(), a null
    // parent becomes hasNoParent(), and a parent equal to "dir" becomes hasParent("dir").
    rewriteRun(
        spec -> spec.recipe(new AssertJFileRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.io.File;

            class A {
                void m(File f) {
                    assertThat(f.exists()).isTrue();
                    assertThat(f.getParent()).isNull();
                    assertThat(f.getParent()).isEqualTo("dir");
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.io.File;

            import org.assertj.core.api.Assertions;

            class A {
                void m(File f) {
                    Assertions.assertThat(f).exists();
                    Assertions.assertThat(f).hasNoParent();
                    Assertions.assertThat(f).hasParent("dir");
                }
            }
            """));
  }

  @Test
  void assertJIterableRules() {
    // Boolean checks on collection methods become assertions on the collection: c.isEmpty()
    // checked true becomes isEmpty(), and c.contains(s) checked false becomes doesNotContain(s),
    // with imports unchanged.
    rewriteRun(
        spec -> spec.recipe(new AssertJIterableRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.util.Collection;

            class A {
                void m(Collection<String> c, String s) {
                    assertThat(c.isEmpty()).isTrue();
                    assertThat(c.contains(s)).isFalse();
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.util.Collection;

            class A {
                void m(Collection<String> c, String s) {
                    assertThat(c).isEmpty();
                    assertThat(c).doesNotContain(s);
                }
            }
            """));
  }

  @Test
  void assertJIteratorRules() {
    // it.hasNext() checked true becomes hasNext(), and checked false becomes isExhausted().
    rewriteRun(
        spec -> spec.recipe(new AssertJIteratorRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.util.Iterator;

            class A {
                void m(Iterator<String> it) {
                    assertThat(it.hasNext()).isTrue();
                    assertThat(it.hasNext()).isFalse();
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.util.Iterator;

            class A {
                void m(Iterator<String> it) {
                    assertThat(it).hasNext();
                    assertThat(it).isExhausted();
                }
            }
            """));
  }

  @Test
  void assertJMapRules() {
    // map.isEmpty() and map.containsKey(k) asserted true become isEmpty() and containsKey(k) on
    // the map itself.
    rewriteRun(
        spec -> spec.recipe(new AssertJMapRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.util.Map;

            class A {
                void m(Map<String, Integer> map, String k) {
                    assertThat(map.isEmpty()).isTrue();
                    assertThat(map.containsKey(k)).isTrue();
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.util.Map;

            class A {
                void m(Map<String, Integer> map, String k) {
                    assertThat(map).isEmpty();
                    assertThat(map).containsKey(k);
                }
            }
            """));
  }

  @Test
  void assertJObjectRules() {
    // Here the expected output places the new Assertions import before the static import, unlike
    // the File and Path cases; equals asserted true becomes isEqualTo(p), and equal hash codes
    // become hasSameHashCodeAs(p).
    rewriteRun(
        spec -> spec.recipe(new AssertJObjectRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(Object o, Object p) {
                    assertThat(o.equals(p)).isTrue();
                    assertThat(o.hashCode()).isEqualTo(p.hashCode());
                }
            }
            """,
            """
            import org.assertj.core.api.Assertions;

            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(Object o, Object p) {
                    Assertions.assertThat(o).isEqualTo(p);
                    Assertions.assertThat(o).hasSameHashCodeAs(p);
                }
            }
            """));
  }

  @Test
  void assertJPathRules() {
    // Files.exists(p) checked true becomes exists(), isAbsolute() checked false becomes
    // isRelative(), and a null getParent() becomes hasNoParentRaw(); the expected output also
    // drops the java.nio.file.Files import, which no call uses any more.
    rewriteRun(
        spec -> spec.recipe(new AssertJPathRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.nio.file.Files;
            import java.nio.file.Path;

            class A {
                void m(Path p) {
                    assertThat(Files.exists(p)).isTrue();
                    assertThat(p.isAbsolute()).isFalse();
                    assertThat(p.getParent()).isNull();
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.nio.file.Path;

            import org.assertj.core.api.Assertions;

            class A {
                void m(Path p) {
                    Assertions.assertThat(p).exists();
                    Assertions.assertThat(p).isRelative();
                    Assertions.assertThat(p).hasNoParentRaw();
                }
            }
            """));
  }

  @Test
  void assertJStreamRules() {
    // findAny() asserted empty becomes isEmpty() on the stream, and count() equal to 3 becomes
    // hasSize(3).
    rewriteRun(
        spec -> spec.recipe(new AssertJStreamRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.util.stream.Stream;

            class A {
                void m(Stream<String> st) {
                    assertThat(st.findAny()).isEmpty();
                    assertThat(st.count()).isEqualTo(3);
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.util.stream.Stream;

            class A {
                void m(Stream<String> st) {
                    assertThat(st).isEmpty();
                    assertThat(st).hasSize(3);
                }
            }
            """));
  }

  @Test
  void assertJStringRules() {
    // isEqualTo("") becomes isEmpty(), and startsWith(t) asserted true becomes startsWith(t) on
    // the string itself, with imports unchanged.
    rewriteRun(
        spec -> spec.recipe(new AssertJStringRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(String s, String t) {
                    assertThat(s).isEqualTo("");
                    assertThat(s.startsWith(t)).isTrue();
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(String s, String t) {
                    assertThat(s).isEmpty();
                    assertThat(s).startsWith(t);
                }
            }
            """));
  }
}
