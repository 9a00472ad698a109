/*
 * Bundles three OpenRewrite recipes that rewrite Java source:
 * `clazz.isAssignableFrom(object.getClass())` becomes `clazz.isInstance(object)`, the lambda `o ->
 * clazz.isInstance(o)` becomes `clazz::isInstance`, and `o -> clazz.cast(o)` becomes
 * `clazz::cast`. The outer recipe rewrites nothing itself and only hands out the three nested
 * recipes, which are built the same way. Each nested visitor tries a "before" template at the
 * current node and, on a match, splices in an "after" template that carries over the captured
 * class expression (and object). A precondition gate skips whole files that lack the needed calls
 * or types.
 */
package tech.raltarel.errorprone.refasterrules;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;
import org.openrewrite.java.tree.J;

/**
 * Refaster recipes for {@code
 * tech/raltarel/errorprone/refasterrules/ClassRules.java}.
 */
public class ClassRulesRecipes extends Recipe {

  @Override
  public String getDisplayName() {
    return "`ClassRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to expressions dealing with `Class`es.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/ClassRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // The three nested recipes become children of this composite, each a fresh instance, in the
    // order listed.
    return Arrays.asList(
        new ClassIsInstanceWithClassAndObjectRecipe(),
        new ClassIsInstanceWithClassRecipe(),
        new ClassCastRecipe()
    );
  }

  @NullMarked
  public static class ClassIsInstanceWithClassAndObjectRecipe extends Recipe {

    @Override
    public String getDisplayName() {
      return "Refaster template `ClassRules.ClassIsInstanceWithClassAndObject`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Class#isInstance(Object)` over more contrived or more fragile alternatives.";
    }

    @Override
    @SuppressWarnings("all")
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // The anonymous visitor owns both templates as fields, so each visitor returned by
      // getVisitor builds them at most once.
      AbstractRefasterJavaVisitor visitor = new org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor() {

        // Both stay null until needed: `before` is built on the first visited invocation, and
        // `after` only after a first match, so a file with no match never builds it.
        JavaTemplate before;
        JavaTemplate after;

        @Override
        @SuppressWarnings("unchecked")
        public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
          if (before == null) {
            // The `any` holes capture arbitrary expressions, with clazz as parameter 0 and object
            // as parameter 1. Declaring T and S as generic lets any Class and any receiver type
            // match.
            before = JavaTemplate.builder("#{clazz:any(java.lang.Class<T>)}.isAssignableFrom(#{object:any(S)}.getClass())").genericTypes("T", "S").build();
          }

          JavaTemplate.Matcher matcher;
          // The matcher is assigned inside the condition so that its captured parameters can be
          // reused in the rewrite below.
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate.builder("#{clazz:any(java.lang.Class<T>)}.isInstance(#{object:any(S)})").genericTypes("T", "S").build();
            }

            // Replaces the whole invocation in place, e.g.
            // `String.class.isAssignableFrom(x.getClass())` becomes `String.class.isInstance(x)`.
            // Then embed shortens qualified names and simplifies boolean expressions around the
            // result.
            return embed(
              after.apply(
                  getCursor(),
                  elem.getCoordinates().replace()
                  , matcher.parameter(0), matcher.parameter(1))
              , getCursor()
              , ctx
              , EmbeddingOption.SHORTEN_NAMES
              , EmbeddingOption.SIMPLIFY_BOOLEANS);
          }

          // With no match, the default traversal still visits child nodes, so invocations nested
          // in arguments are checked too.
          return super.visitMethodInvocation(elem, ctx);
        }
      };

      // All four conditions must hold: the file uses both `isAssignableFrom` and `getClass`, and
      // it references neither `BeforeTemplate` nor `Semantics`, which leaves sources that define
      // such templates unchanged.
      return Preconditions.check(Preconditions.and(
        new org.openrewrite.java.search.UsesMethod<>("java.lang.Class isAssignableFrom(..)", true),
        new org.openrewrite.java.search.UsesMethod<>("java.lang.Object getClass(..)", true),
        Preconditions.not(new org.openrewrite.java.search.UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new org.openrewrite.java.search.UsesType<>("org.openrewrite.java.template.Semantics", true))), visitor);
    }
  }

  @NullMarked
  public static class ClassIsInstanceWithClassRecipe extends Recipe {

    @Override
    public String getDisplayName() {
      return "Refaster template `ClassRules.ClassIsInstanceWithClass`";
    }

    @Override
    public String getDescription() {
      return "Prefer `clazz::isInstance` over more verbose alternatives.";
    }

    @Override
    @SuppressWarnings("all")
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor() {

        JavaTemplate before;
        JavaTemplate after;

        @Override
        @SuppressWarnings("unchecked")
        public J visitLambda(J.Lambda elem, ExecutionContext ctx) {
          if (before == null) {
            // Only a one-parameter lambda whose body passes that parameter straight to
            // `isInstance` matches, and bindType ties the match to the lambda being typed as a
            // `Predicate`.
            before = JavaTemplate.builder("(o)->#{clazz:any(java.lang.Class<T>)}.isInstance(o)").bindType("java.util.function.Predicate<S>").genericTypes("T", "S").build();
          }

          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate.builder("#{clazz:any(java.lang.Class<T>)}::isInstance").bindType("java.util.function.Predicate<S>").genericTypes("T", "S").build();
            }

            // Only parameter 0, the class expression, carries over, because the method reference
            // takes no argument: `o -> Foo.class.isInstance(o)` becomes `Foo.class::isInstance`.
            return embed(
              after.apply(
                  getCursor(),
                  elem.getCoordinates().replace()
                  , matcher.parameter(0))
              , getCursor()
              , ctx
              , EmbeddingOption.SHORTEN_NAMES);
          }

          return super.visitLambda(elem, ctx);
        }
      };

      // Requires both a `Predicate` reference and an `isInstance` call before any lambda in the
      // file is visited.
      return Preconditions.check(Preconditions.and(
        new org.openrewrite.java.search.UsesType<>("java.util.function.Predicate", true),
        new org.openrewrite.java.search.UsesMethod<>("java.lang.Class isInstance(..)", true),
        Preconditions.not(new org.openrewrite.java.search.UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new org.openrewrite.java.search.UsesType<>("org.openrewrite.java.template.Semantics", true))), visitor);
    }
  }

  @NullMarked
  public static class ClassCastRecipe extends Recipe {

    @Override
    public String getDisplayName() {
      return "Refaster template `ClassRules.ClassCast`";
    }

    @Override
    public String getDescription() {
      return "Prefer `clazz::cast` over more verbose alternatives.";
    }

    @SuppressWarnings("all")
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor() {

        JavaTemplate before;
        JavaTemplate after;

        @Override
        @SuppressWarnings("unchecked")
        public J visitLambda(J.Lambda elem, ExecutionContext ctx) {
          if (before == null) {
            // `U extends S` requires the cast target class to be a subtype of the function's
            // result type, while the input type T is left unconstrained.
            before = JavaTemplate.builder("(o)->#{clazz:any(java.lang.Class<U>)}.cast(o)").bindType("java.util.function.Function<T, S>").genericTypes("T", "S", "U extends S").build();
          }

          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after = JavaTemplate.builder("#{clazz:any(java.lang.Class<U>)}::cast").bindType("java.util.function.Function<T, S>").genericTypes("T", "S", "U extends S").build();
            }

            // Rewrites, e.g., `o -> Integer.class.cast(o)` into `Integer.class::cast`, keeping the
            // same `Function` typing.
            return embed(
              after.apply(
                  getCursor(),
                  elem.getCoordinates().replace()
                  , matcher.parameter(0))
              , getCursor()
              , ctx
              , EmbeddingOption.SHORTEN_NAMES);
          }

          // Unmatched lambdas fall through to the default traversal, so lambdas nested inside them
          // are still checked.
          return super.visitLambda(elem, ctx);
        }
      };

      // Requires both a `Function` reference and a `Class.cast` call, with the same
      // template-annotation exclusions as the other recipes.
      return Preconditions.check(Preconditions.and(
        new org.openrewrite.java.search.UsesType<>("java.util.function.Function", true),
        new org.openrewrite.java.search.UsesMethod<>("java.lang.Class cast(..)", true),
        Preconditions.not(new org.openrewrite.java.search.UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
        Preconditions.not(new org.openrewrite.java.search.UsesType<>("org.openrewrite.java.template.Semantics", true))), visitor);
    }
  }
}
