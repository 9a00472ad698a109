/*
 * Rewrites `sb.append(s.repeat(n))` into `sb.repeat(s, n)` through a single nested recipe. Its
 * preconditions require a source to call both `String#repeat` and `StringBuilder#append` and to
 * reference neither `BeforeTemplate` nor `Semantics`. The visitor lazily builds one "before" and
 * one "after" template and caches them for its lifetime. On a match, it substitutes the three
 * captured expressions into the replacement.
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
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;
import org.openrewrite.java.tree.J;

/** OpenRewrite recipes for {@link StringBuilderRules}. */
public class StringBuilderRulesRecipes extends Recipe {
  /** Instantiates a new instance. */
  public StringBuilderRulesRecipes() {}

  @Override
  public String getDisplayName() {
    return "`StringBuilderRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to expressions dealing with `StringBuilder`s.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/StringBuilderRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    return Arrays.asList(new StringBuilderRepeatRecipe());
  }

  /**
   * Refaster Template: tech.raltarel.errorprone.refasterrules.StringBuilderRules.StringBuilderRepeat
   */
  @NullMarked
  public static class StringBuilderRepeatRecipe extends Recipe {
    /** Instantiates a new instance. */
    public StringBuilderRepeatRecipe() {}

    @Override
    public String getDisplayName() {
      return "Prefer `StringBuilder#repeat(CharSequence, int)` over less efficient alternatives";
    }

    @Override
    public String getDescription() {
      return """
             <strong>Warning:</strong> this rule is not behavior preserving: while the original code
              throws a `NullPointerException` if the repeated string is `null`, the replacement
              code will repeat the literal string `"null"`.""";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      return Preconditions.check(
          Preconditions.and(
              new UsesMethod<>("java.lang.String repeat(..)", true),
              new UsesMethod<>("java.lang.StringBuilder append(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          new AbstractRefasterJavaVisitor() {
            // Both stay null until first needed. `after` is only built once some invocation has
            // matched `before`.
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              // No custom parser classpath is configured, since every type in the pattern is from
              // `java.lang`. The pattern only matches when the appended argument is itself a
              // direct `String#repeat` call.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{sb:any(java.lang.StringBuilder)}.append(#{cs:any(java.lang.String)}.repeat(#{count:any(int)}))")
                        .bindType("java.lang.StringBuilder")
                        .build();
              }

              JavaTemplate.Matcher matcher;
              // Captures follow placeholder order. For `out.append("ab".repeat(3))`,
              // `parameter(0)` is `out`, `parameter(1)` is `"ab"`, and `parameter(2)` is `3`.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{sb:any(java.lang.StringBuilder)}.repeat(#{cs:any(java.lang.String)}, #{count:any(int)})")
                          .bindType("java.lang.StringBuilder")
                          .build();
                }
                // The captures are passed in the order of the "after" template's placeholders, so
                // `out.append("ab".repeat(3))` becomes `out.repeat("ab", 3)`. Swapping the
                // arguments would put the count where the string belongs.
                return embed(after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }

              // Non-matching invocations continue through the default traversal so that nested
              // `append` calls are still reached.
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          });
    }
  }
}
