/*
 * Tests the generated recipes for rules that target third-party libraries. No defaults are set, so
 * each test builds its own parser from one or more named classpath resources matching the
 * libraries its before text imports. Each rewriteRun then runs that recipe and requires the exact
 * after text. The RxJava adapter test is the only one here that also relaxes type validation after
 * the run.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

final class LibraryRulesRecipesTest implements RewriteTest {
  @Test
  void jUnitRules() {
    // Arguments.of becomes the statically imported arguments. The existing Arguments import stays
    // because the return type still names it, and the new static import lands after a blank line.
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

  @Test
  void jackson3Rules() {
    // Both the core and databind resources are listed for the tools.jackson types the sources use.
    // The rules turn get(0).asOptional() into optional(0). They also turn a
    // writeValueAsString-then-readTree round trip into valueToTree(o).
    rewriteRun(
        spec ->
            spec.recipe(new Jackson3RulesRecipes())
                .parser(
                    JavaParser.fromJavaVersion()
                        .classpathFromResources(
                            new InMemoryExecutionContext(), "jackson-core-3", "jackson-databind-3")),
        java(
            """
            import java.util.Optional;
            import tools.jackson.databind.JsonNode;
            import tools.jackson.databind.ObjectMapper;

            class A {
                Optional<JsonNode> m(JsonNode node) {
                    return node.get(0).asOptional();
                }

                JsonNode n(ObjectMapper mapper, Object o) {
                    return mapper.readTree(mapper.writeValueAsString(o));
                }
            }
            """,
            """
            import java.util.Optional;
            import tools.jackson.databind.JsonNode;
            import tools.jackson.databind.ObjectMapper;

            class A {
                Optional<JsonNode> m(JsonNode node) {
                    return node.optional(0);
                }

                JsonNode n(ObjectMapper mapper, Object o) {
                    return mapper.valueToTree(o);
                }
            }
            """));
  }

  @Test
  void micrometerRules() {
    // Guava is on the classpath so the before text resolves. An ImmutableSet or ImmutableList of
    // tags returned as Iterable<Tag> becomes Tags.of with the same arguments, and the Guava
    // imports give way to a Tags import.
    rewriteRun(
        spec ->
            spec.recipe(new MicrometerRulesRecipes())
                .parser(
                    JavaParser.fromJavaVersion()
                        .classpathFromResources(
                            new InMemoryExecutionContext(), "guava-33", "micrometer-core-1")),
        java(
            """
            import com.google.common.collect.ImmutableList;
            import com.google.common.collect.ImmutableSet;
            import io.micrometer.core.instrument.Tag;

            class A {
                Iterable<Tag> m(Tag a) {
                    return ImmutableSet.of(a);
                }

                Iterable<Tag> n(Tag a, Tag b) {
                    return ImmutableList.of(a, b);
                }
            }
            """,
            """
            import io.micrometer.core.instrument.Tag;
            import io.micrometer.core.instrument.Tags;

            class A {
                Iterable<Tag> m(Tag a) {
                    return Tags.of(a);
                }

                Iterable<Tag> n(Tag a, Tag b) {
                    return Tags.of(a, b);
                }
            }
            """));
  }

  @Test
  void rxJava2AdapterRules() {
    // Four resources cover RxJava, Reactor, its RxJava adapter and Reactive Streams. After the
    // recipe runs, method invocations in the rewritten source are not type-checked, while every
    // other category from TypeValidation.all() still is. The expected output replaces each static
    // adapter call with as() on the source value and a fully qualified adapter method reference.
    rewriteRun(
        spec ->
            spec.recipe(new RxJava2AdapterRulesRecipes())
                .parser(
                    JavaParser.fromJavaVersion()
                        .classpathFromResources(
                            new InMemoryExecutionContext(),
                            "rxjava-2",
                            "reactor-core-3",
                            "reactor-adapter-3",
                            "reactive-streams-1"))
                .afterTypeValidationOptions(TypeValidation.all().methodInvocations(false)),
        java(
            """
            import io.reactivex.Single;
            import reactor.adapter.rxjava.RxJava2Adapter;
            import reactor.core.publisher.Mono;

            class A {
                Single<String> m(Mono<String> mono) {
                    return RxJava2Adapter.monoToSingle(mono);
                }

                Mono<String> n(Single<String> single) {
                    return RxJava2Adapter.singleToMono(single);
                }
            }
            """,
            """
            import io.reactivex.Single;
            import reactor.adapter.rxjava.RxJava2Adapter;
            import reactor.core.publisher.Mono;

            class A {
                Single<String> m(Mono<String> mono) {
                    return mono.as(reactor.adapter.rxjava.RxJava2Adapter::monoToSingle);
                }

                Mono<String> n(Single<String> single) {
                    return single.as(reactor.adapter.rxjava.RxJava2Adapter::singleToMono);
                }
            }
            """));
  }

  @Test
  void springTestRules() {
    // json without a strictness flag is expected to become json with LENIENT, and json with true
    // to become json with STRICT, with a JsonCompareMode import added.
    rewriteRun(
        spec ->
            spec.recipe(new SpringTestRulesRecipes())
                .parser(
                    JavaParser.fromJavaVersion()
                        .classpathFromResources(new InMemoryExecutionContext(), "spring-test-7")),
        java(
            """
            import org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec;

            class A {
                void m(BodyContentSpec spec) {
                    spec.json("{}");
                    spec.json("{}", true);
                }
            }
            """,
            """
            import org.springframework.test.json.JsonCompareMode;
            import org.springframework.test.web.reactive.server.WebTestClient.BodyContentSpec;

            class A {
                void m(BodyContentSpec spec) {
                    spec.json("{}", JsonCompareMode.LENIENT);
                    spec.json("{}", JsonCompareMode.STRICT);
                }
            }
            """));
  }

  @Test
  void suggestedFixRules() {
    // A builder that performs a single delete or prefixWith and is then built collapses to the
    // matching static SuggestedFix factory with the same arguments.
    rewriteRun(
        spec ->
            spec.recipe(new SuggestedFixRulesRecipes())
                .parser(
                    JavaParser.fromJavaVersion()
                        .classpathFromResources(
                            new InMemoryExecutionContext(), "error_prone_check_api-2")),
        java(
            """
            import com.google.errorprone.fixes.SuggestedFix;
            import com.sun.source.tree.Tree;

            class A {
                SuggestedFix m(Tree tree) {
                    return SuggestedFix.builder().delete(tree).build();
                }

                SuggestedFix n(Tree tree) {
                    return SuggestedFix.builder().prefixWith(tree, "a").build();
                }
            }
            """,
            """
            import com.google.errorprone.fixes.SuggestedFix;
            import com.sun.source.tree.Tree;

            class A {
                SuggestedFix m(Tree tree) {
                    return SuggestedFix.delete(tree);
                }

                SuggestedFix n(Tree tree) {
                    return SuggestedFix.prefixWith(tree, "a");
                }
            }
            """));
  }
}
