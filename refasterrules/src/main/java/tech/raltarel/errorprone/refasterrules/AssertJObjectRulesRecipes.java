/*
 * Rewrites hand-written AssertJ checks on plain objects into the dedicated ObjectAssert methods,
 * as a group of OpenRewrite recipes. The outer recipe only lists nine nested recipes. Each nested
 * recipe builds a visitor that, for every method invocation, lazily builds a "before"
 * JavaTemplate, tries to match it at the cursor, and on a match builds an "after" template and
 * splices the captured expressions into it. The template fields live on the anonymous visitor
 * instance, so each is parsed at most once per visitor and then reused for later nodes. Every
 * visitor is wrapped in preconditions, so files that never use the relevant AssertJ and JDK
 * methods are skipped without running it.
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

/**
 * Composite recipe that groups the nested recipes; running it runs each recipe returned by
 * getRecipeList.
 */
public class AssertJObjectRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`AssertJObjectRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The trailing backslash in the text block suppresses the final line break, so the description
    // ends directly after the closing period.
    return """
    Refaster rules related to AssertJ assertions over arbitrary objects.
    [Source](https://error-prone.raltarel.tech/refasterrules/AssertJObjectRules).\
    """;
  }

  /**
   * Returns a new list on each call, so callers never share one list instance between calls.
   */
  @Override
  public List<Recipe> getRecipeList() {
    // Arrays.asList gives a fixed-size list: elements can be replaced but recipes cannot be added
    // or removed through it. The order here is the order in which the nine nested recipes are
    // listed.
    return Arrays.asList(
        new AssertThatIsInstanceOfRecipe(),
        new AssertThatIsEqualToRecipe(),
        new AssertThatIsNotEqualToRecipe(),
        new AssertThatHasToStringRecipe(),
        new AssertThatIsSameAsRecipe(),
        new AssertThatIsNotSameAsRecipe(),
        new AssertThatIsNullRecipe(),
        new AssertThatIsNotNullRecipe(),
        new AssertThatHasSameHashCodeAsRecipe());
  }

  /** Refaster template {@code AssertJObjectRules.AssertThatIsInstanceOf}. */
  @NullMarked
  public static class AssertThatIsInstanceOfRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatIsInstanceOfRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJObjectRules.AssertThatIsInstanceOf`";
    }

    @Override
    public String getDescription() {
      // Shown to users as the reason for the rewrite; it names the AssertJ method that replaces
      // the matched boolean assertion.
      return "Prefer `ObjectAssert#isInstanceOf(Class)` over more contrived alternatives.";
    }

    /**
     * Creates a fresh visitor on each call, so the template fields below are cached per visitor
     * instance and are never shared between separate getVisitor calls.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Anonymous subclass, so the lazily built templates can be kept as plain instance fields
      // beside the overridden visit method.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Matcher for assertThat(type.isInstance(actual)).isTrue(). It stays null until the
            // first visited invocation because building it needs the ExecutionContext to load the
            // AssertJ classpath.
            JavaTemplate before;
            // Replacement template, built only after the first successful match, so a visitor that
            // never matches never parses it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              // Base-class target-type check against ObjectAssert. When it fails, the node is left
              // as it is, but super still descends into its children so nested invocations can
              // still match.
              if (!isAssignableToTargetType("org.assertj.core.api.ObjectAssert")) {
                return super.visitMethodInvocation(methodInvocation, ctx);
              }
              if (before == null) {
                // Placeholders are captured in the order they appear, so type is parameter 0 and
                // actual is parameter 1. bindType declares the whole expression as
                // AbstractBooleanAssert, the type that assertThat(boolean) returns. The
                // assertj-core-3 resources give the template parser the AssertJ types it needs to
                // attribute the snippet.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{type:any(java.lang.Class<S>)}.isInstance(#{actual:any(T)}))"
                                + ".isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("S", "T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // Declared without a value because it is assigned inside the if condition, which
              // keeps the found matcher for reading its captured parameters.
              JavaTemplate.Matcher matcher;
              // find tests only the invocation at the current cursor position. A false result
              // falls through to the normal traversal at the end of the method.
              if ((matcher = before.matcher(getCursor())).find()) {
                // After the rewrite the boolean assertion type may no longer be referenced;
                // maybeRemoveImport drops its import only if nothing else in the file still uses
                // it.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  // The replacement types actual as ObjectAssert<T>, so T flows from the matched
                  // actual expression into the new assertion's type.
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).isInstanceOf(#{type:any(java.lang.Class<S>)})")
                          .bindType("org.assertj.core.api.ObjectAssert<T>")
                          .genericTypes("S", "T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // The argument order is swapped because the after template names actual first. For
                // example, assertThat(String.class.isInstance(obj)).isTrue() captures parameter 0
                // = String.class and parameter 1 = obj, which are applied as
                // assertThat(obj).isInstanceOf(String.class). embed receives SHORTEN_NAMES and
                // STATIC_IMPORT_ALWAYS, so the fully qualified Assertions.assertThat in the
                // template is turned into a short, statically imported call.
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(1),
                        matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // No match: continue the normal traversal so arguments and nested calls are still
              // visited. The matched branch above returns without visiting the children of the
              // replacement.
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // The visitor runs only on files that use every listed type and method:
      // AbstractBooleanAssert, Class.isInstance, isTrue and Assertions.assertThat. Files that
      // reference the BeforeTemplate annotation or Semantics are excluded, so sources that declare
      // rewrite templates themselves are not rewritten. The true flags also let these checks match
      // on references from dependencies.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.lang.Class isInstance(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code AssertJObjectRules.AssertThatIsEqualTo}. */
  @NullMarked
  public static class AssertThatIsEqualToRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatIsEqualToRecipe() {}

    @Override
    public String getDisplayName() {
      return "Prefer `ObjectAssert#isEqualTo(Object)` over more contrived alternatives";
    }

    @Override
    public String getDescription() {
      // The difference for a null actual comes from the matched form calling
      // actual.equals(expected), which dereferences actual before AssertJ is involved; the
      // rewritten assertion receives null as its subject instead.
      return """
      <strong>Warning:</strong> this rewrite changes behavior if `actual` is `null`:
       the original code throws a `NullPointerException`, while the replacement handles the
       comparison gracefully.\
      """;
    }

    /**
     * Same lazy build-match-replace flow as the isInstance visitor, but the captured parameters
     * keep their order.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.ObjectAssert")) {
                return super.visitMethodInvocation(methodInvocation, ctx);
              }
              if (before == null) {
                // Typing actual as S and expected as T lets the two sides of the equals call have
                // unrelated types, for example a String compared with an Object. actual is
                // parameter 0 and expected is parameter 1.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(S)}.equals(#{expected:any(T)})).isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("S", "T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                // The matched assertThat(boolean) chain disappears, so the AbstractBooleanAssert
                // import becomes a candidate for removal; it is removed only when nothing else
                // uses it.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(S)}).isEqualTo(#{expected:any(T)})")
                          .bindType("org.assertj.core.api.ObjectAssert<S>")
                          .genericTypes("S", "T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // No swap is needed because both templates list actual before expected. For
                // example, assertThat(a.equals(b)).isTrue() becomes assertThat(a).isEqualTo(b).
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Requires Object.equals and isTrue as well as assertThat and the boolean assertion type, so
      // files without a boolean equals assertion skip this visitor entirely.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.lang.Object equals(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code AssertJObjectRules.AssertThatIsNotEqualTo}. */
  @NullMarked
  public static class AssertThatIsNotEqualToRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatIsNotEqualToRecipe() {}

    @Override
    public String getDisplayName() {
      return "Prefer `ObjectAssert#isNotEqualTo(Object)` over more contrived alternatives";
    }

    @Override
    public String getDescription() {
      // Same null caveat as the isEqualTo recipe, since the matched form also calls
      // actual.equals(other) directly.
      return """
      <strong>Warning:</strong> this rewrite changes behavior if `actual` is `null`:
       the original code throws a `NullPointerException`, while the replacement handles the
       comparison gracefully.\
      """;
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.ObjectAssert")) {
                return super.visitMethodInvocation(methodInvocation, ctx);
              }
              if (before == null) {
                // Mirrors the isEqualTo matcher but ends in isFalse(). Parameter 0 is actual and
                // parameter 1 is other.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(S)}.equals(#{other:any(T)})).isFalse()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("S", "T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(S)}).isNotEqualTo(#{other:any(T)})")
                          .bindType("org.assertj.core.api.ObjectAssert<S>")
                          .genericTypes("S", "T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // For example, assertThat(a.equals(b)).isFalse() captures a and b in order and
                // becomes assertThat(a).isNotEqualTo(b).
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Identical to the isEqualTo preconditions except that isFalse is required instead of
      // isTrue.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("java.lang.Object equals(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code AssertJObjectRules.AssertThatHasToString}. */
  @NullMarked
  public static class AssertThatHasToStringRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatHasToStringRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJObjectRules.AssertThatHasToString`";
    }

    @Override
    public String getDescription() {
      // Shown to users as the reason for the rewrite; the replacement compares the object's string
      // form through hasToString.
      return "Prefer `ObjectAssert#hasToString(String)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.ObjectAssert")) {
                return super.visitMethodInvocation(methodInvocation, ctx);
              }
              if (before == null) {
                // bindType is AbstractStringAssert because toString() feeds assertThat(String).
                // The expected placeholder only accepts expressions of type String. actual is
                // parameter 0 and expectedToString is parameter 1.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(T)}.toString())"
                                + ".isEqualTo(#{expectedToString:any(java.lang.String)})")
                        .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                // Here the string assertion type, not the boolean one, is the import that may
                // become unused after the rewrite.
                maybeRemoveImport("org.assertj.core.api.AbstractStringAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).hasToString(#{expectedToString:any(java.lang.String)})")
                          .bindType("org.assertj.core.api.ObjectAssert<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // For example, assertThat(order.toString()).isEqualTo("Order[1]") becomes
                // assertThat(order).hasToString("Order[1]"), with the captured string passed
                // through unchanged.
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Gated on Object.toString and AbstractStringAssert.isEqualTo in addition to assertThat, so
      // only files that assert on a string form are visited.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractStringAssert", true),
              new UsesMethod<>("java.lang.Object toString(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractStringAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code AssertJObjectRules.AssertThatIsSameAs}. */
  @NullMarked
  public static class AssertThatIsSameAsRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatIsSameAsRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJObjectRules.AssertThatIsSameAs`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectAssert#isSameAs(Object)` over more contrived alternatives.";
    }

    /**
     * Two input shapes map to one output here: assertThat(a == b).isTrue() and assertThat(a !=
     * b).isFalse() both become isSameAs. They are tried in that order.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Matcher for the == form that ends in isTrue().
            JavaTemplate beforeIdentical;
            // Matcher for the != form that ends in isFalse(); built only when the == form did not
            // match.
            JavaTemplate beforeNotIdentical;
            // Shared replacement for both input shapes; whichever branch matches first builds it
            // and the other reuses it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.ObjectAssert")) {
                return super.visitMethodInvocation(methodInvocation, ctx);
              }
              if (beforeIdentical == null) {
                // Both operands use the same type variable T, so a and b are captured as
                // parameters 0 and 1 in left-to-right order.
                beforeIdentical =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(T)} == #{expected:any(T)}).isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // One matcher variable serves both attempts; the second find reassigns it, so the
              // parameters read below always belong to the branch that matched.
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeIdentical.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).isSameAs(#{expected:any(T)})")
                          .bindType("org.assertj.core.api.ObjectAssert<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // For example, assertThat(a == b).isTrue() becomes assertThat(a).isSameAs(b).
                // Returning here means the != form is never tried for this node.
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Reached only when the == form did not match at this cursor, so its template is
              // parsed lazily on the first such miss.
              if (beforeNotIdentical == null) {
                beforeNotIdentical =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(T)} != #{expected:any(T)}).isFalse()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // For example, assertThat(a != b).isFalse() also becomes assertThat(a).isSameAs(b),
              // because a negated inequality asserts reference identity.
              if ((matcher = beforeNotIdentical.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                // Same template text as the == branch; the null check keeps a single instance
                // whichever branch builds it first.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).isSameAs(#{expected:any(T)})")
                          .bindType("org.assertj.core.api.ObjectAssert<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Preconditions.or accepts files that use either isTrue or isFalse, because either input
      // shape can be rewritten. No operator check is listed here, so the comparison itself is left
      // to the template matchers.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
                  new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true))),
          visitor);
    }
  }

  /** Refaster template {@code AssertJObjectRules.AssertThatIsNotSameAs}. */
  @NullMarked
  public static class AssertThatIsNotSameAsRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatIsNotSameAsRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJObjectRules.AssertThatIsNotSameAs`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectAssert#isNotSameAs(Object)` over more contrived alternatives.";
    }

    /**
     * Mirror of the isSameAs visitor with the truth values swapped: assertThat(a == b).isFalse()
     * and assertThat(a != b).isTrue() both become isNotSameAs.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate beforeIdentical;
            JavaTemplate beforeNotIdentical;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.ObjectAssert")) {
                return super.visitMethodInvocation(methodInvocation, ctx);
              }
              if (beforeIdentical == null) {
                // The == form here must end in isFalse(); an == form ending in isTrue() is matched
                // by the isSameAs recipe instead. actual is parameter 0 and other is parameter 1.
                beforeIdentical =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(T)} == #{other:any(T)}).isFalse()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeIdentical.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).isNotSameAs(#{other:any(T)})")
                          .bindType("org.assertj.core.api.ObjectAssert<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // For example, assertThat(a == b).isFalse() becomes assertThat(a).isNotSameAs(b).
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Tried only after the == form missed at this cursor.
              if (beforeNotIdentical == null) {
                beforeNotIdentical =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(T)} != #{other:any(T)}).isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // For example, assertThat(a != b).isTrue() becomes assertThat(a).isNotSameAs(b),
              // reusing the already built after template when the == branch created it first.
              if ((matcher = beforeNotIdentical.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).isNotSameAs(#{other:any(T)})")
                          .bindType("org.assertj.core.api.ObjectAssert<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Same gate as the isSameAs recipe: assertThat plus either isTrue or isFalse, without the
      // reference-comparison forms listed in the precondition.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
                  new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true))),
          visitor);
    }
  }

  /** Refaster template {@code AssertJObjectRules.AssertThatIsNull}. */
  @NullMarked
  public static class AssertThatIsNullRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatIsNullRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJObjectRules.AssertThatIsNull`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectAssert#isNull()` over more contrived alternatives.";
    }

    /**
     * Two input shapes map to isNull(): assertThat(x == null).isTrue() and assertThat(x !=
     * null).isFalse().
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate beforeNull;
            JavaTemplate beforeNotNull;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              // This visitor has no ObjectAssert target-type check before matching, and its
              // templates have no bindType; their text ends in a semicolon.
              if (beforeNull == null) {
                // Only one value is captured, so actual is parameter 0 and the null literal is
                // part of the fixed template text.
                beforeNull =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(T)} == null).isTrue();")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeNull.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).isNull();")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // Single-argument apply. For example, assertThat(user == null).isTrue() becomes
                // assertThat(user).isNull().
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Built lazily and tried only when the == null form did not match this invocation.
              if (beforeNotNull == null) {
                beforeNotNull =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(T)} != null).isFalse();")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              // For example, assertThat(user != null).isFalse() also becomes
              // assertThat(user).isNull(), since a false inequality with null means the value is
              // null.
              if ((matcher = beforeNotNull.matcher(getCursor())).find()) {
                if (after == null) {
                  // The same text as the first branch; the shared after field means it is built
                  // only once per visitor.
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).isNull();")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Only assertThat and one of isTrue or isFalse are required here; the AbstractBooleanAssert
      // type check that the other recipes list is not part of this gate.
      return Preconditions.check(
          Preconditions.and(
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
                  new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true))),
          visitor);
    }
  }

  /** Refaster template {@code AssertJObjectRules.AssertThatIsNotNull}. */
  @NullMarked
  public static class AssertThatIsNotNullRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatIsNotNullRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJObjectRules.AssertThatIsNotNull`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectAssert#isNotNull()` over more contrived alternatives.";
    }

    /**
     * Mirror of the isNull visitor with the truth values swapped: assertThat(x == null).isFalse()
     * and assertThat(x != null).isTrue() both become isNotNull().
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate beforeNull;
            JavaTemplate beforeNotNull;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              // Unlike the isNull visitor, this one applies the ObjectAssert target-type check
              // before any matching.
              if (!isAssignableToTargetType("org.assertj.core.api.ObjectAssert")) {
                return super.visitMethodInvocation(methodInvocation, ctx);
              }
              if (beforeNull == null) {
                // bindType uses a nested wildcard, AbstractBooleanAssert<? extends
                // AbstractBooleanAssert<?>>, rather than the plain AbstractBooleanAssert<?> used
                // by the other boolean matchers. actual is the only captured parameter.
                beforeNull =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(T)} == null).isFalse()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<? extends org.assertj.core.api.AbstractBooleanAssert<?>>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = beforeNull.matcher(getCursor())).find()) {
                // The boolean assertion chain is replaced, so its import is removed if no other
                // reference to it remains.
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).isNotNull()")
                          .bindType("org.assertj.core.api.ObjectAssert<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // For example, assertThat(user == null).isFalse() becomes
                // assertThat(user).isNotNull().
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              // Tried only after the == null form missed, using the same nested bindType.
              if (beforeNotNull == null) {
                beforeNotNull =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(T)} != null).isTrue()")
                        .bindType("org.assertj.core.api.AbstractBooleanAssert<? extends org.assertj.core.api.AbstractBooleanAssert<?>>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              if ((matcher = beforeNotNull.matcher(getCursor())).find()) {
                maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).isNotNull()")
                          .bindType("org.assertj.core.api.ObjectAssert<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // For example, assertThat(user != null).isTrue() becomes
                // assertThat(user).isNotNull().
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Requires the boolean assertion type and assertThat, plus either isTrue or isFalse, since
      // both input shapes can occur.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
                  new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true))),
          visitor);
    }
  }

  /** Refaster template {@code AssertJObjectRules.AssertThatHasSameHashCodeAs}. */
  @NullMarked
  public static class AssertThatHasSameHashCodeAsRecipe extends Recipe {
    /** Instantiates a new instance of this recipe. */
    public AssertThatHasSameHashCodeAsRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJObjectRules.AssertThatHasSameHashCodeAs`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectAssert#hasSameHashCodeAs(Object)` over more contrived alternatives.";
    }

    /**
     * Rewrites assertThat(a.hashCode()).isEqualTo(b.hashCode()) into
     * assertThat(a).hasSameHashCodeAs(b), using a single before template.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext ctx) {
              if (!isAssignableToTargetType("org.assertj.core.api.ObjectAssert")) {
                return super.visitMethodInvocation(methodInvocation, ctx);
              }
              if (before == null) {
                // bindType is AbstractIntegerAssert because hashCode() returns an int, which feeds
                // assertThat(int). Both receivers are typed T; actual is parameter 0 and other is
                // parameter 1.
                before =
                    JavaTemplate.builder(
                            "org.assertj.core.api.Assertions"
                                + ".assertThat(#{actual:any(T)}.hashCode()).isEqualTo(#{other:any(T)}.hashCode())")
                        .bindType("org.assertj.core.api.AbstractIntegerAssert<?>")
                        .genericTypes("T")
                        .javaParser(
                            JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                // The integer assertion type is the one that may lose its last reference after
                // this rewrite.
                maybeRemoveImport("org.assertj.core.api.AbstractIntegerAssert");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "org.assertj.core.api.Assertions"
                                  + ".assertThat(#{actual:any(T)}).hasSameHashCodeAs(#{other:any(T)})")
                          .bindType("org.assertj.core.api.ObjectAssert<T>")
                          .genericTypes("T")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "assertj-core-3"))
                          .build();
                }
                // For example, assertThat(key.hashCode()).isEqualTo(copy.hashCode()) becomes
                // assertThat(key).hasSameHashCodeAs(copy); both hashCode calls disappear from the
                // output.
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.STATIC_IMPORT_ALWAYS);
              }
              return super.visitMethodInvocation(methodInvocation, ctx);
            }
          };
      // Gated on Object.hashCode and AbstractIntegerAssert.isEqualTo together with assertThat, so
      // files without an integer equality assertion on hash codes skip this visitor.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("org.assertj.core.api.AbstractIntegerAssert", true),
              new UsesMethod<>("java.lang.Object hashCode(..)", true),
              new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isEqualTo(..)", true),
              new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
              Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
