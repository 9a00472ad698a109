/*
 * Bundles eleven OpenRewrite recipes that rewrite conversions between RxJava 2 types and Reactor
 * types into a call chain ending in `.as(RxJava2Adapter::…)`, and exposes them together through
 * the outer recipe's getRecipeList. Each nested recipe's getVisitor builds a visitor over method
 * invocations that keeps its JavaTemplate patterns in fields and builds each one lazily on first
 * use. The visitor tries its before patterns in a fixed order; on the first match it replaces the
 * whole invocation with the after pattern filled with the captured expressions.
 * Preconditions.check wraps every visitor so it runs only on a source file that references the
 * involved types and methods and that does not reference Refaster's BeforeTemplate annotation or
 * OpenRewrite's Semantics type. Within one visitor instance, each template field is assigned at
 * most once and then reused for every later invocation in the traversal.
 */
package tech.raltarel.errorprone.refasterrules;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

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

/**
 * A collection of Refaster templates related to expressions dealing with {@code RxJava2Adapter}.
 */
public class RxJava2AdapterRulesRecipes extends Recipe {
  /** Instantiates a new instance of this recipe. */
  public RxJava2AdapterRulesRecipes() {}

  /**
   * Name under which the outer recipe is listed; it names the whole rule group rather than any
   * single rewrite.
   */
  @Override
  public String getDisplayName() {
    return "`RxJava2AdapterRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The text is built from two literals joined by a newline: a summary sentence first, then a
    // reference line on its own line.
    return "Refaster rules related to expressions dealing with `RxJava2Adapter`.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/RxJava2AdapterRules).";
  }

  @SuppressWarnings("deprecation")
  @Override
  public List<Recipe> getRecipeList() {
    // Builds a new fixed-size list of eleven new sub-recipe instances on every call; Arrays.asList
    // rejects add and remove. The order here is the order in which OpenRewrite runs the
    // sub-recipes, so an earlier rewrite is already in place when a later one visits the same
    // file.
    return Arrays.asList(
        new CompletableAsRxJava2AdapterCompletableToMonoRecipe(),
        new FlowableAsRxJava2AdapterFlowableToFluxRecipe(),
        new FluxAsRxJava2AdapterFluxToFlowableRecipe(),
        new FluxAsRxJava2AdapterFluxToObservableRecipe(),
        new MaybeAsRxJava2AdapterMaybeToMonoRecipe(),
        new MonoAsRxJava2AdapterMonoToCompletableRecipe(),
        new MonoAsRxJava2AdapterMonoToFlowableRecipe(),
        new MonoAsRxJava2AdapterMonoToMaybeRecipe(),
        new MonoAsRxJava2AdapterMonoToSingleRecipe(),
        new ObservableToFlowableAsRxJava2AdapterFlowableToFluxRecipe(),
        new SingleAsRxJava2AdapterSingleToMonoRecipe());
  }

  /**
   * Prefer {@code RxJava2Adapter#completableToMono(Completable)} over less idiomatic alternatives.
   */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class CompletableAsRxJava2AdapterCompletableToMonoRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public CompletableAsRxJava2AdapterCompletableToMonoRecipe() {}

    // Display and description strings are plain constants; nothing in the matching depends on
    // them.
    @Override
    public String getDisplayName() {
      return "Refaster template `RxJava2AdapterRules.CompletableAsRxJava2AdapterCompletableToMono`";
    }

    @Override
    public String getDescription() {
      return "Prefer `RxJava2Adapter#completableToMono(Completable)` over less idiomatic"
          + " alternatives.";
    }

    // Among the nested recipes in this file, only this one overrides getTags.
    @Override
    public Set<String> getTags() {
      // Collections.singleton gives an immutable set holding exactly one tag string, so callers
      // can't add tags to it.
      return Collections.singleton("RSPEC-S4968");
    }

    // Each call returns a new visitor whose template fields start out null, so templates are never
    // shared between visitor instances.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // An anonymous subclass is used so the template fields live alongside the one overridden
      // visit method and persist across every invocation this visitor sees.
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // Pattern for a direct static call, e.g. `RxJava2Adapter.completableToMono(c)` with
            // `c` any Completable-typed expression.
            JavaTemplate before$0;
            // Pattern for the method-reference form, e.g.
            // `c.to(RxJava2Adapter::completableToMono)`.
            JavaTemplate before$1;
            // Single replacement shape shared by both patterns, e.g.
            // `c.as(RxJava2Adapter::completableToMono)`; whichever branch first matches builds it,
            // and the other branch reuses it.
            JavaTemplate after;

            // Called for every method invocation in the tree. It tries before$0, then before$1,
            // and the first match returns the rewritten tree; later patterns are not tried for
            // that node.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Building is deferred to the first visit because classpathFromResources needs the
              // ExecutionContext, which only arrives as a visit argument, and so that files where
              // this code never runs pay no parsing cost.
              if (before$0 == null) {
                // The `#{source:any(io.reactivex.Completable)}` placeholder captures any
                // expression of type Completable, and bindType requires the whole matched
                // expression to have type `Mono<? extends Void>`. The pattern is parsed against
                // four classpath resources covering Reactive Streams, the Reactor adapter, Reactor
                // core and RxJava 2.
                before$0 =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.completableToMono(#{source:any(io.reactivex.Completable)})")
                        .bindType("reactor.core.publisher.Mono<? extends java.lang.Void>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // One matcher variable serves both attempts; each `if` reassigns it before use, so a
              // failed first attempt leaves nothing behind for the second.
              JavaTemplate.Matcher matcher;
              // find tests the node under the current cursor, which is the invocation passed in as
              // elem, against the static-call pattern.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // The replacement template is built only once some invocation has matched, so a
                // file with no match never parses it.
                if (after == null) {
                  // The replacement is parsed with only two classpath resources, fewer than the
                  // four used for the patterns.
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Completable)}.as(reactor.adapter.rxjava.RxJava2Adapter::completableToMono)")
                          .bindType("reactor.core.publisher.Mono<? extends java.lang.Void>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {"reactor-adapter-3", "rxjava-2"}))
                          .build();
                }
                // apply substitutes matcher.parameter(0), the captured Completable expression,
                // into the after template and replaces all of elem. For example,
                // `RxJava2Adapter.completableToMono(getJob())` becomes
                // `getJob().as(RxJava2Adapter::completableToMono)`. SHORTEN_NAMES asks embed to
                // shorten the fully qualified names written in the template text. This path
                // returns without calling super, so this call does not descend into the replaced
                // node.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Reached only when the static-call pattern did not match; the second template is
              // built on the first such miss and cached like the first.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "#{source:any(io.reactivex.Completable)}.to(reactor.adapter.rxjava.RxJava2Adapter::completableToMono)")
                        .bindType("reactor.core.publisher.Mono<? extends java.lang.Void>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `c.to(RxJava2Adapter::completableToMono)`; the captured receiver `c`
              // becomes parameter 0.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                // after may already exist if an earlier invocation matched before$0, in which case
                // it is reused rather than rebuilt.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Completable)}.as(reactor.adapter.rxjava.RxJava2Adapter::completableToMono)")
                          .bindType("reactor.core.publisher.Mono<? extends java.lang.Void>")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {"reactor-adapter-3", "rxjava-2"}))
                          .build();
                }
                // For `c.to(RxJava2Adapter::completableToMono)` the result is
                // `c.as(RxJava2Adapter::completableToMono)`; only the method name on the receiver
                // changes.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // No pattern matched, so the default traversal continues into the receiver and
              // arguments, letting nested invocations get their own match attempt.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The visitor runs only when every entry of the `and` holds for the file. The file must
      // reference Completable, RxJava2Adapter and Mono, must reference neither BeforeTemplate nor
      // Semantics, and must call either `Completable.to` or `RxJava2Adapter.completableToMono`;
      // these two calls are exactly the entry points of the two patterns. A file that declares
      // Refaster templates through BeforeTemplate is therefore skipped, even if it contains text
      // that would match.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Completable", true),
                (TreeVisitor) new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Mono", true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true)),
                Preconditions.or(
                    new TreeVisitor[] {
                      (TreeVisitor) new UsesMethod("io.reactivex.Completable to(..)", true),
                      (TreeVisitor)
                          new UsesMethod(
                              "reactor.adapter.rxjava.RxJava2Adapter"
                                  + " completableToMono(..)",
                              true)
                    })
              }),
          o);
    }
  }

  /** Prefer {@code RxJava2Adapter#flowableToFlux(Flowable)} over less idiomatic alternatives. */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class FlowableAsRxJava2AdapterFlowableToFluxRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public FlowableAsRxJava2AdapterFlowableToFluxRecipe() {}

    // The display name and description below mirror the rule this recipe applies; matching uses
    // only the templates in getVisitor.
    @Override
    public String getDisplayName() {
      return "Refaster template `RxJava2AdapterRules.FlowableAsRxJava2AdapterFlowableToFlux`";
    }

    @Override
    public String getDescription() {
      return "Prefer `RxJava2Adapter#flowableToFlux(Flowable)` over less idiomatic alternatives.";
    }

    // Builds a new visitor with five lazily built patterns and one shared replacement.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // All five patterns collapse to the same replacement, so the visitor keeps a single after
      // field.
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // Matches `Flux.from(f)` where `f` is a Flowable.
            JavaTemplate before$0;
            // Matches `f.to(Flux::from)`.
            JavaTemplate before$1;
            // Matches `f.as(Flux::from)`; it differs from the replacement only in the method
            // reference, so the replacement `f.as(RxJava2Adapter::flowableToFlux)` does not fit
            // this pattern.
            JavaTemplate before$2;
            // Matches `RxJava2Adapter.flowableToFlux(f)`.
            JavaTemplate before$3;
            // Matches `f.to(RxJava2Adapter::flowableToFlux)`.
            JavaTemplate before$4;
            // Target shape `f.as(RxJava2Adapter::flowableToFlux)`.
            JavaTemplate after;

            // Tries the five patterns in field order, 0 through 4, stopping at the first match;
            // the order only decides which pattern is reported as matched, since all produce the
            // same output.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // genericTypes("T") declares the type variable used in `Flowable<T>` and `Flux<T>`,
              // so one pattern covers every element type, with the input and the result named by
              // the same T.
              if (before$0 == null) {
                // bindType `Flux<T>` requires the matched expression to be typed as a Flux of the
                // same element type T as the captured Flowable.
                before$0 =
                    JavaTemplate.builder(
                            "reactor.core.publisher.Flux.from(#{source:any(io.reactivex.Flowable<T>)})")
                        .bindType("reactor.core.publisher.Flux<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // A hit means elem is a `Flux.from` call whose argument is a Flowable; the argument
              // expression is captured as parameter 0.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // The replacement is parsed against three resources and omits reactor-core, unlike
                // the four used for the patterns.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Flowable<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::flowableToFlux)")
                          .bindType("reactor.core.publisher.Flux<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "rxjava-2"
                                      }))
                          .build();
                }
                // For example `Flux.from(events)` becomes
                // `events.as(RxJava2Adapter::flowableToFlux)`, keeping the argument expression as
                // written.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Built only after the first pattern has missed on some invocation.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "#{source:any(io.reactivex.Flowable<T>)}.to(reactor.core.publisher.Flux::from)")
                        .bindType("reactor.core.publisher.Flux<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches a Flowable's `to` call given exactly `Flux::from`; any other function
              // passed to `to` fails the match and falls through.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                // Reuses the replacement if any earlier branch or earlier invocation has already
                // built it.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Flowable<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::flowableToFlux)")
                          .bindType("reactor.core.publisher.Flux<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "rxjava-2"
                                      }))
                          .build();
                }
                // `f.to(Flux::from)` is rewritten to `f.as(RxJava2Adapter::flowableToFlux)`,
                // replacing both the method name and the reference.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Third pattern, the `as` variant with `Flux::from`.
              if (before$2 == null) {
                before$2 =
                    JavaTemplate.builder(
                            "#{source:any(io.reactivex.Flowable<T>)}.as(reactor.core.publisher.Flux::from)")
                        .bindType("reactor.core.publisher.Flux<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // A match here means `f.as(Flux::from)`; only the method reference is swapped in the
              // output.
              if ((matcher = before$2.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Flowable<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::flowableToFlux)")
                          .bindType("reactor.core.publisher.Flux<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "rxjava-2"
                                      }))
                          .build();
                }
                // Returns immediately; the fourth and fifth patterns are not consulted for this
                // node.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Fourth pattern: the plain static adapter call.
              if (before$3 == null) {
                before$3 =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.flowableToFlux(#{source:any(io.reactivex.Flowable<T>)})")
                        .bindType("reactor.core.publisher.Flux<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `RxJava2Adapter.flowableToFlux(f)` and captures `f`.
              if ((matcher = before$3.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Flowable<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::flowableToFlux)")
                          .bindType("reactor.core.publisher.Flux<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "rxjava-2"
                                      }))
                          .build();
                }
                // `RxJava2Adapter.flowableToFlux(source())` becomes
                // `source().as(RxJava2Adapter::flowableToFlux)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Last pattern, so it is built only if the other four have all missed on some
              // invocation.
              if (before$4 == null) {
                before$4 =
                    JavaTemplate.builder(
                            "#{source:any(io.reactivex.Flowable<T>)}.to(reactor.adapter.rxjava.RxJava2Adapter::flowableToFlux)")
                        .bindType("reactor.core.publisher.Flux<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `f.to(RxJava2Adapter::flowableToFlux)`.
              if ((matcher = before$4.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Flowable<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::flowableToFlux)")
                          .bindType("reactor.core.publisher.Flux<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "rxjava-2"
                                      }))
                          .build();
                }
                // The receiver is kept and only `to` becomes `as`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // All five patterns missed; normal traversal visits the child nodes.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Unlike the Completable rule, the outer `and` does not require RxJava2Adapter, because the
      // first three patterns never mention it. The `or` accepts a file calling Flowable `as` or
      // `to`, Flux `from`, or RxJava2Adapter together with one of its methods, covering each
      // pattern's entry point. The file must still reference both Flowable and Flux, and must
      // reference neither BeforeTemplate nor Semantics.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Flowable", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Flux", true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true)),
                Preconditions.or(
                    new TreeVisitor[] {
                      (TreeVisitor) new UsesMethod("io.reactivex.Flowable as(..)", true),
                      (TreeVisitor) new UsesMethod("io.reactivex.Flowable to(..)", true),
                      (TreeVisitor)
                          new UsesMethod("reactor.core.publisher.Flux from(..)", true),
                      Preconditions.and(
                          new TreeVisitor[] {
                            (TreeVisitor)
                                new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                            (TreeVisitor) new UsesMethod("io.reactivex.Flowable to(..)", true)
                          }),
                      Preconditions.and(
                          new TreeVisitor[] {
                            (TreeVisitor)
                                new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                            (TreeVisitor)
                                new UsesMethod("reactor.adapter.rxjava.RxJava2Adapter"
                                    + " flowableToFlux(..)",
                                true)
                          })
                    })
              }),
          o);
    }
  }

  /** Prefer {@code RxJava2Adapter#fluxToFlowable(Flux)} over less idiomatic alternatives. */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class FluxAsRxJava2AdapterFluxToFlowableRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public FluxAsRxJava2AdapterFluxToFlowableRecipe() {}

    // Strings below only label the recipe; the templates in getVisitor decide what is rewritten.
    @Override
    public String getDisplayName() {
      return "Refaster template `RxJava2AdapterRules.FluxAsRxJava2AdapterFluxToFlowable`";
    }

    @Override
    public String getDescription() {
      return "Prefer `RxJava2Adapter#fluxToFlowable(Flux)` over less idiomatic alternatives.";
    }

    // Builds a new visitor that turns Reactor Flux-to-Flowable conversions into
    // `flux.as(RxJava2Adapter::fluxToFlowable)`.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // Matches `Flowable.fromPublisher(flux)` when the argument is a Flux.
            JavaTemplate before$0;
            // Matches `flux.as(Flowable::fromPublisher)`.
            JavaTemplate before$1;
            // Matches `RxJava2Adapter.fluxToFlowable(flux)`.
            JavaTemplate before$2;
            // Target shape `flux.as(RxJava2Adapter::fluxToFlowable)`.
            JavaTemplate after;

            // Same first-match-wins order as the other visitors: before$0, then before$1, then
            // before$2.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // The placeholder type is `Flux<T>` and bindType is `Flowable<T>`; here the Reactor
              // type is the input and the RxJava type is the result.
              if (before$0 == null) {
                // `Flowable.fromPublisher` accepts any Reactive Streams publisher, but this
                // pattern only matches when the argument's type is a Flux.
                before$0 =
                    JavaTemplate.builder(
                            "io.reactivex.Flowable.fromPublisher(#{source:any(reactor.core.publisher.Flux<T>)})")
                        .bindType("io.reactivex.Flowable<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // On a hit, parameter 0 is the Flux argument of `fromPublisher`.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // The replacement is parsed against three resources and leaves out rxjava-2.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(reactor.core.publisher.Flux<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::fluxToFlowable)")
                          .bindType("io.reactivex.Flowable<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // For example `Flowable.fromPublisher(flux)` becomes
                // `flux.as(RxJava2Adapter::fluxToFlowable)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Built only after the `fromPublisher` pattern has missed.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "#{source:any(reactor.core.publisher.Flux<T>)}.as(io.reactivex.Flowable::fromPublisher)")
                        .bindType("io.reactivex.Flowable<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches only when the method reference is exactly `Flowable::fromPublisher`.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(reactor.core.publisher.Flux<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::fluxToFlowable)")
                          .bindType("io.reactivex.Flowable<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // `flux.as(Flowable::fromPublisher)` is rewritten to
                // `flux.as(RxJava2Adapter::fluxToFlowable)`; the receiver and `as` stay unchanged.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Third pattern: the direct static adapter call.
              if (before$2 == null) {
                before$2 =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.fluxToFlowable(#{source:any(reactor.core.publisher.Flux<T>)})")
                        .bindType("io.reactivex.Flowable<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `RxJava2Adapter.fluxToFlowable(flux)` and captures the Flux argument.
              if ((matcher = before$2.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(reactor.core.publisher.Flux<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::fluxToFlowable)")
                          .bindType("io.reactivex.Flowable<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // The static call becomes `flux.as(RxJava2Adapter::fluxToFlowable)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Nothing matched; children are visited normally.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The `or` admits a file calling Flowable `fromPublisher`, Flux `as`, or RxJava2Adapter's
      // `fluxToFlowable` together with a reference to that type, matching the three patterns. The
      // file must reference both Flowable and Flux and must reference neither BeforeTemplate nor
      // Semantics.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Flowable", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Flux", true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true)),
                Preconditions.or(
                    new TreeVisitor[] {
                      (TreeVisitor)
                          new UsesMethod("io.reactivex.Flowable fromPublisher(..)", true),
                      (TreeVisitor) new UsesMethod("reactor.core.publisher.Flux as(..)", true),
                      Preconditions.and(
                          new TreeVisitor[] {
                            (TreeVisitor)
                                new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                            (TreeVisitor)
                                new UsesMethod("reactor.adapter.rxjava.RxJava2Adapter"
                                    + " fluxToFlowable(..)",
                                true)
                          })
                    })
              }),
          o);
    }
  }

  /** Prefer {@code RxJava2Adapter#fluxToObservable(Flux)} over less idiomatic alternatives. */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class FluxAsRxJava2AdapterFluxToObservableRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public FluxAsRxJava2AdapterFluxToObservableRecipe() {}

    // Labels for the Flux-to-Observable rule; matching is done in getVisitor.
    @Override
    public String getDisplayName() {
      return "Refaster template `RxJava2AdapterRules.FluxAsRxJava2AdapterFluxToObservable`";
    }

    @Override
    public String getDescription() {
      return "Prefer `RxJava2Adapter#fluxToObservable(Flux)` over less idiomatic alternatives.";
    }

    // Builds a new visitor that turns Flux-to-Observable conversions into
    // `flux.as(RxJava2Adapter::fluxToObservable)`.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // Matches `Observable.fromPublisher(flux)`.
            JavaTemplate before$0;
            // Matches `flux.as(Observable::fromPublisher)`.
            JavaTemplate before$1;
            // Matches `RxJava2Adapter.fluxToObservable(flux)`.
            JavaTemplate before$2;
            // Target shape `flux.as(RxJava2Adapter::fluxToObservable)`.
            JavaTemplate after;

            // Tries the three patterns in field order and rewrites on the first hit.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // This rule names its placeholder `publisher` rather than `source`; the after
              // template uses the same name, and the value is passed by position as parameter 0.
              if (before$0 == null) {
                // bindType `Observable<T>` requires the matched call to produce an Observable with
                // the Flux's element type.
                before$0 =
                    JavaTemplate.builder(
                            "io.reactivex.Observable.fromPublisher(#{publisher:any(reactor.core.publisher.Flux<T>)})")
                        .bindType("io.reactivex.Observable<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // On a hit, the Flux argument becomes parameter 0.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // The replacement is parsed against three resources, without rxjava-2.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{publisher:any(reactor.core.publisher.Flux<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::fluxToObservable)")
                          .bindType("io.reactivex.Observable<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // For example `Observable.fromPublisher(updates)` becomes
                // `updates.as(RxJava2Adapter::fluxToObservable)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Built only after the `fromPublisher` pattern has missed.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "#{publisher:any(reactor.core.publisher.Flux<T>)}.as(io.reactivex.Observable::fromPublisher)")
                        .bindType("io.reactivex.Observable<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `flux.as(Observable::fromPublisher)`; an `as` call with any other function
              // falls through.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{publisher:any(reactor.core.publisher.Flux<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::fluxToObservable)")
                          .bindType("io.reactivex.Observable<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // Only the method reference changes, from `Observable::fromPublisher` to
                // `RxJava2Adapter::fluxToObservable`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Third pattern: the direct static adapter call.
              if (before$2 == null) {
                before$2 =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.fluxToObservable(#{publisher:any(reactor.core.publisher.Flux<T>)})")
                        .bindType("io.reactivex.Observable<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `RxJava2Adapter.fluxToObservable(flux)`.
              if ((matcher = before$2.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{publisher:any(reactor.core.publisher.Flux<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::fluxToObservable)")
                          .bindType("io.reactivex.Observable<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // The static call becomes the `as` form with the Flux as receiver.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // No pattern matched; normal traversal continues.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires references to Observable and Flux and no reference to BeforeTemplate or
      // Semantics. The `or` accepts a file calling Observable `fromPublisher`, Flux `as`, or
      // RxJava2Adapter's `fluxToObservable` together with a reference to that type.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Observable", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Flux", true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true)),
                Preconditions.or(
                    new TreeVisitor[] {
                      (TreeVisitor)
                          new UsesMethod("io.reactivex.Observable fromPublisher(..)", true),
                      (TreeVisitor) new UsesMethod("reactor.core.publisher.Flux as(..)", true),
                      Preconditions.and(
                          new TreeVisitor[] {
                            (TreeVisitor)
                                new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                            (TreeVisitor)
                                new UsesMethod("reactor.adapter.rxjava.RxJava2Adapter"
                                    + " fluxToObservable(..)",
                                true)
                          })
                    })
              }),
          o);
    }
  }

  /** Prefer {@code RxJava2Adapter#maybeToMono(Maybe)} over less idiomatic alternatives. */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class MaybeAsRxJava2AdapterMaybeToMonoRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public MaybeAsRxJava2AdapterMaybeToMonoRecipe() {}

    // Labels for the Maybe-to-Mono rule.
    @Override
    public String getDisplayName() {
      return "Refaster template `RxJava2AdapterRules.MaybeAsRxJava2AdapterMaybeToMono`";
    }

    @Override
    public String getDescription() {
      return "Prefer `RxJava2Adapter#maybeToMono(Maybe)` over less idiomatic alternatives.";
    }

    // Builds a new visitor that turns Maybe-to-Mono conversions into
    // `m.as(RxJava2Adapter::maybeToMono)`.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // Matches `RxJava2Adapter.maybeToMono(m)`.
            JavaTemplate before$0;
            // Matches `m.to(RxJava2Adapter::maybeToMono)`.
            JavaTemplate before$1;
            // Target shape `m.as(RxJava2Adapter::maybeToMono)`.
            JavaTemplate after;

            // Two patterns, tried in field order.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // T ties the Maybe's element type to the resulting Mono's element type, so
              // `Maybe<User>` must yield `Mono<User>`.
              if (before$0 == null) {
                before$0 =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.maybeToMono(#{source:any(io.reactivex.Maybe<T>)})")
                        .bindType("reactor.core.publisher.Mono<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // On a hit, the Maybe argument of the static call is parameter 0.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // The replacement is parsed with just two resources, as in the Completable and
                // Single rules.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Maybe<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::maybeToMono)")
                          .bindType("reactor.core.publisher.Mono<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {"reactor-adapter-3", "rxjava-2"}))
                          .build();
                }
                // For example `RxJava2Adapter.maybeToMono(lookup(id))` becomes
                // `lookup(id).as(RxJava2Adapter::maybeToMono)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Built only after the static-call pattern has missed.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "#{source:any(io.reactivex.Maybe<T>)}.to(reactor.adapter.rxjava.RxJava2Adapter::maybeToMono)")
                        .bindType("reactor.core.publisher.Mono<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches a Maybe's `to` call given exactly the `maybeToMono` reference.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Maybe<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::maybeToMono)")
                          .bindType("reactor.core.publisher.Mono<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {"reactor-adapter-3", "rxjava-2"}))
                          .build();
                }
                // Only `to` is renamed to `as`; the receiver and the method reference stay.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Nothing matched; children are visited normally.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Like the Completable rule, the `and` requires Maybe, RxJava2Adapter and Mono to be
      // referenced, since both patterns name the adapter. The `or` accepts either Maybe `to` or
      // `maybeToMono`.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Maybe", true),
                (TreeVisitor) new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Mono", true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true)),
                Preconditions.or(
                    new TreeVisitor[] {
                      (TreeVisitor) new UsesMethod("io.reactivex.Maybe to(..)", true),
                      (TreeVisitor)
                          new UsesMethod("reactor.adapter.rxjava.RxJava2Adapter maybeToMono(..)",
                              true)
                    })
              }),
          o);
    }
  }

  /** Prefer {@code RxJava2Adapter#monoToCompletable(Mono)} over less idiomatic alternatives. */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class MonoAsRxJava2AdapterMonoToCompletableRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public MonoAsRxJava2AdapterMonoToCompletableRecipe() {}

    // Labels for the Mono-to-Completable rule.
    @Override
    public String getDisplayName() {
      return "Refaster template `RxJava2AdapterRules.MonoAsRxJava2AdapterMonoToCompletable`";
    }

    @Override
    public String getDescription() {
      return "Prefer `RxJava2Adapter#monoToCompletable(Mono)` over less idiomatic alternatives.";
    }

    // Builds a new visitor that turns Mono-to-Completable conversions into
    // `mono.as(RxJava2Adapter::monoToCompletable)`.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // Matches `Completable.fromPublisher(mono)`.
            JavaTemplate before$0;
            // Matches `mono.as(Completable::fromPublisher)`.
            JavaTemplate before$1;
            // Matches `RxJava2Adapter.monoToCompletable(mono)`.
            JavaTemplate before$2;
            // Target shape `mono.as(RxJava2Adapter::monoToCompletable)`.
            JavaTemplate after;

            // Three patterns tried in field order, with the first match returned.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // The result type Completable carries no element type, yet T is still declared so
              // the captured `Mono<T>` can have any element type; a `Mono<String>` and a
              // `Mono<Void>` both fit.
              if (before$0 == null) {
                before$0 =
                    JavaTemplate.builder(
                            "io.reactivex.Completable.fromPublisher(#{publisher:any(reactor.core.publisher.Mono<T>)})")
                        .bindType("io.reactivex.Completable")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // On a hit, the Mono argument of `fromPublisher` is parameter 0.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // The replacement uses three resources, without rxjava-2.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{publisher:any(reactor.core.publisher.Mono<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::monoToCompletable)")
                          .bindType("io.reactivex.Completable")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // For example `Completable.fromPublisher(save())` becomes
                // `save().as(RxJava2Adapter::monoToCompletable)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Built only after the first pattern has missed.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "#{publisher:any(reactor.core.publisher.Mono<T>)}.as(io.reactivex.Completable::fromPublisher)")
                        .bindType("io.reactivex.Completable")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches only `mono.as(Completable::fromPublisher)`.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{publisher:any(reactor.core.publisher.Mono<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::monoToCompletable)")
                          .bindType("io.reactivex.Completable")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // The method reference is swapped and the receiver is kept.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Third pattern: the direct static adapter call.
              if (before$2 == null) {
                before$2 =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.monoToCompletable(#{publisher:any(reactor.core.publisher.Mono<T>)})")
                        .bindType("io.reactivex.Completable")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `RxJava2Adapter.monoToCompletable(mono)`.
              if ((matcher = before$2.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{publisher:any(reactor.core.publisher.Mono<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::monoToCompletable)")
                          .bindType("io.reactivex.Completable")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // The static call becomes `mono.as(RxJava2Adapter::monoToCompletable)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Falls through to the default traversal when no pattern applies.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires Completable and Mono to be referenced, and neither BeforeTemplate nor Semantics.
      // The `or` accepts a file calling Completable `fromPublisher`, Mono `as`, or
      // RxJava2Adapter's `monoToCompletable` together with a reference to that type.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Completable", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Mono", true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true)),
                Preconditions.or(
                    new TreeVisitor[] {
                      (TreeVisitor)
                          new UsesMethod("io.reactivex.Completable fromPublisher(..)", true),
                      (TreeVisitor) new UsesMethod("reactor.core.publisher.Mono as(..)", true),
                      Preconditions.and(
                          new TreeVisitor[] {
                            (TreeVisitor)
                                new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                            (TreeVisitor)
                                new UsesMethod("reactor.adapter.rxjava.RxJava2Adapter"
                                    + " monoToCompletable(..)",
                                true)
                          })
                    })
              }),
          o);
    }
  }

  /** Prefer {@code RxJava2Adapter#monoToFlowable(Mono)} over less idiomatic alternatives. */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class MonoAsRxJava2AdapterMonoToFlowableRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public MonoAsRxJava2AdapterMonoToFlowableRecipe() {}

    // Labels for the Mono-to-Flowable rule.
    @Override
    public String getDisplayName() {
      return "Refaster template `RxJava2AdapterRules.MonoAsRxJava2AdapterMonoToFlowable`";
    }

    @Override
    public String getDescription() {
      return "Prefer `RxJava2Adapter#monoToFlowable(Mono)` over less idiomatic alternatives.";
    }

    // Builds a new visitor that turns Mono-to-Flowable conversions into
    // `mono.as(RxJava2Adapter::monoToFlowable)`.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // Matches `Flowable.fromPublisher(mono)`.
            JavaTemplate before$0;
            // Matches `mono.as(Flowable::fromPublisher)`.
            JavaTemplate before$1;
            // Matches `RxJava2Adapter.monoToFlowable(mono)`.
            JavaTemplate before$2;
            // Target shape `mono.as(RxJava2Adapter::monoToFlowable)`.
            JavaTemplate after;

            // First-match-wins over three patterns.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // This pattern has the same shape as the Flux-to-Flowable rule's first pattern, but
              // it only matches a Mono argument, so a given call fits at most one of the two
              // rules.
              if (before$0 == null) {
                before$0 =
                    JavaTemplate.builder(
                            "io.reactivex.Flowable.fromPublisher(#{source:any(reactor.core.publisher.Mono<T>)})")
                        .bindType("io.reactivex.Flowable<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // On a hit, the Mono argument is parameter 0.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // The replacement uses three resources, without rxjava-2.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(reactor.core.publisher.Mono<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::monoToFlowable)")
                          .bindType("io.reactivex.Flowable<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // For example `Flowable.fromPublisher(load())` becomes
                // `load().as(RxJava2Adapter::monoToFlowable)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Built only after the first pattern has missed.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "#{source:any(reactor.core.publisher.Mono<T>)}.as(io.reactivex.Flowable::fromPublisher)")
                        .bindType("io.reactivex.Flowable<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `mono.as(Flowable::fromPublisher)`.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(reactor.core.publisher.Mono<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::monoToFlowable)")
                          .bindType("io.reactivex.Flowable<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // The method reference is swapped and the receiver is kept.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Third pattern: the direct static adapter call.
              if (before$2 == null) {
                before$2 =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.monoToFlowable(#{source:any(reactor.core.publisher.Mono<T>)})")
                        .bindType("io.reactivex.Flowable<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `RxJava2Adapter.monoToFlowable(mono)`.
              if ((matcher = before$2.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(reactor.core.publisher.Mono<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::monoToFlowable)")
                          .bindType("io.reactivex.Flowable<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // The static call becomes the `as` form.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // No pattern matched; normal traversal continues.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires Flowable and Mono to be referenced, and neither BeforeTemplate nor Semantics. The
      // `or` accepts a file calling Flowable `fromPublisher`, Mono `as`, or RxJava2Adapter's
      // `monoToFlowable` together with a reference to that type.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Flowable", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Mono", true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true)),
                Preconditions.or(
                    new TreeVisitor[] {
                      (TreeVisitor)
                          new UsesMethod("io.reactivex.Flowable fromPublisher(..)", true),
                      (TreeVisitor) new UsesMethod("reactor.core.publisher.Mono as(..)", true),
                      Preconditions.and(
                          new TreeVisitor[] {
                            (TreeVisitor)
                                new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                            (TreeVisitor)
                                new UsesMethod("reactor.adapter.rxjava.RxJava2Adapter"
                                    + " monoToFlowable(..)",
                                true)
                          })
                    })
              }),
          o);
    }
  }

  /** Prefer {@code RxJava2Adapter#monoToMaybe(Mono)} over less idiomatic alternatives. */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class MonoAsRxJava2AdapterMonoToMaybeRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public MonoAsRxJava2AdapterMonoToMaybeRecipe() {}

    // Labels for the Mono-to-Maybe rule.
    @Override
    public String getDisplayName() {
      return "Refaster template `RxJava2AdapterRules.MonoAsRxJava2AdapterMonoToMaybe`";
    }

    @Override
    public String getDescription() {
      return "Prefer `RxJava2Adapter#monoToMaybe(Mono)` over less idiomatic alternatives.";
    }

    // Builds a new visitor with a single pattern, so there is no fallback chain.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // The only pattern, named without a numeric suffix because there is just one.
            JavaTemplate before;
            // Target shape `mono.as(RxJava2Adapter::monoToMaybe)`.
            JavaTemplate after;

            // One match attempt per invocation; a miss goes straight to the default traversal.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Matches `RxJava2Adapter.monoToMaybe(mono)`, with `Mono<T>` in and `Maybe<T>` out.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.monoToMaybe(#{source:any(reactor.core.publisher.Mono<T>)})")
                        .bindType("io.reactivex.Maybe<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // On a hit, the Mono argument is parameter 0.
              if ((matcher = before.matcher(getCursor())).find()) {
                // The replacement uses three resources, without rxjava-2.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(reactor.core.publisher.Mono<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::monoToMaybe)")
                          .bindType("io.reactivex.Maybe<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // For example `RxJava2Adapter.monoToMaybe(find())` becomes
                // `find().as(RxJava2Adapter::monoToMaybe)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // No match; children are visited normally.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // With one pattern there is no `or`: the call to `monoToMaybe` is required directly,
      // together with references to Maybe, RxJava2Adapter and Mono and no reference to
      // BeforeTemplate or Semantics.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Maybe", true),
                (TreeVisitor) new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Mono", true),
                (TreeVisitor)
                    new UsesMethod("reactor.adapter.rxjava.RxJava2Adapter monoToMaybe(..)", true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true))
              }),
          o);
    }
  }

  /** Prefer {@code RxJava2Adapter#monoToSingle(Mono)} over less idiomatic alternatives. */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class MonoAsRxJava2AdapterMonoToSingleRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public MonoAsRxJava2AdapterMonoToSingleRecipe() {}

    // Labels for the Mono-to-Single rule.
    @Override
    public String getDisplayName() {
      return "Refaster template `RxJava2AdapterRules.MonoAsRxJava2AdapterMonoToSingle`";
    }

    @Override
    public String getDescription() {
      return "Prefer `RxJava2Adapter#monoToSingle(Mono)` over less idiomatic alternatives.";
    }

    // Builds a new visitor that turns Mono-to-Single conversions into
    // `mono.as(RxJava2Adapter::monoToSingle)`.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // Matches `Single.fromPublisher(mono)`.
            JavaTemplate before$0;
            // Matches `mono.as(Single::fromPublisher)`.
            JavaTemplate before$1;
            // Matches `RxJava2Adapter.monoToSingle(mono)`.
            JavaTemplate before$2;
            // Target shape `mono.as(RxJava2Adapter::monoToSingle)`.
            JavaTemplate after;

            // Three patterns tried in field order.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // The placeholder is named `publisher`, and bindType `Single<T>` ties the result to
              // the Mono's element type.
              if (before$0 == null) {
                before$0 =
                    JavaTemplate.builder(
                            "io.reactivex.Single.fromPublisher(#{publisher:any(reactor.core.publisher.Mono<T>)})")
                        .bindType("io.reactivex.Single<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // On a hit, the Mono argument is parameter 0.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // The replacement uses three resources, without rxjava-2.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{publisher:any(reactor.core.publisher.Mono<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::monoToSingle)")
                          .bindType("io.reactivex.Single<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // For example `Single.fromPublisher(fetch())` becomes
                // `fetch().as(RxJava2Adapter::monoToSingle)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Built only after the first pattern has missed.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "#{publisher:any(reactor.core.publisher.Mono<T>)}.as(io.reactivex.Single::fromPublisher)")
                        .bindType("io.reactivex.Single<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `mono.as(Single::fromPublisher)`.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{publisher:any(reactor.core.publisher.Mono<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::monoToSingle)")
                          .bindType("io.reactivex.Single<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // The method reference is swapped and the receiver is kept.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Third pattern: the direct static adapter call.
              if (before$2 == null) {
                before$2 =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.monoToSingle(#{publisher:any(reactor.core.publisher.Mono<T>)})")
                        .bindType("io.reactivex.Single<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches `RxJava2Adapter.monoToSingle(mono)`.
              if ((matcher = before$2.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{publisher:any(reactor.core.publisher.Mono<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::monoToSingle)")
                          .bindType("io.reactivex.Single<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "reactor-core-3"
                                      }))
                          .build();
                }
                // The static call becomes the `as` form.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // No match; normal traversal continues.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires Single and Mono to be referenced, and neither BeforeTemplate nor Semantics. The
      // `or` accepts a file calling Single `fromPublisher`, Mono `as`, or RxJava2Adapter's
      // `monoToSingle` together with a reference to that type.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Single", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Mono", true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true)),
                Preconditions.or(
                    new TreeVisitor[] {
                      (TreeVisitor)
                          new UsesMethod("io.reactivex.Single fromPublisher(..)", true),
                      (TreeVisitor) new UsesMethod("reactor.core.publisher.Mono as(..)", true),
                      Preconditions.and(
                          new TreeVisitor[] {
                            (TreeVisitor)
                                new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                            (TreeVisitor)
                                new UsesMethod("reactor.adapter.rxjava.RxJava2Adapter"
                                    + " monoToSingle(..)",
                                true)
                          })
                    })
              }),
          o);
    }
  }

  /**
   * Prefer chaining {@code Observable#toFlowable(BackpressureStrategy)} with {@code
   * RxJava2Adapter#flowableToFlux(Flowable)} over less idiomatic alternatives.
   */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class
      ObservableToFlowableAsRxJava2AdapterFlowableToFluxRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public ObservableToFlowableAsRxJava2AdapterFlowableToFluxRecipe() {}

    // The display name is split over two literals only to keep the lines short; the joined text is
    // one line.
    @Override
    public String getDisplayName() {
      return "Refaster template"
          + " `RxJava2AdapterRules.ObservableToFlowableAsRxJava2AdapterFlowableToFlux`";
    }

    @Override
    public String getDescription() {
      // The two literals are joined with a space at the start of the second, so the description
      // reads as one sentence.
      return "Prefer chaining `Observable#toFlowable(BackpressureStrategy)` with"
          + " `RxJava2Adapter#flowableToFlux(Flowable)` over less idiomatic alternatives.";
    }

    // Builds a new visitor whose patterns capture two expressions, the Observable and a
    // BackpressureStrategy, unlike every other rule here, which captures one.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // Matches `RxJava2Adapter.observableToFlux(obs, strategy)`.
            JavaTemplate before$0;
            // Matches `obs.as(o -> RxJava2Adapter.observableToFlux(o, strategy))`, the lambda form
            // passed to `as`.
            JavaTemplate before$1;
            // Matches the same lambda form passed to `to` instead of `as`.
            JavaTemplate before$2;
            // Target shape `obs.toFlowable(strategy).as(RxJava2Adapter::flowableToFlux)`, which
            // makes the backpressure step a separate RxJava call.
            JavaTemplate after;

            // Three patterns, tried in field order.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // In the template text, `obs` is a lambda parameter, not a placeholder; only
              // `source` and `strategy` are captured.
              if (before$0 == null) {
                before$0 =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.observableToFlux(#{source:any(io.reactivex.Observable<T>)}, #{strategy:any(io.reactivex.BackpressureStrategy)})")
                        .bindType("reactor.core.publisher.Flux<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // On a hit, parameter 0 is the Observable and parameter 1 is the strategy, numbered
              // in the order their placeholders appear in the pattern.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // The replacement uses three resources and leaves out reactor-core.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Observable<T>)}.toFlowable(#{strategy:any(io.reactivex.BackpressureStrategy)}).as(reactor.adapter.rxjava.RxJava2Adapter::flowableToFlux)")
                          .bindType("reactor.core.publisher.Flux<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "rxjava-2"
                                      }))
                          .build();
                }
                // The Object array must list the captures in the order the after template's
                // placeholders appear, source first, then strategy. For example
                // `RxJava2Adapter.observableToFlux(clicks, BackpressureStrategy.LATEST)` becomes
                // `clicks.toFlowable(BackpressureStrategy.LATEST).as(RxJava2Adapter::flowableToFlux)`;
                // swapping the two entries would put the strategy where the receiver belongs.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Built only after the static-call pattern has missed.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "#{source:any(io.reactivex.Observable<T>)}.as((obs)->reactor.adapter.rxjava.RxJava2Adapter.observableToFlux(obs, #{strategy:any(io.reactivex.BackpressureStrategy)}))")
                        .bindType("reactor.core.publisher.Flux<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches an `as` call whose lambda body forwards to `observableToFlux` with a
              // strategy expression; the strategy is captured from inside the lambda body.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Observable<T>)}.toFlowable(#{strategy:any(io.reactivex.BackpressureStrategy)}).as(reactor.adapter.rxjava.RxJava2Adapter::flowableToFlux)")
                          .bindType("reactor.core.publisher.Flux<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "rxjava-2"
                                      }))
                          .build();
                }
                // The lambda disappears: the receiver gets `toFlowable(strategy)` and then the
                // method-reference `as`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Third pattern, identical to the second except that the outer call is `to`.
              if (before$2 == null) {
                before$2 =
                    JavaTemplate.builder(
                            "#{source:any(io.reactivex.Observable<T>)}.to((obs)->reactor.adapter.rxjava.RxJava2Adapter.observableToFlux(obs, #{strategy:any(io.reactivex.BackpressureStrategy)}))")
                        .bindType("reactor.core.publisher.Flux<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches the `to` call with the forwarding lambda.
              if ((matcher = before$2.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Observable<T>)}.toFlowable(#{strategy:any(io.reactivex.BackpressureStrategy)}).as(reactor.adapter.rxjava.RxJava2Adapter::flowableToFlux)")
                          .bindType("reactor.core.publisher.Flux<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {
                                        "reactive-streams-1", "reactor-adapter-3", "rxjava-2"
                                      }))
                          .build();
                }
                // Produces the same output as the `as` variant, so both lambda spellings end up in
                // one form.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // No pattern matched; normal traversal continues.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // All three patterns contain a call to `observableToFlux`, so the `and` requires that call
      // outright rather than an `or` of alternatives. The file must also reference Observable,
      // RxJava2Adapter and Flux, and must reference neither BeforeTemplate nor Semantics.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Observable", true),
                (TreeVisitor) new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Flux", true),
                (TreeVisitor)
                    new UsesMethod("reactor.adapter.rxjava.RxJava2Adapter observableToFlux(..)",
                        true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true))
              }),
          o);
    }
  }

  /** Prefer {@code RxJava2Adapter#singleToMono(Single)} over less idiomatic alternatives. */
  @SuppressWarnings({
    "deprecation",
    "PMD.ImplicitFunctionalInterface",
    "PMD.LambdaCanBeMethodReference"
  })
  @NullMarked
  public static class SingleAsRxJava2AdapterSingleToMonoRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public SingleAsRxJava2AdapterSingleToMonoRecipe() {}

    // Labels for the Single-to-Mono rule.
    @Override
    public String getDisplayName() {
      return "Refaster template `RxJava2AdapterRules.SingleAsRxJava2AdapterSingleToMono`";
    }

    @Override
    public String getDescription() {
      return "Prefer `RxJava2Adapter#singleToMono(Single)` over less idiomatic alternatives.";
    }

    // Builds a new visitor that turns Single-to-Mono conversions into
    // `s.as(RxJava2Adapter::singleToMono)`.
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor o =
          new AbstractRefasterJavaVisitor() {
            // Matches `RxJava2Adapter.singleToMono(s)`.
            JavaTemplate before$0;
            // Matches `s.to(RxJava2Adapter::singleToMono)`.
            JavaTemplate before$1;
            // Target shape `s.as(RxJava2Adapter::singleToMono)`.
            JavaTemplate after;

            // Two patterns, tried in field order.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // T links `Single<T>` to `Mono<T>`, so the rewrite keeps the element type unchanged.
              if (before$0 == null) {
                before$0 =
                    JavaTemplate.builder(
                            "reactor.adapter.rxjava.RxJava2Adapter.singleToMono(#{source:any(io.reactivex.Single<T>)})")
                        .bindType("reactor.core.publisher.Mono<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // On a hit, the Single argument of the static call is parameter 0.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // The replacement is parsed with two resources.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Single<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::singleToMono)")
                          .bindType("reactor.core.publisher.Mono<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {"reactor-adapter-3", "rxjava-2"}))
                          .build();
                }
                // For example `RxJava2Adapter.singleToMono(count())` becomes
                // `count().as(RxJava2Adapter::singleToMono)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // Built only after the static-call pattern has missed.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "#{source:any(io.reactivex.Single<T>)}.to(reactor.adapter.rxjava.RxJava2Adapter::singleToMono)")
                        .bindType("reactor.core.publisher.Mono<T>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx,
                                    new String[] {
                                      "reactive-streams-1",
                                      "reactor-adapter-3",
                                      "reactor-core-3",
                                      "rxjava-2"
                                    }))
                        .build();
              }
              // Matches a Single's `to` call given exactly the `singleToMono` reference.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{source:any(io.reactivex.Single<T>)}.as(reactor.adapter.rxjava.RxJava2Adapter::singleToMono)")
                          .bindType("reactor.core.publisher.Mono<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(
                                      ctx,
                                      new String[] {"reactor-adapter-3", "rxjava-2"}))
                          .build();
                }
                // Only `to` becomes `as`; the receiver and the method reference are kept.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    new AbstractRefasterJavaVisitor.EmbeddingOption[] {
                      AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES
                    });
              }
              // No pattern matched; the default traversal visits the children.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires Single, RxJava2Adapter and Mono to be referenced, since both patterns name the
      // adapter, and neither BeforeTemplate nor Semantics. The `or` accepts either Single `to` or
      // `singleToMono`.
      return Preconditions.check(
          Preconditions.and(
              new TreeVisitor[] {
                (TreeVisitor) new UsesType("io.reactivex.Single", true),
                (TreeVisitor) new UsesType("reactor.adapter.rxjava.RxJava2Adapter", true),
                (TreeVisitor) new UsesType("reactor.core.publisher.Mono", true),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType(
                            "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                Preconditions.not(
                    (TreeVisitor)
                        new UsesType("org.openrewrite.java.template.Semantics", true)),
                Preconditions.or(
                    new TreeVisitor[] {
                      (TreeVisitor) new UsesMethod("io.reactivex.Single to(..)", true),
                      (TreeVisitor)
                          new UsesMethod("reactor.adapter.rxjava.RxJava2Adapter singleToMono(..)",
                              true)
                    })
              }),
          o);
    }
  }
}
