/*
 * Bundles eight OpenRewrite recipes that each rewrite one kind of equality expression in Java
 * source into a shorter form. They turn enum comparisons into `==`, enum predicates into identity
 * lambdas and equals lambdas into method references. They also remove double negation, turn
 * negated comparisons into `!=` or `==`, and replace Optional-wrapped comparisons with `equals` or
 * `Objects.equals`. Each nested recipe wraps its visitor in a precondition, builds its
 * JavaTemplates lazily and tries its before templates in a fixed order on each visited node. The
 * first match fills the after template with the captured arguments and embeds the result, while
 * nodes that match nothing go to the superclass visit so traversal reaches their children.
 */
package tech.raltarel.errorprone.refasterrules;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

/**
 * Suppresses javac lint categories and named static-analysis checks for the whole class and its
 * nested recipes, so the template-heavy code compiles without warnings.
 */
@SuppressWarnings({
  "all",
  "deprecation",
  "unchecked",
  "serial",
  "Varifier",
  "UnusedVariable",
  "MethodInvocationParametersCheck",
  "BanJNDI"
})
public class EqualityRulesRecipes extends Recipe {
  /** Instantiates a new instance. */
  public EqualityRulesRecipes() {}

  // The name under which the composite recipe is listed; the nested recipes carry their own names.
  @Override
  public String getDisplayName() {
    return "`EqualityRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The description is two concatenated lines. The second is a Markdown-style source reference,
    // so tools that render descriptions show it as a link.
    return "Refaster rules related to expressions dealing with (in)equalities.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/EqualityRules).";
  }

  // Returning a non-empty list makes this a composite recipe: running it runs each listed nested
  // recipe, and it contributes no visitor of its own.
  @Override
  public List<Recipe> getRecipeList() {
    // A fresh instance of each of the eight nested recipes is created per call. Adding a new
    // nested recipe class has no effect until it is also added here.
    return Arrays.asList(
        new EqualToWithEnumRecipe(),
        new EqualToRecipe(),
        new ObjectEqualsRecipe(),
        new BooleanIdentityRecipe(),
        new NotEqualToRecipe(),
        new EqualToWithBooleanRecipe(),
        new ObjectEqualsWithObjectRecipe(),
        new ObjectsEqualsRecipe());
  }

  /**
   * Prefer enum {@code ==} comparison over less idiomatic alternatives.
   *
   * @see EqualityRules.EqualToWithEnum
   */
  @NullMarked
  public static class EqualToWithEnumRecipe extends Recipe {
    /** Instantiates a new instance. */
    public EqualToWithEnumRecipe() {}

    /**
     * Display name that ties this recipe to the enum `==` rule it implements.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `EqualityRules.EqualToWithEnum`";
    }

    @Override
    public String getDescription() {
      return "Prefer enum `==` comparison over less idiomatic alternatives.";
    }

    /**
     * The precondition skips files that use `BeforeTemplate` or `Semantics`, which are files
     * defining templates themselves, so rule sources are not rewritten. It also requires a call to
     * `Enum.equals`, `Enum.ordinal` or `Objects.equals`, because without one none of the three
     * before templates could match.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      return Preconditions.check(
          Preconditions.and(
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("java.lang.Enum equals(..)", true),
                  new UsesMethod<>("java.lang.Enum ordinal(..)", true),
                  Preconditions.and(
                      new UsesType<>("java.util.Objects", true),
                      new UsesMethod<>("java.util.Objects equals(..)", true)))),
          new AbstractRefasterJavaVisitor() {
            // Matches `a.equals(b)` where both sides share one enum type `T`. Like the other
            // templates here it stays null until first needed and is then reused by later visits
            // of this visitor instance.
            JavaTemplate beforeEqualsMethod;
            JavaTemplate beforeObjectsEquals;
            JavaTemplate beforeOrdinal;
            // The single after template `a == b`, shared by all three before branches. Each branch
            // builds the identical template if it is still null, so whichever branch matches first
            // creates it.
            JavaTemplate after;

            // Only the ordinal comparison `a.ordinal() == b.ordinal()` is a binary node, so in
            // practice this visit rewrites that form. The two equals templates are still tried
            // first and simply fail to match a binary node.
            @Override
            public J visitBinary(J.Binary elem, ExecutionContext ctx) {
              if (beforeEqualsMethod == null) {
                // The bound `T extends Enum<T>` forces both placeholders to the same enum type, so
                // comparing two different enum types is left untouched.
                beforeEqualsMethod = JavaTemplate.builder("#{a:any(T)}.equals(#{other:any(T)})")
                    .genericTypes("T extends java.lang.Enum<T>").build();
              }
              JavaTemplate.Matcher matcher;
              // `find()` tests whether the node under the cursor has the template's shape and
              // types. On success, `parameter(0)` and `parameter(1)` hold the expressions bound to
              // `a` and `other`, in template order.
              if ((matcher = beforeEqualsMethod.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{a:any(T)} == #{other:any(T)}")
                      .genericTypes("T extends java.lang.Enum<T>").build();
                }
                // The after template replaces the whole visited node with `a == b`, using the
                // captured operands. SHORTEN_NAMES turns fully qualified names into simple names
                // with imports, and SIMPLIFY_BOOLEANS folds boolean expressions the substitution
                // may leave behind.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeObjectsEquals == null) {
                beforeObjectsEquals = JavaTemplate
                    .builder("java.util.Objects.equals(#{a:any(T)}, #{other:any(T)})")
                    .genericTypes("T extends java.lang.Enum<T>").build();
              }
              // `Objects.equals(a, b)` is matched here as well, although a binary node never has
              // that shape; the method-invocation visit below is where this form is rewritten.
              if ((matcher = beforeObjectsEquals.matcher(getCursor())).find()) {
                // The rewrite drops the only use of `Objects` in this expression, so the import is
                // scheduled for removal. It is only removed if nothing else in the file still
                // refers to it.
                maybeRemoveImport("java.util.Objects");
                if (after == null) {
                  after = JavaTemplate.builder("#{a:any(T)} == #{other:any(T)}")
                      .genericTypes("T extends java.lang.Enum<T>").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeOrdinal == null) {
                beforeOrdinal = JavaTemplate
                    .builder("#{a:any(T)}.ordinal() == #{other:any(T)}.ordinal()")
                    .genericTypes("T extends java.lang.Enum<T>").build();
              }
              // For two constants of one enum, equal ordinals imply the same constant. For
              // example, `Color.RED.ordinal() == c.ordinal()` becomes `Color.RED == c`.
              if ((matcher = beforeOrdinal.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{a:any(T)} == #{other:any(T)}")
                      .genericTypes("T extends java.lang.Enum<T>").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // With no match, the default visit descends into the operands, so enum comparisons
              // nested inside larger expressions are still reached.
              return super.visitBinary(elem, ctx);
            }

            // Handles `a.equals(b)` and `Objects.equals(a, b)`, which are method invocations. The
            // order of tries matches the binary visit, so a node gets the same treatment whichever
            // visit sees it.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (beforeEqualsMethod == null) {
                beforeEqualsMethod = JavaTemplate.builder("#{a:any(T)}.equals(#{other:any(T)})")
                    .genericTypes("T extends java.lang.Enum<T>").build();
              }
              JavaTemplate.Matcher matcher;
              // An instance call such as `day.equals(Day.MONDAY)` matches here and becomes `day ==
              // Day.MONDAY`.
              if ((matcher = beforeEqualsMethod.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{a:any(T)} == #{other:any(T)}")
                      .genericTypes("T extends java.lang.Enum<T>").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeObjectsEquals == null) {
                beforeObjectsEquals = JavaTemplate
                    .builder("java.util.Objects.equals(#{a:any(T)}, #{other:any(T)})")
                    .genericTypes("T extends java.lang.Enum<T>").build();
              }
              // A static call such as `Objects.equals(x, y)` with two values of one enum type
              // becomes `x == y`.
              if ((matcher = beforeObjectsEquals.matcher(getCursor())).find()) {
                // Removing the import before building the replacement has no ordering effect; the
                // removal is only queued and applied after the visit.
                maybeRemoveImport("java.util.Objects");
                if (after == null) {
                  after = JavaTemplate.builder("#{a:any(T)} == #{other:any(T)}")
                      .genericTypes("T extends java.lang.Enum<T>").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeOrdinal == null) {
                beforeOrdinal = JavaTemplate
                    .builder("#{a:any(T)}.ordinal() == #{other:any(T)}.ordinal()")
                    .genericTypes("T extends java.lang.Enum<T>").build();
              }
              // An ordinal comparison is a binary node, not an invocation, so this branch is not
              // expected to fire from this visit.
              if ((matcher = beforeOrdinal.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{a:any(T)} == #{other:any(T)}")
                      .genericTypes("T extends java.lang.Enum<T>").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Falls back to the default traversal so arguments and the receiver of an unmatched
              // call are still visited.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer enum {@code ==} comparison over less idiomatic alternatives.
   *
   * @see EqualityRules.EqualTo
   */
  @NullMarked
  public static class EqualToRecipe extends Recipe {
    /** Instantiates a new instance. */
    public EqualToRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `EqualityRules.EqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer enum `==` comparison over less idiomatic alternatives.";
    }

    /**
     * The visitor runs only in files that use `Predicate`, since both before forms must be typed
     * as a `Predicate`. Files defining templates are excluded as in the other recipes.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.function.Predicate", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Matches `Predicate.isEqual(x)` for an enum `x`. `bindType` requires the matched
            // expression to have type `Predicate<T>`, so an `isEqual` call whose result is used
            // under another type does not match.
            JavaTemplate beforeIsEqualPredicate;
            // Matches the method reference `x::equals` used as a `Predicate<T>` on an enum
            // receiver.
            JavaTemplate beforeMethodReference;
            // The after form `v -> v == x`, shared by both before branches and built by whichever
            // matches first.
            JavaTemplate after;

            // A method reference is an expression node but not a method invocation, so this
            // generic expression visit is what reaches `x::equals`; both templates are tried here.
            @Override
            public J visitExpression(Expression elem, ExecutionContext ctx) {
              if (beforeIsEqualPredicate == null) {
                beforeIsEqualPredicate = JavaTemplate
                    .builder("java.util.function.Predicate.isEqual(#{targetRef:any(T)})")
                    .bindType("java.util.function.Predicate<T>").genericTypes("T extends java.lang.Enum<T>").build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeIsEqualPredicate.matcher(getCursor())).find()) {
                // Two imports are queued for removal: the type import and the static import of
                // `isEqual`. Either kind may have been used to write the call, and each is dropped
                // only if the file no longer refers to it.
                maybeRemoveImport("java.util.function.Predicate");
                maybeRemoveImport("java.util.function.Predicate.isEqual");
                if (after == null) {
                  after = JavaTemplate.builder("(v)->v == #{targetRef:any(T)}")
                      .bindType("java.util.function.Predicate<T>").genericTypes("T extends java.lang.Enum<T>").build();
                }
                // The lambda parameter `v` comes from the template text, and `x` is the captured
                // argument. For example, `Predicate.isEqual(Color.RED)` becomes `v -> v ==
                // Color.RED`.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeMethodReference == null) {
                beforeMethodReference = JavaTemplate.builder("#{targetRef:any(T)}::equals")
                    .bindType("java.util.function.Predicate<T>").genericTypes("T extends java.lang.Enum<T>").build();
              }
              // For example, `Color.RED::equals` becomes `v -> v == Color.RED`; no import changes,
              // since the reference names no other type.
              if ((matcher = beforeMethodReference.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("(v)->v == #{targetRef:any(T)}")
                      .bindType("java.util.function.Predicate<T>").genericTypes("T extends java.lang.Enum<T>").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Unmatched expressions go to the default visit, which dispatches to the node's
              // specific visit and descends into children.
              return super.visitExpression(elem, ctx);
            }

            // `Predicate.isEqual(x)` is a method invocation, so this visit covers it directly. The
            // same two templates are tried in the same order as in the expression visit.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (beforeIsEqualPredicate == null) {
                beforeIsEqualPredicate = JavaTemplate
                    .builder("java.util.function.Predicate.isEqual(#{targetRef:any(T)})")
                    .bindType("java.util.function.Predicate<T>").genericTypes("T extends java.lang.Enum<T>").build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeIsEqualPredicate.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.function.Predicate");
                maybeRemoveImport("java.util.function.Predicate.isEqual");
                if (after == null) {
                  after = JavaTemplate.builder("(v)->v == #{targetRef:any(T)}")
                      .bindType("java.util.function.Predicate<T>").genericTypes("T extends java.lang.Enum<T>").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeMethodReference == null) {
                beforeMethodReference = JavaTemplate.builder("#{targetRef:any(T)}::equals")
                    .bindType("java.util.function.Predicate<T>").genericTypes("T extends java.lang.Enum<T>").build();
              }
              if ((matcher = beforeMethodReference.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("(v)->v == #{targetRef:any(T)}")
                      .bindType("java.util.function.Predicate<T>").genericTypes("T extends java.lang.Enum<T>").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Default traversal for calls that match neither template.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer {@link Object#equals(Object)} method references over more verbose alternatives.
   *
   * @see EqualityRules.ObjectEquals
   */
  @NullMarked
  public static class ObjectEqualsRecipe extends Recipe {
    /** Instantiates a new instance. */
    public ObjectEqualsRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `EqualityRules.ObjectEquals`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Object#equals(Object)` method references over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Requires both a `Predicate` type and an `Object.equals` call, because the lambda form only
      // exists with both present. Files defining templates are excluded.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.function.Predicate", true),
              new UsesMethod<>("java.lang.Object equals(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Matches a one-parameter lambda `e -> v.equals(e)` typed as `Predicate<T>`. The body
            // must call `equals` on the captured `v` with the lambda's own parameter as argument.
            JavaTemplate before;
            JavaTemplate after;

            // Only lambda nodes can have the before shape, so this is the only visit overridden.
            @Override
            public J visitLambda(J.Lambda elem, ExecutionContext ctx) {
              if (before == null) {
                before = JavaTemplate.builder("(e)->#{v:any(T)}.equals(e)")
                    .bindType("java.util.function.Predicate<T>").genericTypes("T").build();
              }
              JavaTemplate.Matcher matcher;
              // For example, `s -> prefix.equals(s)` captures `prefix` and becomes
              // `prefix::equals`.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{v:any(T)}::equals")
                      .bindType("java.util.function.Predicate<T>").genericTypes("T").build();
                }
                // Only SHORTEN_NAMES is requested, unlike the other recipes: the result is a
                // method reference, which holds no boolean expression to simplify.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Non-matching lambdas are still traversed, so nested lambdas inside their bodies
              // can be rewritten.
              return super.visitLambda(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer using the boolean expression as-is over more contrived alternatives.
   *
   * @see EqualityRules.BooleanIdentity
   */
  @NullMarked
  public static class BooleanIdentityRecipe extends Recipe {
    /** Instantiates a new instance. */
    public BooleanIdentityRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `EqualityRules.BooleanIdentity`";
    }

    @Override
    public String getDescription() {
      return "Prefer using the boolean expression as-is over more contrived alternatives.";
    }

    /**
     * The returned set holds one tag and is immutable. A caller that needs to add tags must copy
     * it first.
     */
    @Override
    public Set<String> getTags() {
      return Collections.singleton("RSPEC-S2761");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // No type or method check is needed: the pattern is pure syntax on a boolean, so only files
      // defining templates are excluded.
      return Preconditions.check(
          Preconditions.and(
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitUnary(J.Unary elem, ExecutionContext ctx) {
              if (before == null) {
                // Matches two stacked logical negations applied to any boolean expression.
                before = JavaTemplate.builder("!!#{b:any(boolean)}").build();
              }
              JavaTemplate.Matcher matcher;
              // For example, `!!isReady()` captures `isReady()` and becomes `isReady()`. For any
              // boolean `b`, `!!b` equals `b`, so the value is unchanged.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // A single negation does not match and is traversed normally; a triple negation
              // `!!!b` matches on its inner `!!b`, leaving `!b`.
              return super.visitUnary(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer {@code !=} over more contrived alternatives.
   *
   * @see EqualityRules.NotEqualTo
   */
  @NullMarked
  public static class NotEqualToRecipe extends Recipe {
    /** Instantiates a new instance. */
    public NotEqualToRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `EqualityRules.NotEqualTo`";
    }

    @Override
    public String getDescription() {
      return "Prefer `!=` over more contrived alternatives.";
    }

    /**
     * Two tags in a mutable set; the same pair appears on the `==` counterpart recipe below.
     */
    @Override
    public Set<String> getTags() {
      return new HashSet<>(Arrays.asList("RSPEC-S1940", "RSPEC-S1244"));
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Only files defining templates are excluded, because every before form uses plain operators
      // with no library calls.
      return Preconditions.check(
          Preconditions.and(
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Matches `!(a == b)` on two booleans. The double and Object variants below reuse the
            // same `!(... == ...)` shape with other operand types.
            JavaTemplate beforeNegatedEquality;
            // The second occurrence of `b2` carries no type and refers back to the first, so the
            // ternary matches only when both branches negate and repeat the same expression.
            JavaTemplate beforeTernary;
            JavaTemplate beforeDoubleEquality;
            JavaTemplate beforeObjectEquality;
            JavaTemplate after;

            // The negated-equality template is tried first here too, but only the ternary template
            // can match a ternary node.
            @Override
            public J visitTernary(J.Ternary elem, ExecutionContext ctx) {
              if (beforeNegatedEquality == null) {
                beforeNegatedEquality = JavaTemplate
                    .builder("!(#{b1:any(boolean)} == #{b2:any(boolean)})").build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeNegatedEquality.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} != #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeTernary == null) {
                beforeTernary = JavaTemplate
                    .builder("#{b1:any(boolean)} ? !#{b2:any(boolean)} : #{b2}")
                    .build();
              }
              // For example, `a ? !b : b` becomes `a != b`. Trace with `a = true, b = false`: the
              // ternary yields `!false = true`, and `true != false` is also `true`.
              if ((matcher = beforeTernary.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} != #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Unmatched ternaries go to the default visit, so conditions and branches are still
              // searched for other patterns.
              return super.visitTernary(elem, ctx);
            }

            // A leading `!` makes the expression a unary node, so all three negated comparisons
            // are rewritten from this visit; the ternary template is tried but cannot match a
            // unary node.
            @Override
            public J visitUnary(J.Unary elem, ExecutionContext ctx) {
              if (beforeNegatedEquality == null) {
                beforeNegatedEquality = JavaTemplate
                    .builder("!(#{b1:any(boolean)} == #{b2:any(boolean)})").build();
              }
              JavaTemplate.Matcher matcher;
              // For example, `!(x == y)` on booleans becomes `x != y`. Because the boolean
              // template is tried first, two boolean operands are never handed to the double or
              // Object branches below.
              if ((matcher = beforeNegatedEquality.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} != #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeTernary == null) {
                beforeTernary = JavaTemplate
                    .builder("#{b1:any(boolean)} ? !#{b2:any(boolean)} : #{b2}")
                    .build();
              }
              if ((matcher = beforeTernary.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} != #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Same shape with `double` operands. The boolean and double templates are distinct,
              // so an operand pair only matches the template of its own type.
              if (beforeDoubleEquality == null) {
                beforeDoubleEquality = JavaTemplate
                    .builder("!(#{b1:any(double)} == #{b2:any(double)})").build();
              }
              // The after template used here is the shared one, whose placeholders are typed
              // boolean; the captured double operands are substituted into it as they are.
              if ((matcher = beforeDoubleEquality.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} != #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // The Object form comes last, so boolean and double comparisons are taken by the
              // earlier branches before this one is tried.
              if (beforeObjectEquality == null) {
                beforeObjectEquality = JavaTemplate
                    .builder("!(#{b1:any(java.lang.Object)} == #{b2:any(java.lang.Object)})")
                    .build();
              }
              // For example, `!(node == root)` on references becomes `node != root`. This is
              // reference comparison, not a call to `equals`.
              if ((matcher = beforeObjectEquality.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} != #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Default traversal reaches the operand of an unmatched negation, so a pattern
              // nested inside it can still be rewritten.
              return super.visitUnary(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer {@code ==} over more contrived alternatives.
   *
   * @see EqualityRules.EqualToWithBoolean
   */
  @NullMarked
  public static class EqualToWithBooleanRecipe extends Recipe {
    /** Instantiates a new instance. */
    public EqualToWithBooleanRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `EqualityRules.EqualToWithBoolean`";
    }

    @Override
    public String getDescription() {
      return "Prefer `==` over more contrived alternatives.";
    }

    @Override
    public Set<String> getTags() {
      return new HashSet<>(Arrays.asList("RSPEC-S1940", "RSPEC-S1244"));
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Mirrors the `!=` recipe: only files defining templates are excluded.
      return Preconditions.check(
          Preconditions.and(
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Matches `!(a != b)` on booleans; together with the double and Object variants these
            // are the exact inverses of the `!=` recipe's patterns.
            JavaTemplate beforeNegatedInequality;
            // Matches `a ? b : !b`, with the false branch the negation of the same expression as
            // the true branch, through the untyped back-reference `#{b2}`.
            JavaTemplate beforeTernary;
            JavaTemplate beforeDoubleInequality;
            JavaTemplate beforeObjectInequality;
            // The shared after template `a == b`, typed with boolean placeholders and built by the
            // first branch that matches.
            JavaTemplate after;

            // Only the ternary template can match here; the negated-inequality template is tried
            // first and fails on a ternary node.
            @Override
            public J visitTernary(J.Ternary elem, ExecutionContext ctx) {
              if (beforeNegatedInequality == null) {
                beforeNegatedInequality = JavaTemplate
                    .builder("!(#{b1:any(boolean)} != #{b2:any(boolean)})").build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeNegatedInequality.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} == #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeTernary == null) {
                beforeTernary = JavaTemplate
                    .builder("#{b1:any(boolean)} ? #{b2:any(boolean)} : !#{b2}")
                    .build();
              }
              // For example, `a ? b : !b` becomes `a == b`. Trace with `a = false, b = false`: the
              // ternary yields `!false = true`, and `false == false` is also `true`.
              if ((matcher = beforeTernary.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} == #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Unmatched ternaries fall through to the default traversal.
              return super.visitTernary(elem, ctx);
            }

            // Negated inequalities are unary nodes, so this visit rewrites the boolean, double and
            // Object forms in that order.
            @Override
            public J visitUnary(J.Unary elem, ExecutionContext ctx) {
              if (beforeNegatedInequality == null) {
                beforeNegatedInequality = JavaTemplate
                    .builder("!(#{b1:any(boolean)} != #{b2:any(boolean)})").build();
              }
              JavaTemplate.Matcher matcher;
              // For example, `!(flag != other)` becomes `flag == other`.
              if ((matcher = beforeNegatedInequality.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} == #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeTernary == null) {
                beforeTernary = JavaTemplate
                    .builder("#{b1:any(boolean)} ? #{b2:any(boolean)} : !#{b2}")
                    .build();
              }
              if ((matcher = beforeTernary.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} == #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Same negated-inequality shape with `double` operands, tried only after the boolean
              // form fails.
              if (beforeDoubleInequality == null) {
                beforeDoubleInequality = JavaTemplate
                    .builder("!(#{b1:any(double)} != #{b2:any(double)})").build();
              }
              if ((matcher = beforeDoubleInequality.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} == #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeObjectInequality == null) {
                beforeObjectInequality = JavaTemplate
                    .builder("!(#{b1:any(java.lang.Object)} != #{b2:any(java.lang.Object)})")
                    .build();
              }
              // Reference operands are tried last; for example, `!(a != b)` on two objects becomes
              // `a == b`, keeping reference comparison.
              if ((matcher = beforeObjectInequality.matcher(getCursor())).find()) {
                if (after == null) {
                  after = JavaTemplate.builder("#{b1:any(boolean)} == #{b2:any(boolean)}").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // With no match, traversal continues into the negated operand.
              return super.visitUnary(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer {@link Object#equals(Object)} over more contrived alternatives.
   *
   * @see EqualityRules.ObjectEqualsWithObject
   */
  @NullMarked
  public static class ObjectEqualsWithObjectRecipe extends Recipe {
    /** Instantiates a new instance. */
    public ObjectEqualsWithObjectRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `EqualityRules.ObjectEqualsWithObject`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Object#equals(Object)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // All three before forms wrap values in `Optional.of` and call `Optional.equals`, so files
      // without those uses are skipped along with files defining templates.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Optional", true),
              new UsesMethod<>("java.util.Optional equals(..)", true),
              new UsesMethod<>("java.util.Optional of(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Matches `Optional.of(v).equals(Optional.of(o))`. The two generic types `T` and `S`
            // are independent, so the values need not share a type.
            JavaTemplate beforeOptionalOf;
            JavaTemplate beforeOptionalOfNullable;
            // The reversed form puts the `ofNullable` side first. Its placeholders are declared in
            // the order `obj`, then `value`, which the replacement must reverse.
            JavaTemplate beforeReversedOptional;
            JavaTemplate after;

            // Every before form is a call to `equals`, so only method invocations are visited.
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (beforeOptionalOf == null) {
                beforeOptionalOf = JavaTemplate
                    .builder(
                        "java.util.Optional.of(#{value:any(T)}).equals(java.util.Optional.of(#{obj:any(S)}))")
                    .genericTypes("T", "S").build();
              }
              JavaTemplate.Matcher matcher;
              // `Optional.of` already rejects a null argument, so `v` must be non-null for this
              // code to run; calling `v.equals(o)` directly therefore keeps the same receiver.
              if ((matcher = beforeOptionalOf.matcher(getCursor())).find()) {
                // The rewrite drops these uses of `Optional`, so the import is removed if nothing
                // else in the file uses it.
                maybeRemoveImport("java.util.Optional");
                if (after == null) {
                  after = JavaTemplate.builder("#{value:any(T)}.equals(#{obj:any(S)})")
                      .genericTypes("T", "S").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeOptionalOfNullable == null) {
                beforeOptionalOfNullable = JavaTemplate
                    .builder(
                        "java.util.Optional.of(#{value:any(T)}).equals(java.util.Optional.ofNullable(#{obj:any(S)}))")
                    .genericTypes("T", "S").build();
              }
              // Here the right side uses `ofNullable`, so `o` may be null; `v.equals(null)` is
              // still a call on the non-null `v`.
              if ((matcher = beforeOptionalOfNullable.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.Optional");
                if (after == null) {
                  after = JavaTemplate.builder("#{value:any(T)}.equals(#{obj:any(S)})")
                      .genericTypes("T", "S").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (beforeReversedOptional == null) {
                beforeReversedOptional = JavaTemplate
                    .builder(
                        "java.util.Optional.ofNullable(#{obj:any(S)}).equals(java.util.Optional.of(#{value:any(T)}))")
                    .genericTypes("T", "S").build();
              }
              // For example, `Optional.ofNullable(o).equals(Optional.of(v))` captures `o` as
              // parameter 0 and `v` as parameter 1.
              if ((matcher = beforeReversedOptional.matcher(getCursor())).find()) {
                maybeRemoveImport("java.util.Optional");
                if (after == null) {
                  after = JavaTemplate.builder("#{value:any(T)}.equals(#{obj:any(S)})")
                      .genericTypes("T", "S").build();
                }
                // The arguments are passed swapped so the non-null `v` becomes the receiver. The
                // example above yields `v.equals(o)`, not `o.equals(v)`.
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(1),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Non-matching calls are still traversed, so their arguments and receivers are
              // searched too.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }

  /**
   * Prefer {@link java.util.Objects#equals(Object, Object)} over more contrived alternatives.
   *
   * @see EqualityRules.ObjectsEquals
   */
  @NullMarked
  public static class ObjectsEqualsRecipe extends Recipe {
    /** Instantiates a new instance. */
    public ObjectsEqualsRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `EqualityRules.ObjectsEquals`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Objects#equals(Object, Object)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Requires `Optional`, `Optional.equals` and `Optional.ofNullable` uses, which the single
      // before form needs. Files defining templates are excluded.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Optional", true),
              new UsesMethod<>("java.util.Optional equals(..)", true),
              new UsesMethod<>("java.util.Optional ofNullable(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Matches two `ofNullable` wrappers compared with `equals`; both values may be null,
            // unlike the `of` forms in the previous recipe.
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                before = JavaTemplate
                    .builder(
                        "java.util.Optional.ofNullable(#{a:any(T)}).equals(java.util.Optional.ofNullable(#{b:any(S)}))")
                    .genericTypes("T", "S").build();
              }
              JavaTemplate.Matcher matcher;
              // For example, `Optional.ofNullable(a).equals(Optional.ofNullable(b))` becomes
              // `Objects.equals(a, b)`. If both are null, both forms give `true`; if one is null,
              // both give `false`.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Only the `Optional` import is queued for removal. The new `java.util.Objects`
                // reference is shortened by SHORTEN_NAMES, which adds the import if it is missing.
                maybeRemoveImport("java.util.Optional");
                if (after == null) {
                  after = JavaTemplate
                      .builder("java.util.Objects.equals(#{a:any(T)}, #{b:any(S)})")
                      .genericTypes("T", "S").build();
                }
                return embed(
                    after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // Default traversal for calls that do not have the double `ofNullable` shape.
              return super.visitMethodInvocation(elem, ctx);
            }
          });
    }
  }
}
