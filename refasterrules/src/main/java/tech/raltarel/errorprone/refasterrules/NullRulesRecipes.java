/*
 * Bundles six OpenRewrite recipes that rewrite null checks and null-defaulting expressions into
 * preferred forms. Reversed `==`/`!=` comparisons and `Objects.isNull`/`nonNull` calls become
 * plain comparisons, Guava `firstNonNull` and `Optional.ofNullable(..).orElse/orElseGet` chains
 * become `Objects.requireNonNullElse`/`requireNonNullElseGet`, and null-testing lambdas or negated
 * predicates become `Objects::isNull`/`Objects::nonNull` references. The outer recipe only lists
 * the nested ones. Each nested recipe's getVisitor creates an anonymous visitor whose template
 * fields start null, are built on first use from the visit's ExecutionContext, and are then
 * reused. Each visit method tries its "before" templates in a fixed order and replaces the visited
 * node on the first match; otherwise it delegates to super so traversal continues, and
 * preconditions decide per source file whether the visitor runs at all.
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

@SuppressWarnings({"all", "deprecation"})
public class NullRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`NullRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to expressions dealing with (possibly) null values.\n"
        + "[Source](https://rules.example/refasterrules/NullRules).";
  }

  // Running this composite recipe runs each listed recipe in turn; every call builds a new list
  // with new recipe instances.
  @Override
  public List<Recipe> getRecipeList() {
    return Arrays.asList(
        new EqualToNullRecipe(),
        new NotEqualToNullRecipe(),
        new RequireNonNullElseRecipe(),
        new RequireNonNullElseGetRecipe(),
        new ObjectsIsNullRecipe(),
        new ObjectsNonNullRecipe());
  }

  // Rewrites `null == expr` and `Objects.isNull(expr)` to `expr == null`; for example, `null ==
  // user` and `Objects.isNull(user)` both become `user == null`.
  @SuppressWarnings({"all", "deprecation"})
  @NullMarked
  public static class EqualToNullRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `NullRules.EqualToNull`";
    }

    @Override
    public String getDescription() {
      return "Prefer `== null` over less idiomatic alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // A new anonymous visitor is created on each getVisitor call, so the cached templates below
      // live only as long as that visitor instance.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Templates shared by both visit methods; each stays null until a visit first needs
            // it, because building it requires the ExecutionContext that only a visit call
            // supplies.
            JavaTemplate beforeNullOnLeft;
            JavaTemplate beforeObjectsIsNull;
            JavaTemplate after;

            @Override
            @SuppressWarnings("all")
            public J visitBinary(J.Binary elem, ExecutionContext ctx) {
              // Parsed against the classpath resource named here, loaded through ctx, which is why
              // construction waits until a visit provides ctx.
              if (beforeNullOnLeft == null)
                beforeNullOnLeft =
                    JavaTemplate.builder("null == #{obj:any(java.lang.Object)}")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "jspecify-1"))
                        .build();
              JavaTemplate.Matcher matcher;
              // find() tests the template against the element at the current cursor; the
              // `obj:any(java.lang.Object)` placeholder accepts any expression and captures it as
              // parameter 0, so `null == a.b()` captures `a.b()`.
              if ((matcher = beforeNullOnLeft.matcher(getCursor())).find()) {
                // `after` is shared by both match branches and both visit methods, so whichever
                // match happens first builds it and later matches reuse it.
                if (after == null)
                  after =
                      JavaTemplate.builder("#{obj:any(java.lang.Object)} == null")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "jspecify-1"))
                          .build();
                // Replaces the whole visited node at its own coordinates, filled with the captured
                // expression; embed then shortens qualified names and simplifies booleans in the
                // result. Returning here skips super, so this call does not visit the new node's
                // children.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Tried only after the reversed-comparison pattern has failed, so when both could
              // apply, the first pattern wins.
              if (beforeObjectsIsNull == null)
                beforeObjectsIsNull =
                    JavaTemplate.builder(
                            "java.util.Objects.isNull(#{obj:any(java.lang.Object)})")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "jspecify-1"))
                        .build();
              if ((matcher = beforeObjectsIsNull.matcher(getCursor())).find()) {
                // The import is a candidate for removal because `x == null` no longer refers to
                // java.util.Objects; it stays if other uses remain in the file.
                maybeRemoveImport("java.util.Objects");
                if (after == null)
                  after =
                      JavaTemplate.builder("#{obj:any(java.lang.Object)} == null")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "jspecify-1"))
                          .build();
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Nothing matched, so normal traversal continues and nested expressions, such as
              // comparisons inside arguments, are still examined.
              return super.visitBinary(elem, ctx);
            }

            // Repeats the same two patterns at method-invocation nodes, which is where an
            // `Objects.isNull(..)` call sits; the templates are the same fields, so any built in
            // visitBinary are reused here.
            @Override
            @SuppressWarnings("all")
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (beforeNullOnLeft == null)
                beforeNullOnLeft =
                    JavaTemplate.builder("null == #{obj:any(java.lang.Object)}")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "jspecify-1"))
                        .build();
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeNullOnLeft.matcher(getCursor())).find()) {
                if (after == null)
                  after =
                      JavaTemplate.builder("#{obj:any(java.lang.Object)} == null")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "jspecify-1"))
                          .build();
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeObjectsIsNull == null)
                beforeObjectsIsNull =
                    JavaTemplate.builder(
                            "java.util.Objects.isNull(#{obj:any(java.lang.Object)})")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "jspecify-1"))
                        .build();
              // Parameter 0 is the single argument of `Objects.isNull`, which becomes the left
              // operand of the generated comparison.
              if ((matcher = beforeObjectsIsNull.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.Objects");
                if (after == null)
                  after =
                      JavaTemplate.builder("#{obj:any(java.lang.Object)} == null")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "jspecify-1"))
                          .build();
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Falls through to the default handling, which visits the receiver and arguments of
              // the invocation.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The visitor runs only on files that reference neither Refaster's BeforeTemplate annotation
      // nor OpenRewrite's Semantics type, so files that declare such templates are left unchanged.
      return Preconditions.check(
          Preconditions.and(
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  // Mirror of the equality recipe for inequality: `null != order` and `Objects.nonNull(order)`
  // both become `order != null`.
  @SuppressWarnings({"all", "deprecation"})
  @NullMarked
  public static class NotEqualToNullRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `NullRules.NotEqualToNull`";
    }

    @Override
    public String getDescription() {
      return "Prefer `!= null` over less idiomatic alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Lazily built and shared between both visit methods in the same way as in the
            // equality recipe; the `!=` templates differ only in the operator and in the Objects
            // method matched.
            JavaTemplate beforeNullOnLeft;
            JavaTemplate beforeObjectsNonNull;
            JavaTemplate after;

            @Override
            @SuppressWarnings("all")
            public J visitBinary(J.Binary elem, ExecutionContext ctx) {
              if (beforeNullOnLeft == null)
                beforeNullOnLeft =
                    JavaTemplate.builder("null != #{obj:any(java.lang.Object)}")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "jspecify-1"))
                        .build();
              JavaTemplate.Matcher matcher;
              // On a match, parameter 0 holds the right-hand operand of the reversed comparison,
              // which the replacement moves to the left.
              if ((matcher = beforeNullOnLeft.matcher(getCursor())).find()) {
                if (after == null)
                  after =
                      JavaTemplate.builder("#{obj:any(java.lang.Object)} != null")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "jspecify-1"))
                          .build();
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // The Objects.nonNull form is considered only when the reversed-comparison form did
              // not match at this cursor.
              if (beforeObjectsNonNull == null)
                beforeObjectsNonNull =
                    JavaTemplate.builder(
                            "java.util.Objects.nonNull(#{obj:any(java.lang.Object)})")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "jspecify-1"))
                        .build();
              if ((matcher = beforeObjectsNonNull.matcher(getCursor())).find()) {
                // Only the Objects import is affected; the generated `!=` comparison needs no
                // import of its own.
                maybeRemoveImport("java.util.Objects");
                if (after == null)
                  after =
                      JavaTemplate.builder("#{obj:any(java.lang.Object)} != null")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "jspecify-1"))
                          .build();
                // SIMPLIFY_BOOLEANS lets embed tidy the boolean result after replacement, for
                // example where the new comparison sits inside a larger condition.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              return super.visitBinary(elem, ctx);
            }

            // Covers `Objects.nonNull(..)` calls, which are method invocations rather than binary
            // nodes; the reversed-comparison template is also tried here, in the same order as in
            // visitBinary.
            @Override
            @SuppressWarnings("all")
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (beforeNullOnLeft == null)
                beforeNullOnLeft =
                    JavaTemplate.builder("null != #{obj:any(java.lang.Object)}")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "jspecify-1"))
                        .build();
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeNullOnLeft.matcher(getCursor())).find()) {
                if (after == null)
                  after =
                      JavaTemplate.builder("#{obj:any(java.lang.Object)} != null")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "jspecify-1"))
                          .build();
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeObjectsNonNull == null)
                beforeObjectsNonNull =
                    JavaTemplate.builder(
                            "java.util.Objects.nonNull(#{obj:any(java.lang.Object)})")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "jspecify-1"))
                        .build();
              if ((matcher = beforeObjectsNonNull.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.Objects");
                if (after == null)
                  after =
                      JavaTemplate.builder("#{obj:any(java.lang.Object)} != null")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "jspecify-1"))
                          .build();
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The same template-file exclusions as the equality recipe; no further type or method
      // requirement is added, so any other file is visited.
      return Preconditions.check(
          Preconditions.and(
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  // Rewrites `MoreObjects.firstNonNull(obj, dflt)` and `Optional.ofNullable(obj).orElse(dflt)`
  // into `Objects.requireNonNullElse(obj, dflt)`, keeping the argument order.
  @SuppressWarnings({"all", "deprecation"})
  @NullMarked
  public static class RequireNonNullElseRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `NullRules.RequireNonNullElse`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Objects#requireNonNullElse(Object, Object)` over non-JDK or more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Two alternative source patterns and one shared target; all start null and are built
            // on demand inside visitMethodInvocation.
            JavaTemplate beforeMoreObjects;
            JavaTemplate beforeOptional;
            JavaTemplate after;

            @Override
            @SuppressWarnings("all")
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // bindType and genericTypes make the template generic in T, so both placeholders
              // must share a type T; this template is parsed with the classpath resource named
              // below so the Guava type can be resolved.
              if (beforeMoreObjects == null)
                beforeMoreObjects =
                    JavaTemplate.builder(
                            "com.google.common.base.MoreObjects.firstNonNull(#{obj:any(T)}, #{defaultObj:any(T)})")
                        .bindType("T")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                        .build();
              JavaTemplate.Matcher matcher;
              // For `firstNonNull(name, "unknown")`, parameter 0 is `name` and parameter 1 is
              // `"unknown"`, taken in the order the placeholders appear.
              if ((matcher = beforeMoreObjects.matcher(getCursor())).find()) {
                // The Guava import may now be unused, since the replacement refers only to
                // java.util.Objects.
                maybeRemoveImport("com.google.common.base.MoreObjects");
                // The target is built without an extra classpath, as it names only the JDK types
                // Objects and the generic T.
                if (after == null)
                  after =
                      JavaTemplate.builder(
                              "java.util.Objects.requireNonNullElse(#{obj:any(T)}, #{defaultObj:any(T)})")
                          .bindType("T")
                          .genericTypes("T")
                          .build();
                // STATIC_IMPORT_ALWAYS asks embed to emit the call through a static import, so the
                // example becomes `requireNonNullElse(name, "unknown")` with Objects imported
                // statically.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Matches the outer `orElse` invocation whose receiver is an `Optional.ofNullable`
              // call; an Optional built any other way does not fit this shape.
              if (beforeOptional == null)
                beforeOptional =
                    JavaTemplate.builder(
                            "java.util.Optional.ofNullable(#{obj:any(T)}).orElse(#{defaultObj:any(T)})")
                        .bindType("T")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "guava-33"))
                        .build();
              // Reached only when the Guava pattern did not match; parameter 0 is the ofNullable
              // argument and parameter 1 is the orElse argument.
              if ((matcher = beforeOptional.matcher(getCursor())).find()) {
                // java.util.Optional is dropped from the imports only if nothing else in the file
                // still uses it.
                maybeRemoveImport("java.util.Optional");
                if (after == null)
                  after =
                      JavaTemplate.builder(
                              "java.util.Objects.requireNonNullElse(#{obj:any(T)}, #{defaultObj:any(T)})")
                          .bindType("T")
                          .genericTypes("T")
                          .build();
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // With no match, children are visited so that nested chains, such as one passed as
              // an argument, can still be rewritten.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Besides the template-file exclusions, the file must use either MoreObjects together with
      // firstNonNull, or Optional together with both ofNullable and orElse. A file that uses
      // Optional.ofNullable with only orElseGet satisfies neither branch and is skipped by this
      // recipe.
      return Preconditions.check(
          Preconditions.and(
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesType<>("com.google.common.base.MoreObjects", true),
                      new UsesMethod<>(
                          "com.google.common.base.MoreObjects firstNonNull(..)", true)),
                  Preconditions.and(
                      new UsesType<>("java.util.Optional", true),
                      new UsesMethod<>("java.util.Optional ofNullable(..)", true),
                      new UsesMethod<>("java.util.Optional orElse(..)", true)))),
          visitor);
    }
  }

  // Rewrites `Optional.ofNullable(obj).orElseGet(supplier)` into
  // `Objects.requireNonNullElseGet(obj, supplier)`, keeping the supplier unevaluated until it is
  // called.
  @SuppressWarnings({"all", "deprecation"})
  @NullMarked
  public static class RequireNonNullElseGetRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `NullRules.RequireNonNullElseGet`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Objects#requireNonNullElseGet(Object, Supplier)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // A single source pattern, so one `before` and one `after` field are enough; both are
            // built lazily on the first method-invocation visit.
            JavaTemplate before;
            JavaTemplate after;

            @Override
            @SuppressWarnings("all")
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // `S extends T` lets a supplier of a subtype match; with `obj` of type Number and a
              // `Supplier<Integer>`, T binds to Number and S to Integer. No classpath resource is
              // added, as only JDK types appear.
              if (before == null)
                before =
                    JavaTemplate.builder(
                            "java.util.Optional.ofNullable(#{obj:any(T)}).orElseGet(#{supplier:any(java.util.function.Supplier<S>)})")
                        .bindType("T")
                        .genericTypes("T", "S extends T")
                        .build();
              JavaTemplate.Matcher matcher;
              // The cursor must be on the outer orElseGet call; parameter 0 is the ofNullable
              // argument and parameter 1 is the supplier expression, such as a lambda or method
              // reference.
              if ((matcher = before.matcher(getCursor())).find()) {
                // The Optional import becomes removable, since the rewritten call uses Objects
                // instead.
                maybeRemoveImport("java.util.Optional");
                if (after == null)
                  after =
                      JavaTemplate.builder(
                              "java.util.Objects.requireNonNullElseGet(#{obj:any(T)}, #{supplier:any(java.util.function.Supplier<S>)})")
                          .bindType("T")
                          .genericTypes("T", "S extends T")
                          .build();
                // Both captured expressions go into the target in the same order; the
                // static-import option makes the output read `requireNonNullElseGet(obj,
                // supplier)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // No match: default traversal continues into the receiver and arguments.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // All four usage checks must hold together with the exclusions: the file must use the
      // Optional and Supplier types and both the ofNullable and orElseGet methods, or the visitor
      // is not run on it.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Optional", true),
              new UsesType<>("java.util.function.Supplier", true),
              new UsesMethod<>("java.util.Optional ofNullable(..)", true),
              new UsesMethod<>("java.util.Optional orElseGet(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  // Replaces the predicate lambda `o -> o == null` and `Predicate.not(Objects::nonNull)` with the
  // method reference `Objects::isNull`.
  @SuppressWarnings({"all", "deprecation"})
  @NullMarked
  public static class ObjectsIsNullRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `NullRules.ObjectsIsNull`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Objects#isNull(Object)` over less idiomatic or more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Predicate-typed templates shared by visitLambda and visitMethodInvocation; none has
            // placeholders, so matches capture nothing.
            JavaTemplate beforeLambda;
            JavaTemplate beforeNegatedPredicate;
            JavaTemplate after;

            @Override
            public J visitLambda(J.Lambda elem, ExecutionContext ctx) {
              // Bound to `Predicate<T>` with a generic T, so the template is typed as a predicate
              // over any element type.
              if (beforeLambda == null)
                beforeLambda =
                    JavaTemplate.builder("(o)->o == null")
                        .bindType("java.util.function.Predicate<T>")
                        .genericTypes("T")
                        .build();
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeLambda.matcher(getCursor())).find()) {
                if (after == null)
                  after =
                      JavaTemplate.builder("java.util.Objects::isNull")
                          .bindType("java.util.function.Predicate<T>")
                          .genericTypes("T")
                          .build();
                // apply receives no parameters because the method-reference target has no
                // placeholders; the whole lambda is replaced by `Objects::isNull`, and
                // SHORTEN_NAMES lets embed shorten the qualified name.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace()),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Tried second, so a node that matches the lambda pattern never reaches this check.
              if (beforeNegatedPredicate == null)
                beforeNegatedPredicate =
                    JavaTemplate.builder(
                            "java.util.function.Predicate.not(java.util.Objects::nonNull)")
                        .bindType("java.util.function.Predicate<T>")
                        .genericTypes("T")
                        .build();
              if ((matcher = beforeNegatedPredicate.matcher(getCursor())).find()) {
                // Both the Predicate type import and a static import of `not` may become unused
                // once the call is gone; java.util.Objects stays, because the replacement still
                // refers to it.
                maybeRemoveImport("java.util.function.Predicate");
                maybeRemoveImport("java.util.function.Predicate.not");
                if (after == null)
                  after =
                      JavaTemplate.builder("java.util.Objects::isNull")
                          .bindType("java.util.function.Predicate<T>")
                          .genericTypes("T")
                          .build();
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace()),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Default traversal keeps looking inside the lambda body and any nested lambdas.
              return super.visitLambda(elem, ctx);
            }

            // `Predicate.not(..)` is a method invocation, so this override is where the
            // negated-predicate pattern sits; the lambda template is still tried first, in the
            // same order as in visitLambda.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (beforeLambda == null)
                beforeLambda =
                    JavaTemplate.builder("(o)->o == null")
                        .bindType("java.util.function.Predicate<T>")
                        .genericTypes("T")
                        .build();
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeLambda.matcher(getCursor())).find()) {
                if (after == null)
                  after =
                      JavaTemplate.builder("java.util.Objects::isNull")
                          .bindType("java.util.function.Predicate<T>")
                          .genericTypes("T")
                          .build();
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace()),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              if (beforeNegatedPredicate == null)
                beforeNegatedPredicate =
                    JavaTemplate.builder(
                            "java.util.function.Predicate.not(java.util.Objects::nonNull)")
                        .bindType("java.util.function.Predicate<T>")
                        .genericTypes("T")
                        .build();
              // On a match, the entire `not(..)` call, its argument included, is replaced at this
              // invocation's coordinates.
              if ((matcher = beforeNegatedPredicate.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.function.Predicate");
                maybeRemoveImport("java.util.function.Predicate.not");
                if (after == null)
                  after =
                      JavaTemplate.builder("java.util.Objects::isNull")
                          .bindType("java.util.function.Predicate<T>")
                          .genericTypes("T")
                          .build();
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace()),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // No pattern applies at this invocation, so its receiver and arguments are visited,
              // which reaches any lambda passed as an argument.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The file must use the Predicate type in addition to passing the template-file exclusions.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.function.Predicate", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  // Counterpart of the isNull recipe: the predicate lambda `o -> o != null` and
  // `Predicate.not(Objects::isNull)` become `Objects::nonNull`.
  @SuppressWarnings({"all", "deprecation"})
  @NullMarked
  public static class ObjectsNonNullRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `NullRules.ObjectsNonNull`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Objects#nonNull(Object)` over less idiomatic or more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Same lazy-caching scheme as the isNull recipe, with the `!=` lambda and the negation
            // of Objects::isNull as the two source shapes.
            JavaTemplate beforeLambda;
            JavaTemplate beforeNegatedPredicate;
            JavaTemplate after;

            @Override
            public J visitLambda(J.Lambda elem, ExecutionContext ctx) {
              if (beforeLambda == null)
                beforeLambda =
                    JavaTemplate.builder("(o)->o != null")
                        .bindType("java.util.function.Predicate<T>")
                        .genericTypes("T")
                        .build();
              JavaTemplate.Matcher matcher;
              // For a call such as `stream.filter(o -> o != null)`, the lambda node matches here
              // and the call becomes `stream.filter(Objects::nonNull)`.
              if ((matcher = beforeLambda.matcher(getCursor())).find()) {
                if (after == null)
                  after =
                      JavaTemplate.builder("java.util.Objects::nonNull")
                          .bindType("java.util.function.Predicate<T>")
                          .genericTypes("T")
                          .build();
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace()),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              if (beforeNegatedPredicate == null)
                beforeNegatedPredicate =
                    JavaTemplate.builder(
                            "java.util.function.Predicate.not(java.util.Objects::isNull)")
                        .bindType("java.util.function.Predicate<T>")
                        .genericTypes("T")
                        .build();
              // Double negation collapses: `not(Objects::isNull)` tests the same condition as
              // `Objects::nonNull`, so the whole call is swapped for the reference.
              if ((matcher = beforeNegatedPredicate.matcher(getCursor())).find()) {
                // Both Predicate-related imports become candidates for removal; the Objects import
                // is kept, because the result still names Objects.
                maybeRemoveImport("java.util.function.Predicate");
                maybeRemoveImport("java.util.function.Predicate.not");
                if (after == null)
                  after =
                      JavaTemplate.builder("java.util.Objects::nonNull")
                          .bindType("java.util.function.Predicate<T>")
                          .genericTypes("T")
                          .build();
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace()),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // No match at this lambda, so its body is still traversed.
              return super.visitLambda(elem, ctx);
            }

            // Handles the `Predicate.not(..)` invocation form; the lambda template is also tried
            // first here.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (beforeLambda == null)
                beforeLambda =
                    JavaTemplate.builder("(o)->o != null")
                        .bindType("java.util.function.Predicate<T>")
                        .genericTypes("T")
                        .build();
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeLambda.matcher(getCursor())).find()) {
                if (after == null)
                  after =
                      JavaTemplate.builder("java.util.Objects::nonNull")
                          .bindType("java.util.function.Predicate<T>")
                          .genericTypes("T")
                          .build();
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace()),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              if (beforeNegatedPredicate == null)
                beforeNegatedPredicate =
                    JavaTemplate.builder(
                            "java.util.function.Predicate.not(java.util.Objects::isNull)")
                        .bindType("java.util.function.Predicate<T>")
                        .genericTypes("T")
                        .build();
              if ((matcher = beforeNegatedPredicate.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.function.Predicate");
                maybeRemoveImport("java.util.function.Predicate.not");
                if (after == null)
                  after =
                      JavaTemplate.builder("java.util.Objects::nonNull")
                          .bindType("java.util.function.Predicate<T>")
                          .genericTypes("T")
                          .build();
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace()),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Falls back to default traversal of the invocation's parts.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Visitor runs only where the Predicate type is used and neither template-definition type is
      // referenced.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.function.Predicate", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
