/*
 * Exercises the generated recipes for JDK-centred rule groups, each test feeding one before text
 * through rewriteRun and demanding the exact after text. The class overrides no defaults, so most
 * tests parse with a plain JavaParser. The map-entry and pattern tests build their own parser with
 * the guava-33 resource because their before text imports Guava, and that parser applies only to
 * the run that sets it.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RewriteTest;

final class JdkRulesRecipesTest implements RewriteTest {
  @Test
  void collectionRules() {
    // The first method covers size() == 0. The other two show that an isEmpty guard before
    // pollFirst is dropped whether the non-empty branch used Optional.of or Optional.ofNullable.
    // Both end as Optional.ofNullable(s.pollFirst()), since pollFirst returns null on an empty
    // set.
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
    // sb.append(s.repeat(3)) becomes sb.repeat(s, 3): the string moves into the argument list and
    // the count follows it. The after text compiles only against a JDK whose StringBuilder has
    // repeat(CharSequence, int).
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

  @Test
  void classRules() {
    // A lambda that only forwards to isInstance becomes a method reference, and
    // isAssignableFrom(x.getClass()) becomes isInstance(x).
    rewriteRun(
        spec -> spec.recipe(new ClassRulesRecipes()),
        java(
            """
            import java.util.function.Predicate;

            class A {
                boolean m(Class<String> c, Object x) {
                    Predicate<Object> p = o -> c.isInstance(o);
                    return c.isAssignableFrom(x.getClass());
                }
            }
            """,
            """
            import java.util.function.Predicate;

            class A {
                boolean m(Class<String> c, Object x) {
                    Predicate<Object> p = c::isInstance;
                    return c.isInstance(x);
                }
            }
            """));
  }

  @Test
  void comparatorRules() {
    // Passing naturalOrder() to Collections.sort is dropped in favour of the one-argument sort,
    // and Collections.reverseOrder() moves to Comparator.reverseOrder(). The imports stay the same
    // because all three types are still used.
    rewriteRun(
        spec -> spec.recipe(new ComparatorRulesRecipes()),
        java(
            """
            import java.util.Collections;
            import java.util.Comparator;
            import java.util.List;

            class A {
                Comparator<String> m(List<String> l) {
                    Collections.sort(l, Comparator.naturalOrder());
                    return Collections.reverseOrder();
                }
            }
            """,
            """
            import java.util.Collections;
            import java.util.Comparator;
            import java.util.List;

            class A {
                Comparator<String> m(List<String> l) {
                    Collections.sort(l);
                    return Comparator.reverseOrder();
                }
            }
            """));
  }

  @Test
  void dequeRules() {
    // Stack-style calls on a Deque are replaced by their explicit-end names: push by addFirst and
    // peek by peekFirst.
    rewriteRun(
        spec -> spec.recipe(new DequeRulesRecipes()),
        java(
            """
            import java.util.Deque;

            class A {
                String m(Deque<String> d) {
                    d.push("a");
                    return d.peek();
                }
            }
            """,
            """
            import java.util.Deque;

            class A {
                String m(Deque<String> d) {
                    d.addFirst("a");
                    return d.peekFirst();
                }
            }
            """));
  }

  @Test
  void equalityRules() {
    // Double negation is removed and a negated == becomes !=. The before text uses booleans, so
    // both rewrites are checked on boolean operands only.
    rewriteRun(
        spec -> spec.recipe(new EqualityRulesRecipes()),
        java(
            """
            class A {
                void m(boolean a, boolean b) {
                    boolean x = !!a;
                    boolean y = !(a == b);
                }
            }
            """,
            """
            class A {
                void m(boolean a, boolean b) {
                    boolean x = a;
                    boolean y = a != b;
                }
            }
            """));
  }

  @Test
  void fileRules() {
    // A round trip through toFile().toPath() reduces to p itself, and getParent().resolve becomes
    // resolveSibling with the same argument.
    rewriteRun(
        spec -> spec.recipe(new FileRulesRecipes()),
        java(
            """
            import java.nio.file.Path;

            class A {
                void m(Path p) {
                    Path a = p.toFile().toPath();
                    Path b = p.getParent().resolve("x");
                }
            }
            """,
            """
            import java.nio.file.Path;

            class A {
                void m(Path p) {
                    Path a = p;
                    Path b = p.resolveSibling("x");
                }
            }
            """));
  }

  @Test
  void mapEntryRules() {
    // This spec sets both the recipe and a Guava parser, since Maps.immutableEntry must resolve.
    // The expected result drops the Guava import and replaces immutableEntry with Map.entry. It
    // also turns Comparator.comparing(Map.Entry::getValue) into a statically imported
    // comparingByValue().
    rewriteRun(
        spec ->
            spec.recipe(new MapEntryRulesRecipes())
                .parser(
                    JavaParser.fromJavaVersion()
                        .classpathFromResources(new InMemoryExecutionContext(), "guava-33")),
        java(
            """
            import com.google.common.collect.Maps;
            import java.util.Comparator;
            import java.util.Map;

            class A {
                Map.Entry<String, Integer> m(String k, Integer v) {
                    Comparator<Map.Entry<String, Integer>> c = Comparator.comparing(Map.Entry::getValue);
                    return Maps.immutableEntry(k, v);
                }
            }
            """,
            """
            import java.util.Comparator;
            import java.util.Map;

            import static java.util.Map.Entry.comparingByValue;

            class A {
                Map.Entry<String, Integer> m(String k, Integer v) {
                    Comparator<Map.Entry<String, Integer>> c = comparingByValue();
                    return Map.entry(k, v);
                }
            }
            """));
  }

  @Test
  void mapRules() {
    // The same view-to-container reductions as the multimap test, here for java.util.Map:
    // keySet().isEmpty() and values().size().
    rewriteRun(
        spec -> spec.recipe(new MapRulesRecipes()),
        java(
            """
            import java.util.Map;

            class A {
                void m(Map<String, Integer> m) {
                    boolean a = m.keySet().isEmpty();
                    int b = m.values().size();
                }
            }
            """,
            """
            import java.util.Map;

            class A {
                void m(Map<String, Integer> m) {
                    boolean a = m.isEmpty();
                    int b = m.size();
                }
            }
            """));
  }

  @Test
  void nullRules() {
    // Comparisons with null on the left are flipped so the variable comes first, for both == and
    // !=.
    rewriteRun(
        spec -> spec.recipe(new NullRulesRecipes()),
        java(
            """
            class A {
                void m(String s) {
                    boolean a = null == s;
                    boolean b = null != s;
                }
            }
            """,
            """
            class A {
                void m(String s) {
                    boolean a = s == null;
                    boolean b = s != null;
                }
            }
            """));
  }

  @Test
  void patternRules() {
    // Guava's Predicates.contains with a Pattern becomes p.asPredicate(). containsPattern with a
    // string is first compiled through Pattern.compile. The Guava import disappears once neither
    // call remains.
    rewriteRun(
        spec ->
            spec.recipe(new PatternRulesRecipes())
                .parser(
                    JavaParser.fromJavaVersion()
                        .classpathFromResources(new InMemoryExecutionContext(), "guava-33")),
        java(
            """
            import com.google.common.base.Predicates;
            import java.util.regex.Pattern;
            import java.util.stream.Stream;

            class A {
                void m(Stream<String> s, Pattern p) {
                    s.filter(Predicates.contains(p));
                    s.filter(Predicates.containsPattern("a"));
                }
            }
            """,
            """
            import java.util.regex.Pattern;
            import java.util.stream.Stream;

            class A {
                void m(Stream<String> s, Pattern p) {
                    s.filter(p.asPredicate());
                    s.filter(Pattern.compile("a").asPredicate());
                }
            }
            """));
  }
}
