/*
 * Verifies the generated recipes for Guava collection and Preconditions rules by running each
 * recipe over a before text and requiring the exact after text. The guava-33 classpath resource is
 * set once in defaults so every source can resolve com.google.common types; each test then
 * supplies only its recipe. Imports left unused by a rewrite are expected to disappear, as the
 * Tables, Comparator and Preconditions cases show.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

final class GuavaRulesRecipesTest implements RewriteTest {
  @Override
  public void defaults(RecipeSpec spec) {
    // The Guava types in every test source of this class resolve only through this resource, so it
    // must be present on the test classpath.
    spec.parser(
        JavaParser.fromJavaVersion()
            .classpathFromResources(new InMemoryExecutionContext(), "guava-33"));
  }

  @Test
  void immutableMultisetRules() {
    // Both construction forms are covered. A constructor call on the nested Builder becomes the
    // static builder(). A builder built with no elements becomes of(), and the explicit <String>
    // type witness is not kept.
    rewriteRun(
        spec -> spec.recipe(new ImmutableMultisetRulesRecipes()),
        java(
            """
            import com.google.common.collect.ImmutableMultiset;

            class A {
                void m() {
                    ImmutableMultiset.Builder<String> b = new ImmutableMultiset.Builder<>();
                    ImmutableMultiset<String> s = ImmutableMultiset.<String>builder().build();
                }
            }
            """,
            """
            import com.google.common.collect.ImmutableMultiset;

            class A {
                void m() {
                    ImmutableMultiset.Builder<String> b = ImmutableMultiset.builder();
                    ImmutableMultiset<String> s = ImmutableMultiset.of();
                }
            }
            """));
  }

  @Test
  void immutableSetMultimapRules() {
    // A one-entry builder chain becomes of("k", 1), and copyOf over the entries() view becomes
    // copyOf on the multimap itself.
    rewriteRun(
        spec -> spec.recipe(new ImmutableSetMultimapRulesRecipes()),
        java(
            """
            import com.google.common.collect.ImmutableSetMultimap;
            import com.google.common.collect.Multimap;

            class A {
                void m(Multimap<String, Integer> mm) {
                    ImmutableSetMultimap<String, Integer> a = ImmutableSetMultimap.<String, Integer>builder().put("k", 1).build();
                    ImmutableSetMultimap<String, Integer> b = ImmutableSetMultimap.copyOf(mm.entries());
                }
            }
            """,
            """
            import com.google.common.collect.ImmutableSetMultimap;
            import com.google.common.collect.Multimap;

            class A {
                void m(Multimap<String, Integer> mm) {
                    ImmutableSetMultimap<String, Integer> a = ImmutableSetMultimap.of("k", 1);
                    ImmutableSetMultimap<String, Integer> b = ImmutableSetMultimap.copyOf(mm);
                }
            }
            """));
  }

  @Test
  void immutableSortedMapRules() {
    // Comparator.naturalOrder() is dropped from both copyOf and the collector. The Comparator
    // import therefore goes away, while toImmutableSortedMap becomes a static import placed after
    // the regular imports.
    rewriteRun(
        spec -> spec.recipe(new ImmutableSortedMapRulesRecipes()),
        java(
            """
            import com.google.common.collect.ImmutableSortedMap;
            import java.util.Comparator;
            import java.util.Map;
            import java.util.function.Function;
            import java.util.stream.Collector;

            class A {
                void m(Map<String, Integer> map, Function<String, String> kf, Function<String, Integer> vf) {
                    ImmutableSortedMap<String, Integer> a = ImmutableSortedMap.copyOf(map, Comparator.naturalOrder());
                    Collector<String, ?, ImmutableSortedMap<String, Integer>> c = ImmutableSortedMap.toImmutableSortedMap(Comparator.naturalOrder(), kf, vf);
                }
            }
            """,
            """
            import com.google.common.collect.ImmutableSortedMap;
            import java.util.Map;
            import java.util.function.Function;
            import java.util.stream.Collector;

            import static com.google.common.collect.ImmutableSortedMap.toImmutableSortedMap;

            class A {
                void m(Map<String, Integer> map, Function<String, String> kf, Function<String, Integer> vf) {
                    ImmutableSortedMap<String, Integer> a = ImmutableSortedMap.copyOf(map);
                    Collector<String, ?, ImmutableSortedMap<String, Integer>> c = toImmutableSortedMap(kf, vf);
                }
            }
            """));
  }

  @Test
  void immutableTableRules() {
    // Two rules meet in one method. put with an immutableCell wrapper becomes the three-argument
    // put, which removes the Tables import, and build becomes buildOrThrow.
    rewriteRun(
        spec -> spec.recipe(new ImmutableTableRulesRecipes()),
        java(
            """
            import com.google.common.collect.ImmutableTable;
            import com.google.common.collect.Tables;

            class A {
                ImmutableTable<String, String, Integer> m(ImmutableTable.Builder<String, String, Integer> b) {
                    b.put(Tables.immutableCell("r", "c", 1));
                    return b.build();
                }
            }
            """,
            """
            import com.google.common.collect.ImmutableTable;

            class A {
                ImmutableTable<String, String, Integer> m(ImmutableTable.Builder<String, String, Integer> b) {
                    b.put("r", "c", 1);
                    return b.buildOrThrow();
                }
            }
            """));
  }

  @Test
  void multimapRules() {
    // Queries on the keySet() or values() views are replaced by the same query on the multimap:
    // emptiness through isEmpty and the value count through size.
    rewriteRun(
        spec -> spec.recipe(new MultimapRulesRecipes()),
        java(
            """
            import com.google.common.collect.Multimap;

            class A {
                void m(Multimap<String, Integer> mm) {
                    boolean b = mm.keySet().isEmpty();
                    int i = mm.values().size();
                }
            }
            """,
            """
            import com.google.common.collect.Multimap;

            class A {
                void m(Multimap<String, Integer> mm) {
                    boolean b = mm.isEmpty();
                    int i = mm.size();
                }
            }
            """));
  }

  @Test
  void preconditionsRules() {
    // Both the one- and two-argument checkNotNull forms map to the matching Objects.requireNonNull
    // overload, with the message kept as the second argument. The Guava import is swapped for
    // java.util.Objects.
    rewriteRun(
        spec -> spec.recipe(new PreconditionsRulesRecipes()),
        java(
            """
            import com.google.common.base.Preconditions;

            class A {
                void m(String s) {
                    String a = Preconditions.checkNotNull(s);
                    String b = Preconditions.checkNotNull(s, "msg");
                }
            }
            """,
            """
            import java.util.Objects;

            class A {
                void m(String s) {
                    String a = Objects.requireNonNull(s);
                    String b = Objects.requireNonNull(s, "msg");
                }
            }
            """));
  }
}
