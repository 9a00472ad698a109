/*
 * Rewrites Error Prone `SuggestedFix` builder chains into shorter equivalent calls, as OpenRewrite
 * recipes. The outer recipe only lists eight nested recipes. Seven of them turn a
 * `builder()...build()` chain into the matching static factory, and one turns `builder().merge(x)`
 * into `x.toBuilder()`. Each nested recipe's `getVisitor` wraps an anonymous visitor in file-level
 * preconditions. On each method invocation, that visitor lazily builds a "before" template and
 * tests it at the cursor. On a match it lazily builds an "after" template, fills it with the
 * captured arguments in placeholder order and substitutes the result for the invocation. The two
 * cached templates are state shared between calls of one visitor instance.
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

/** The {@link SuggestedFixRules} rules as OpenRewrite recipes. */
public class SuggestedFixRulesRecipes extends Recipe {
  /** Instantiates a new instance of the Refaster rule collection recipe. */
  public SuggestedFixRulesRecipes() {}

  /**
   * Display name of the whole collection; each nested recipe carries its own name tied to the
   * single rule it mirrors.
   */
  @Override
  public String getDisplayName() {
    return "`SuggestedFixRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The description is Markdown: backticks mark code and the second line carries a link to the
    // rule collection's documentation.
    return "Refaster rules related to expressions dealing with `SuggestedFix`es.\n[Source](https://error-prone.raltarel.tech/refasterrules/SuggestedFixRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // A fresh list of new recipe instances is built on each call, and `Arrays.asList` gives a
    // fixed-size list, so entries cannot be added or removed through it.
    return Arrays.asList(
        new SuggestedFixToBuilderRecipe(),
        new SuggestedFixDeleteRecipe(),
        new SuggestedFixReplace2Recipe(),
        new SuggestedFixReplace3Recipe(),
        new SuggestedFixReplace4Recipe(),
        new SuggestedFixSwapRecipe(),
        new SuggestedFixPrefixWithRecipe(),
        new SuggestedFixPostfixWithRecipe());
  }

  /** Refaster template {@code SuggestedFixRules.SuggestedFixToBuilder} as a recipe. */
  @NullMarked
  public static class SuggestedFixToBuilderRecipe extends Recipe {
    /** Instantiates a new instance of the recipe. */
    public SuggestedFixToBuilderRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `SuggestedFixRules.SuggestedFixToBuilder`";
    }

    @Override
    public String getDescription() {
      return "Prefer `SuggestedFix#toBuilder()` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // The visitor is anonymous so it can hold the two template fields; a new visitor, with both
      // templates null, is created on each `getVisitor` call.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Pattern to find, left null until the first invocation is visited, because building
            // it needs the `ExecutionContext` that only arrives with the visit.
            JavaTemplate before;
            // Replacement pattern, built only after the first successful match, so a file without
            // a match never parses it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Once built, the template is reused for every later invocation this visitor sees,
              // so the pattern is parsed at most once per visitor in single-threaded use.
              if (before == null) {
                // Matches `SuggestedFix.builder().merge(x)` for any expression `x` of type
                // `SuggestedFix`; `bindType` states that the whole matched expression has type
                // `SuggestedFix.Builder`, and the parser takes its classpath from a bundled
                // resource so the Error Prone types in the pattern can be attributed.
                before =
                    JavaTemplate.builder(
                            "com.google.errorprone.fixes.SuggestedFix.builder().merge(#{other:any(com.google.errorprone.fixes.SuggestedFix)})")
                        .bindType("com.google.errorprone.fixes.SuggestedFix.Builder")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "error_prone_check_api-2"))
                        .build();
              }
              // Declared outside the `if` so the captured arguments are still reachable when the
              // replacement is applied.
              JavaTemplate.Matcher matcher;
              // The matcher tests the invocation under the cursor, which is `elem`: on
              // `SuggestedFix.builder().merge(fix)` it succeeds with parameter 0 bound to `fix`,
              // while on `SuggestedFix.builder().merge(a).merge(b)` the outer call fails because
              // its receiver is not a bare `builder()` call.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Same lazy caching as for the before template.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{other:any(com.google.errorprone.fixes.SuggestedFix)}.toBuilder()")
                          .bindType("com.google.errorprone.fixes.SuggestedFix.Builder")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "error_prone_check_api-2"))
                          .build();
                }
                // `apply` puts the captured expression into `#{other}` and replaces `elem` at its
                // own coordinates, so `SuggestedFix.builder().merge(fix)` becomes
                // `fix.toBuilder()`; `embed` then post-processes the new code, with
                // `SHORTEN_NAMES` turning fully qualified names into simple names plus imports.
                return embed(
                    after.apply(
                        getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Without a match the default traversal visits the receiver and arguments, which is
              // how the inner `builder().merge(a)` of the chained example is reached and
              // rewritten, giving `a.toBuilder().merge(b)`; after a match this call is skipped, so
              // the replacement is not searched again in this pass.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The visitor runs on a file only if all conditions hold: `SuggestedFix` is used, and
      // `builder` on `SuggestedFix` and `merge` on its `Builder` are called with any arguments
      // (the `(..)` pattern). Files referring to the Refaster `BeforeTemplate` annotation or the
      // `Semantics` type, which is where the rule definitions themselves live, are skipped. These
      // are cheap file-level filters, and a file that passes may still hold no match.
      return Preconditions.check(
          Preconditions.and(
              new UsesType("com.google.errorprone.fixes.SuggestedFix", true),
              new UsesMethod("com.google.errorprone.fixes.SuggestedFix builder(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder merge(..)", true),
              Preconditions.not(
                  new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code SuggestedFixRules.SuggestedFixDelete} as a recipe. */
  @NullMarked
  public static class SuggestedFixDeleteRecipe extends Recipe {
    /** Instantiates a new instance of the recipe. */
    public SuggestedFixDeleteRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `SuggestedFixRules.SuggestedFixDelete`";
    }

    @Override
    public String getDescription() {
      return "Prefer `SuggestedFix#delete(Tree)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Same visitor shape as in the first recipe; only the two patterns and the number of
      // captured arguments differ.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                // The pattern spans the chain up to `build()`, so the bound type is
                // `SuggestedFix`, and only the outermost `build()` invocation can match; on
                // `SuggestedFix.builder().delete(tree).build()` it captures `tree` as parameter 0.
                before =
                    JavaTemplate.builder(
                            "com.google.errorprone.fixes.SuggestedFix.builder().delete(#{node:any(com.sun.source.tree.Tree)}).build()")
                        .bindType("com.google.errorprone.fixes.SuggestedFix")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "error_prone_check_api-2"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  // The placeholder repeats the name and type used in the before pattern, so the
                  // captured node slots in unchanged.
                  after =
                      JavaTemplate.builder(
                              "com.google.errorprone.fixes.SuggestedFix.delete(#{node:any(com.sun.source.tree.Tree)})")
                          .bindType("com.google.errorprone.fixes.SuggestedFix")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "error_prone_check_api-2"))
                          .build();
                }
                // For the example above the result is `SuggestedFix.delete(tree)`, with the
                // qualified class name shortened and an import added where needed.
                return embed(
                    after.apply(
                        getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Non-matching invocations, including inner links of a chain whose outer call did
              // not match, are handed to the default traversal.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Adds `Tree` and the builder's `build` and `delete` methods to the requirements, because
      // the pattern has a `Tree`-typed placeholder and calls both methods.
      return Preconditions.check(
          Preconditions.and(
              new UsesType("com.google.errorprone.fixes.SuggestedFix", true),
              new UsesType("com.sun.source.tree.Tree", true),
              new UsesMethod("com.google.errorprone.fixes.SuggestedFix builder(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder build(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder delete(..)", true),
              Preconditions.not(
                  new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code SuggestedFixRules.SuggestedFixReplace2} as a recipe. */
  @NullMarked
  public static class SuggestedFixReplace2Recipe extends Recipe {
    /** Instantiates a new instance of the recipe. */
    public SuggestedFixReplace2Recipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `SuggestedFixRules.SuggestedFixReplace2`";
    }

    @Override
    public String getDescription() {
      return "Prefer `SuggestedFix#replace(Tree, String)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                // The placeholder types pin the overload: only `replace` calls taking a `Tree` and
                // a `String` match, so the position-based `replace(int, int, String)` is left to
                // the Replace3 recipe.
                before =
                    JavaTemplate.builder(
                            "com.google.errorprone.fixes.SuggestedFix.builder().replace(#{tree:any(com.sun.source.tree.Tree)}, #{replaceWith:any(java.lang.String)}).build()")
                        .bindType("com.google.errorprone.fixes.SuggestedFix")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "error_prone_check_api-2"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "com.google.errorprone.fixes.SuggestedFix.replace(#{tree:any(com.sun.source.tree.Tree)}, #{replaceWith:any(java.lang.String)})")
                          .bindType("com.google.errorprone.fixes.SuggestedFix")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "error_prone_check_api-2"))
                          .build();
                }
                // Captured values are passed in placeholder order, tree then `replaceWith`, so
                // `SuggestedFix.builder().replace(node, "x").build()` becomes
                // `SuggestedFix.replace(node, "x")`; exchanging the indexes would put the `String`
                // into the `Tree` slot.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The `replace(..)` method pattern accepts any argument list, so these checks pass for every
      // `replace` overload; the typed placeholders in the template make the actual choice.
      return Preconditions.check(
          Preconditions.and(
              new UsesType("com.google.errorprone.fixes.SuggestedFix", true),
              new UsesType("com.sun.source.tree.Tree", true),
              new UsesMethod("com.google.errorprone.fixes.SuggestedFix builder(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder build(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder replace(..)", true),
              Preconditions.not(
                  new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code SuggestedFixRules.SuggestedFixReplace3} as a recipe. */
  @NullMarked
  public static class SuggestedFixReplace3Recipe extends Recipe {
    /** Instantiates a new instance of the recipe. */
    public SuggestedFixReplace3Recipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `SuggestedFixRules.SuggestedFixReplace3`";
    }

    @Override
    public String getDescription() {
      return "Prefer `SuggestedFix#replace(int, int, String)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                // Captures two `int` positions and the replacement `String` as written, with no
                // arithmetic, so `SuggestedFix.builder().replace(0, 5, "").build()` becomes
                // `SuggestedFix.replace(0, 5, "")`.
                before =
                    JavaTemplate.builder(
                            "com.google.errorprone.fixes.SuggestedFix.builder().replace(#{startPos:any(int)}, #{endPos:any(int)}, #{replaceWith:any(java.lang.String)}).build()")
                        .bindType("com.google.errorprone.fixes.SuggestedFix")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "error_prone_check_api-2"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "com.google.errorprone.fixes.SuggestedFix.replace(#{startPos:any(int)}, #{endPos:any(int)}, #{replaceWith:any(java.lang.String)})")
                          .bindType("com.google.errorprone.fixes.SuggestedFix")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "error_prone_check_api-2"))
                          .build();
                }
                // Parameters 0, 1 and 2 map to `startPos`, `endPos` and `replaceWith` in that
                // order, matching the after template's placeholders.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1),
                        matcher.parameter(2)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Unlike the Replace2 and Replace4 recipes, `Tree` is not required here, because no
      // placeholder in this pattern has that type.
      return Preconditions.check(
          Preconditions.and(
              new UsesType("com.google.errorprone.fixes.SuggestedFix", true),
              new UsesMethod("com.google.errorprone.fixes.SuggestedFix builder(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder build(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder replace(..)", true),
              Preconditions.not(
                  new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code SuggestedFixRules.SuggestedFixReplace4} as a recipe. */
  @NullMarked
  public static class SuggestedFixReplace4Recipe extends Recipe {
    /** Instantiates a new instance of the recipe. */
    public SuggestedFixReplace4Recipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `SuggestedFixRules.SuggestedFixReplace4`";
    }

    @Override
    public String getDescription() {
      return "Prefer `SuggestedFix#replace(Tree, String, int, int)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                // Four placeholders in call order: `Tree` node, `String` replacement and two `int`
                // adjustments; `SuggestedFix.builder().replace(node, "x", 1, -1).build()` matches
                // with parameters `node`, `"x"`, `1` and `-1`.
                before =
                    JavaTemplate.builder(
                            "com.google.errorprone.fixes.SuggestedFix.builder().replace(#{node:any(com.sun.source.tree.Tree)}, #{replaceWith:any(java.lang.String)}, #{startPosAdjustment:any(int)}, #{endPosAdjustment:any(int)}).build()")
                        .bindType("com.google.errorprone.fixes.SuggestedFix")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "error_prone_check_api-2"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "com.google.errorprone.fixes.SuggestedFix.replace(#{node:any(com.sun.source.tree.Tree)}, #{replaceWith:any(java.lang.String)}, #{startPosAdjustment:any(int)}, #{endPosAdjustment:any(int)})")
                          .bindType("com.google.errorprone.fixes.SuggestedFix")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "error_prone_check_api-2"))
                          .build();
                }
                // Indexes 0 to 3 follow the placeholder order, so the example becomes
                // `SuggestedFix.replace(node, "x", 1, -1)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1),
                        matcher.parameter(2),
                        matcher.parameter(3)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Same requirements as the two-argument `replace` recipe; the four typed placeholders keep
      // it from matching the other overloads.
      return Preconditions.check(
          Preconditions.and(
              new UsesType("com.google.errorprone.fixes.SuggestedFix", true),
              new UsesType("com.sun.source.tree.Tree", true),
              new UsesMethod("com.google.errorprone.fixes.SuggestedFix builder(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder build(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder replace(..)", true),
              Preconditions.not(
                  new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code SuggestedFixRules.SuggestedFixSwap} as a recipe. */
  @NullMarked
  public static class SuggestedFixSwapRecipe extends Recipe {
    /** Instantiates a new instance of the recipe. */
    public SuggestedFixSwapRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `SuggestedFixRules.SuggestedFixSwap`";
    }

    @Override
    public String getDescription() {
      return "Prefer `SuggestedFix#swap(Tree, Tree, VisitorState)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                // Captures two `Tree` nodes and a `VisitorState`; `SuggestedFix.builder().swap(a,
                // b, state).build()` binds `a`, `b` and `state` to parameters 0, 1 and 2.
                before =
                    JavaTemplate.builder(
                            "com.google.errorprone.fixes.SuggestedFix.builder().swap(#{node1:any(com.sun.source.tree.Tree)}, #{node2:any(com.sun.source.tree.Tree)}, #{state:any(com.google.errorprone.VisitorState)}).build()")
                        .bindType("com.google.errorprone.fixes.SuggestedFix")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "error_prone_check_api-2"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "com.google.errorprone.fixes.SuggestedFix.swap(#{node1:any(com.sun.source.tree.Tree)}, #{node2:any(com.sun.source.tree.Tree)}, #{state:any(com.google.errorprone.VisitorState)})")
                          .bindType("com.google.errorprone.fixes.SuggestedFix")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "error_prone_check_api-2"))
                          .build();
                }
                // Node order is preserved, so the example becomes `SuggestedFix.swap(a, b, state)`
                // and not `swap(b, a, state)`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1),
                        matcher.parameter(2)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Any invocation that is not this exact chain falls through to the default traversal
              // unchanged.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Adds `VisitorState` to the required types, because the third placeholder is typed with it.
      return Preconditions.check(
          Preconditions.and(
              new UsesType("com.google.errorprone.VisitorState", true),
              new UsesType("com.google.errorprone.fixes.SuggestedFix", true),
              new UsesType("com.sun.source.tree.Tree", true),
              new UsesMethod("com.google.errorprone.fixes.SuggestedFix builder(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder build(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder swap(..)", true),
              Preconditions.not(
                  new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code SuggestedFixRules.SuggestedFixPrefixWith} as a recipe. */
  @NullMarked
  public static class SuggestedFixPrefixWithRecipe extends Recipe {
    /** Instantiates a new instance of the recipe. */
    public SuggestedFixPrefixWithRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `SuggestedFixRules.SuggestedFixPrefixWith`";
    }

    @Override
    public String getDescription() {
      return "Prefer `SuggestedFix#prefixWith(Tree, String)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                // Matches `prefixWith(Tree, String)` on a fresh builder followed by `build()`; a
                // chain with further calls between `builder()` and `build()` does not fit the
                // pattern.
                before =
                    JavaTemplate.builder(
                            "com.google.errorprone.fixes.SuggestedFix.builder().prefixWith(#{node:any(com.sun.source.tree.Tree)}, #{prefix:any(java.lang.String)}).build()")
                        .bindType("com.google.errorprone.fixes.SuggestedFix")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "error_prone_check_api-2"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "com.google.errorprone.fixes.SuggestedFix.prefixWith(#{node:any(com.sun.source.tree.Tree)}, #{prefix:any(java.lang.String)})")
                          .bindType("com.google.errorprone.fixes.SuggestedFix")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "error_prone_check_api-2"))
                          .build();
                }
                // `SuggestedFix.builder().prefixWith(node, "final ").build()` becomes
                // `SuggestedFix.prefixWith(node, "final ")`, with the node first and the prefix
                // second.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires `prefixWith` on the builder besides `builder` and `build`, mirroring the calls in
      // the before pattern.
      return Preconditions.check(
          Preconditions.and(
              new UsesType("com.google.errorprone.fixes.SuggestedFix", true),
              new UsesType("com.sun.source.tree.Tree", true),
              new UsesMethod("com.google.errorprone.fixes.SuggestedFix builder(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder build(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder prefixWith(..)", true),
              Preconditions.not(
                  new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template {@code SuggestedFixRules.SuggestedFixPostfixWith} as a recipe. */
  @NullMarked
  public static class SuggestedFixPostfixWithRecipe extends Recipe {
    /** Instantiates a new instance of the recipe. */
    public SuggestedFixPostfixWithRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `SuggestedFixRules.SuggestedFixPostfixWith`";
    }

    @Override
    public String getDescription() {
      return "Prefer `SuggestedFix#postfixWith(Tree, String)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                // Same shape as the prefix pattern, but for `postfixWith`, with the text
                // placeholder named `postfix`.
                before =
                    JavaTemplate.builder(
                            "com.google.errorprone.fixes.SuggestedFix.builder().postfixWith(#{node:any(com.sun.source.tree.Tree)}, #{postfix:any(java.lang.String)}).build()")
                        .bindType("com.google.errorprone.fixes.SuggestedFix")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "error_prone_check_api-2"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              if ((matcher = before.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "com.google.errorprone.fixes.SuggestedFix.postfixWith(#{node:any(com.sun.source.tree.Tree)}, #{postfix:any(java.lang.String)})")
                          .bindType("com.google.errorprone.fixes.SuggestedFix")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "error_prone_check_api-2"))
                          .build();
                }
                // `SuggestedFix.builder().postfixWith(node, ";").build()` becomes
                // `SuggestedFix.postfixWith(node, ";")`.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Unmatched invocations keep being traversed, so matching chains nested in arguments
              // are still found.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Requires `postfixWith` on the builder together with `builder`, `build` and the `Tree`
      // type, and still skips files that refer to `BeforeTemplate` or `Semantics`.
      return Preconditions.check(
          Preconditions.and(
              new UsesType("com.google.errorprone.fixes.SuggestedFix", true),
              new UsesType("com.sun.source.tree.Tree", true),
              new UsesMethod("com.google.errorprone.fixes.SuggestedFix builder(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder build(..)", true),
              new UsesMethod(
                  "com.google.errorprone.fixes.SuggestedFix.Builder postfixWith(..)", true),
              Preconditions.not(
                  new UsesType("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
