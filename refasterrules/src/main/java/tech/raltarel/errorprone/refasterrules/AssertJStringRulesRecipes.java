/*
 * Bundles sixteen OpenRewrite recipes that rewrite roundabout AssertJ assertions over strings into
 * the dedicated string-assert calls or into a path-content assertion. The outer recipe only lists
 * the sub-recipes. Each sub-recipe hands back a fresh visitor wrapped in a file-level
 * precondition, so the visitor runs only on source files that reference every listed type and
 * method and neither excluded type. Inside a visitor, each method invocation is tested against a
 * before template that is built on first use. On a match, an after template is built once, filled
 * with the captured expressions in order, and embedded in place of the whole invocation; otherwise
 * traversal continues into the invocation's children so nested calls are still examined.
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
 * Refaster rules related to AssertJ assertions over {@link String}s.
 */
@SuppressWarnings("all")
public class AssertJStringRulesRecipes extends Recipe {
  /** Instantiates a new instance. */
  public AssertJStringRulesRecipes() {}

  @Override
  public String getDisplayName() {
    return "`AssertJStringRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The two literals are joined so the summary sentence comes first, and a Markdown reference
    // follows after a newline in the same description string.
    return "Refaster rules related to AssertJ assertions over `String`s.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/AssertJStringRules).";
  }

  /**
   * Groups the sub-recipes so that running this one recipe runs all of them.
   */
  @Override
  public List<Recipe> getRecipeList() {
    // New sub-recipe instances are created on each call, and OpenRewrite runs them in this list
    // order. A rewrite made by an earlier entry is therefore what later entries see in the same
    // run.
    return Arrays.asList(
        new AbstractStringAssertIsEmptyRecipe(),
        new AbstractStringAssertIsNotEmptyRecipe(),
        new AssertThatStartsWithRecipe(),
        new AssertThatDoesNotStartWithRecipe(),
        new AssertThatEndsWithRecipe(),
        new AssertThatDoesNotEndWithRecipe(),
        new AssertThatContainsRecipe(),
        new AssertThatDoesNotContainRecipe(),
        new AssertThatIsEqualToIgnoringCaseRecipe(),
        new AssertThatIsNotEqualToIgnoringCaseRecipe(),
        new AssertThatIsBlankRecipe(),
        new AssertThatIsNotBlankRecipe(),
        new AssertThatMatchesRecipe(),
        new AssertThatDoesNotMatchRecipe(),
        new AssertThatContentRecipe(),
        new AssertThatContentUtf8Recipe());
  }

  /**
   * Rewrites stringAssert.isEqualTo("") on any receiver typed as AbstractStringAssert into
   * stringAssert.isEmpty(). For example, assertThat(name).isEqualTo("") becomes
   * assertThat(name).isEmpty().
   */
  @NullMarked
  public static class AbstractStringAssertIsEmptyRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AbstractStringAssertIsEmptyRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AbstractStringAssertIsEmpty`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#isEmpty()` over less explicit alternatives.";
    }

    /**
     * A new anonymous visitor is created on each call, so the templates cached in its two fields
     * live only as long as that visitor instance.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // The templates are not built here because their parser classpath is loaded through the
      // ExecutionContext, and that context is only handed over once visiting begins.
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The first visited invocation parses the before template, and later invocations on the
          // same visitor reuse it. The any(...) placeholder captures the receiver expression
          // whatever its shape, whether a variable, a call chain or an assertThat(...) call.
          if (before == null) {
              before = 
              JavaTemplate.builder( "#{stringAssert:any(org.assertj.core.api.AbstractStringAssert<?>)}.isEqualTo(\"\");")
              	.javaParser(JavaParser.fromJavaVersion()
              		.classpathFromResources(ctx, "assertj-core-3"))
              	.build();
          }
          // The matcher is kept in a variable so that the same match supplies both the find()
          // result and the captured parameters used in the replacement.
          JavaTemplate.Matcher matcher;
          // find() tests only the invocation at the cursor. For assertThat(s).isEqualTo(""), it
          // succeeds and captures assertThat(s) as parameter 0. For isEqualTo("x"), it fails
          // because the literal must be the empty string.
          if ((matcher = before.matcher(getCursor())).find()) {
            // The after template is parsed only after a first successful match, so files where
            // nothing matches never build it.
            if (after == null) {
              after = 
              JavaTemplate.builder( "#{stringAssert:any(org.assertj.core.api.AbstractStringAssert<?>)}.isEmpty();")
                .javaParser(JavaParser.fromJavaVersion()
                    .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // Replaces the whole invocation with isEmpty() called on the captured receiver.
            // SHORTEN_NAMES turns fully qualified references from the template into short names
            // with imports as needed. The replacement is returned as is, so this visitor does not
            // descend into it.
            return embed(
                			after.apply(
                				getCursor(),
                				tree.getCoordinates().replace(),
                				matcher.parameter(0)
                			),
                			getCursor(),
                			ctx,
                			EmbeddingOption.SHORTEN_NAMES			);
          }
          // If there is no match, the default traversal still visits the receiver and the
          // arguments, which may hold their own matching calls.
          return super.visitMethodInvocation(tree, ctx);
            }
            // Matching template, null until the first visited invocation builds it.
            JavaTemplate before;
            // Replacement template, null until the first match builds it.
            JavaTemplate after;
          };
      // These checks are a cheap file-level filter, and the template match then decides for each
      // invocation. The visitor runs only where AbstractStringAssert and its isEqualTo are
      // referenced. Files that reference Refaster's BeforeTemplate annotation or OpenRewrite's
      // Semantics type are skipped, so sources that declare templates are left as they are.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractStringAssert", true),
					new UsesMethod<>("org.assertj.core.api.AbstractStringAssert isEqualTo(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Rewrites isNotEqualTo("") on an AbstractStringAssert receiver into isNotEmpty(). For example,
   * assertThat(id).isNotEqualTo("") becomes assertThat(id).isNotEmpty().
   */
  @NullMarked
  public static class AbstractStringAssertIsNotEmptyRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AbstractStringAssertIsNotEmptyRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AbstractStringAssertIsNotEmpty`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#isNotEmpty()` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // bindType declares that the template expression has the AbstractStringAssert type, so a
          // candidate is matched on that type as well as on its shape.
          if (before == null) {
              before = 
              JavaTemplate.builder( "#{stringAssert:any(org.assertj.core.api.AbstractStringAssert<?>)}.isNotEqualTo(\"\")")
                	.bindType("org.assertj.core.api.AbstractStringAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          // For assertThat(id).isNotEqualTo(""), parameter 0 is assertThat(id), the expression the
          // replacement reuses as its receiver.
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after = 
              JavaTemplate.builder( "#{stringAssert:any(org.assertj.core.api.AbstractStringAssert<?>)}.isNotEmpty()")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // Only SHORTEN_NAMES is passed, because the replacement calls an instance method on
            // the captured receiver and contains no static call to import.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // Unlike the isEmpty rule, the method filter here names AbstractAssert as the owner of
      // isNotEqualTo, while the type filter still requires a reference to AbstractStringAssert. A
      // file lacking either is skipped without being visited.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractStringAssert", true),
					new UsesMethod<>("org.assertj.core.api.AbstractAssert isNotEqualTo(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Turns assertThat(actual.startsWith(prefix)).isTrue() into
   * assertThat(actual).startsWith(prefix). For example,
   * assertThat(path.startsWith("/tmp")).isTrue() becomes assertThat(path).startsWith("/tmp").
   */
  @NullMarked
  public static class AssertThatStartsWithRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatStartsWithRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatStartsWith`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#startsWith(CharSequence)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The rewrite changes the expression's type from AbstractBooleanAssert to
          // AbstractStringAssert. The invocation is therefore left alone unless
          // isAssignableToTargetType accepts AbstractStringAssert at the current position.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              // A rejected position is still traversed, so a matching call nested inside it can be
              // rewritten.
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // The template is bound to AbstractBooleanAssert, the type isTrue() is matched as,
              // and it captures two String expressions in order: the receiver of startsWith and
              // its argument.
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.startsWith(#{prefix:any(java.lang.String)})).isTrue()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          // The invocation is a match only if it has the form
          // assertThat(x.startsWith(y)).isTrue(). With isFalse() or a different String method,
          // find() fails and the next branch does not run.
          if ((matcher = before.matcher(getCursor())).find()) {
            // The import removal is queued before the rewrite. maybeRemoveImport drops the import
            // only if nothing in the file still refers to AbstractBooleanAssert afterwards.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).startsWith(#{prefix:any(java.lang.String)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // Placeholders are filled by position: parameter 0 goes to actual and parameter 1 to
            // prefix. So assertThat(s.startsWith(p)).isTrue() yields assertThat(s).startsWith(p).
            // STATIC_IMPORT_ALWAYS makes the emitted Assertions.assertThat call a statically
            // imported assertThat.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // All six conditions must hold. The file must use AbstractBooleanAssert, String.startsWith,
      // isTrue and Assertions.assertThat, and it must reference neither exclusion type.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String startsWith(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Negated form of the startsWith rule. For example, assertThat(line.startsWith("#")).isFalse()
   * becomes assertThat(line).doesNotStartWith("#").
   */
  @NullMarked
  public static class AssertThatDoesNotStartWithRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatDoesNotStartWithRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatDoesNotStartWith`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#doesNotStartWith(CharSequence)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The same type guard as in the positive rule applies, because the result changes from a
          // boolean assert to a string assert.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // Identical to the startsWith pattern except for the trailing isFalse(), so each of
              // the two rules matches only its own polarity.
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.startsWith(#{prefix:any(java.lang.String)})).isFalse()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // AbstractBooleanAssert may become unused once the isFalse() chain is gone, and its
            // import is removed only in that case.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).doesNotStartWith(#{prefix:any(java.lang.String)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // parameter 0 becomes the assertThat subject and parameter 1 the doesNotStartWith
            // argument, which keeps the original operand order.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // The filter requires isFalse rather than isTrue, so a file that only ever asserts
      // startsWith(...) as true is skipped by this recipe.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String startsWith(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Turns assertThat(actual.endsWith(suffix)).isTrue() into assertThat(actual).endsWith(suffix).
   * For example, assertThat(file.endsWith(".txt")).isTrue() becomes
   * assertThat(file).endsWith(".txt").
   */
  @NullMarked
  public static class AssertThatEndsWithRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatEndsWithRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatEndsWith`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#endsWith(CharSequence)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The string-assert result must fit where the boolean assert stood, otherwise the
          // invocation is left unchanged and its children are still visited.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // Both captures are typed as String, matching the endsWith(String) signature used in
              // the pattern.
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.endsWith(#{suffix:any(java.lang.String)})).isTrue()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // The removal only happens if no other reference to AbstractBooleanAssert remains in
            // the file.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).endsWith(#{suffix:any(java.lang.String)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // With parameter 0 = file and parameter 1 = ".txt", the output is
            // assertThat(file).endsWith(".txt"), and assertThat is imported statically.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // The file must call String.endsWith, isTrue and Assertions.assertThat, and reference
      // AbstractBooleanAssert, before this visitor runs at all.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String endsWith(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Negated form of the endsWith rule. For example, assertThat(name.endsWith("~")).isFalse()
   * becomes assertThat(name).doesNotEndWith("~").
   */
  @NullMarked
  public static class AssertThatDoesNotEndWithRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatDoesNotEndWithRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatDoesNotEndWith`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#doesNotEndWith(CharSequence)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The same type guard as the other boolean-to-string rewrites, because the replacement
          // has a different static type from the original.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // The pattern differs from the endsWith rule only in the final isFalse().
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.endsWith(#{suffix:any(java.lang.String)})).isFalse()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // The import is dropped only if the rewrite leaves no remaining use of
            // AbstractBooleanAssert.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).doesNotEndWith(#{suffix:any(java.lang.String)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // The captured expressions keep their order: the endsWith receiver becomes the
            // assertThat argument, and the endsWith argument becomes the doesNotEndWith argument.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // This rule is only visited when isFalse appears in the file alongside String.endsWith and
      // Assertions.assertThat.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String endsWith(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Turns assertThat(actual.contains(s)).isTrue() into assertThat(actual).contains(s). The second
   * capture is typed as CharSequence, following String.contains, so an argument such as a
   * StringBuilder also matches.
   */
  @NullMarked
  public static class AssertThatContainsRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatContainsRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatContains`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#contains(CharSequence...)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The invocation is skipped unless an AbstractStringAssert is accepted where the boolean
          // assert currently sits.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // For assertThat(log.contains(sb)).isTrue() with a StringBuilder sb, actual captures
              // log and s captures sb.
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.contains(#{s:any(java.lang.CharSequence)})).isTrue()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // The removal takes effect only if AbstractBooleanAssert is unreferenced after the
            // rewrite.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).contains(#{s:any(java.lang.CharSequence)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // Continuing the example, the result is assertThat(log).contains(sb). The argument is
            // passed to AssertJ's contains unchanged.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // The filter requires String.contains and isTrue, so the visitor does not run on files that
      // never combine them.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String contains(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Negated form of the contains rule. For example, assertThat(body.contains("error")).isFalse()
   * becomes assertThat(body).doesNotContain("error").
   */
  @NullMarked
  public static class AssertThatDoesNotContainRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatDoesNotContainRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatDoesNotContain`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#doesNotContain(CharSequence...)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The same guard against a type change that the surrounding code could not accept.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // As in the positive rule, the searched-for value may be any CharSequence, while the
              // receiver must be a String.
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.contains(#{s:any(java.lang.CharSequence)})).isFalse()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // The import of AbstractBooleanAssert is removed only when nothing else in the file
            // still uses it.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).doesNotContain(#{s:any(java.lang.CharSequence)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // parameter 0 (body) becomes the assertThat subject and parameter 1 ("error") the
            // doesNotContain argument.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // Here isFalse is required in place of isTrue, mirroring the template.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String contains(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Turns assertThat(actual.equalsIgnoreCase(expected)).isTrue() into
   * assertThat(actual).isEqualToIgnoringCase(expected). For example,
   * assertThat(code.equalsIgnoreCase("ABC")).isTrue() becomes
   * assertThat(code).isEqualToIgnoringCase("ABC").
   */
  @NullMarked
  public static class AssertThatIsEqualToIgnoringCaseRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatIsEqualToIgnoringCaseRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatIsEqualToIgnoringCase`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#isEqualToIgnoringCase(CharSequence)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // Skipped unless the string-assert replacement fits the current position.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // The receiver of equalsIgnoreCase is captured as actual and its argument as
              // expected, both as String.
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.equalsIgnoreCase(#{expected:any(java.lang.String)})).isTrue()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // AbstractBooleanAssert is removed from the imports only if it becomes unused.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).isEqualToIgnoringCase(#{expected:any(java.lang.String)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // The order is preserved: the value that called equalsIgnoreCase becomes the assertion
            // subject, and the other value becomes the expected argument.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // The filter needs String.equalsIgnoreCase together with isTrue and Assertions.assertThat.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String equalsIgnoreCase(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Negated form of the case-insensitive equality rule. For example,
   * assertThat(a.equalsIgnoreCase(b)).isFalse() becomes assertThat(a).isNotEqualToIgnoringCase(b).
   */
  @NullMarked
  public static class AssertThatIsNotEqualToIgnoringCaseRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatIsNotEqualToIgnoringCaseRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatIsNotEqualToIgnoringCase`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#isNotEqualToIgnoringCase(CharSequence)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The same type guard as the positive rule, since the result becomes a string assert.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // This pattern is identical to the positive rule except for isFalse(), so only
              // negated checks match here.
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.equalsIgnoreCase(#{expected:any(java.lang.String)})).isFalse()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // The import is dropped only if no remaining code refers to AbstractBooleanAssert.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).isNotEqualToIgnoringCase(#{expected:any(java.lang.String)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // With parameter 0 = a and parameter 1 = b, the output is
            // assertThat(a).isNotEqualToIgnoringCase(b), with assertThat statically imported.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // The file must call equalsIgnoreCase and isFalse as well as Assertions.assertThat before
      // the visitor is run.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String equalsIgnoreCase(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Turns assertThat(actual.isBlank()).isTrue() into assertThat(actual).isBlank(). For example,
   * assertThat(input.isBlank()).isTrue() becomes assertThat(input).isBlank().
   */
  @NullMarked
  public static class AssertThatIsBlankRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatIsBlankRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatIsBlank`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#isBlank()` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // Unlike the isNotBlank rule, this visitor has no target-type guard, and its templates
          // have no bound type and end with a semicolon.
          if (before == null) {
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.isBlank()).isTrue();")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          // Only one expression is captured: the String on which isBlank() was called.
          if ((matcher = before.matcher(getCursor())).find()) {
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).isBlank();")
                .javaParser(JavaParser.fromJavaVersion()
                    .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // parameter 0 fills the single placeholder, so input becomes the assertThat argument.
            // No import is removed in this rule.
            return embed(
                			after.apply(
                				getCursor(),
                				tree.getCoordinates().replace(),
                				matcher.parameter(0)
                			),
                			getCursor(),
                			ctx,
                			EmbeddingOption.SHORTEN_NAMES,
                			EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // This filter lists three methods and no required type: String.isBlank, isTrue and
      // Assertions.assertThat.
      return Preconditions.check(
        Preconditions.and(
          new UsesMethod<>("java.lang.String isBlank(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Turns assertThat(actual.isBlank()).isFalse() into assertThat(actual).isNotBlank(). For
   * example, assertThat(title.isBlank()).isFalse() becomes assertThat(title).isNotBlank().
   */
  @NullMarked
  public static class AssertThatIsNotBlankRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatIsNotBlankRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatIsNotBlank`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#isNotBlank()` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // This rule keeps the target-type guard, so the change from a boolean assert to a string
          // assert is only made where the new type fits.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // The pattern is bound to AbstractBooleanAssert and captures only the String
              // receiver of isBlank().
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.isBlank()).isFalse()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // The removal applies only when the file no longer refers to AbstractBooleanAssert
            // after the rewrite.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).isNotBlank()")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // Only parameter 0 is passed, because the replacement has exactly one placeholder.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // Besides the methods, the file must reference AbstractBooleanAssert and call isFalse.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String isBlank(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Turns assertThat(actual.matches(regex)).isTrue() into assertThat(actual).matches(regex). For
   * example, assertThat(code.matches("[A-Z]{3}")).isTrue() becomes
   * assertThat(code).matches("[A-Z]{3}").
   */
  @NullMarked
  public static class AssertThatMatchesRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatMatchesRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatMatches`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#matches(CharSequence)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The invocation is skipped unless an AbstractStringAssert can stand where the boolean
          // assert is used.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // actual captures the String being tested and regex the pattern argument. Both must
              // be String, as in String.matches.
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.matches(#{regex:any(java.lang.String)})).isTrue()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // AbstractBooleanAssert is removed from the imports only if no other use remains.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).matches(#{regex:any(java.lang.String)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // The regex expression is moved over unchanged as parameter 1. A literal, constant or
            // computed pattern is copied as written.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // The file must call String.matches, isTrue and Assertions.assertThat.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String matches(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Negated form of the regex rule. For example, assertThat(s.matches("\\d+")).isFalse() becomes
   * assertThat(s).doesNotMatch("\\d+").
   */
  @NullMarked
  public static class AssertThatDoesNotMatchRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatDoesNotMatchRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatDoesNotMatch`";
    }

    @Override
    public String getDescription() {
      return "Prefer `AbstractStringAssert#doesNotMatch(CharSequence)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The same type guard as the positive regex rule.
          if (!isAssignableToTargetType("org.assertj.core.api.AbstractStringAssert")) {
              return super.visitMethodInvocation(tree, ctx);
          }
          if (before == null) {
              // This pattern differs from the matches rule only in the trailing isFalse().
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}.matches(#{regex:any(java.lang.String)})).isFalse()")
                	.bindType("org.assertj.core.api.AbstractBooleanAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // The import is dropped only when AbstractBooleanAssert becomes unused.
            maybeRemoveImport("org.assertj.core.api.AbstractBooleanAssert");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.lang.String)}).doesNotMatch(#{regex:any(java.lang.String)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // parameter 0 becomes the subject and parameter 1 the doesNotMatch argument.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // The filter requires isFalse, so the positive and negated regex rules run on different sets
      // of files unless a file uses both.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("org.assertj.core.api.AbstractBooleanAssert", true),
					new UsesMethod<>("java.lang.String matches(..)", true),
					new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Rewrites assertThat(Files.readString(path, charset)) into assertThat(path).content(charset).
   * Only the assertThat call is replaced, so a chained assertion such as .startsWith("x") stays
   * attached. For example, assertThat(Files.readString(p, cs)).startsWith("x") becomes
   * assertThat(p).content(cs).startsWith("x").
   */
  @NullMarked
  public static class AssertThatContentRecipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatContentRecipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatContent`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(path).content(charset)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          // The pattern covers only the assertThat(...) call. The outer chained call fails to
          // match, and the default traversal then reaches its receiver, where the match happens.
          if (before == null) {
              // Both templates are bound to AbstractStringAssert, so the original and the
              // replacement are matched and emitted as the same type. This visitor has no
              // target-type guard.
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(java.nio.file.Files.readString(#{actual:any(java.nio.file.Path)}, #{charset:any(java.nio.charset.Charset)}))")
                	.bindType("org.assertj.core.api.AbstractStringAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // Files may become unused once readString is gone, and its import is removed only in
            // that case.
            maybeRemoveImport("java.nio.file.Files");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).content(#{charset:any(java.nio.charset.Charset)})")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // parameter 0 (the Path) becomes the assertThat argument and parameter 1 (the Charset)
            // the content argument.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0),
                    matcher.parameter(1)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // All four types must be referenced and both methods called. A file that never references
      // Charset is skipped, and such files are covered by the UTF-8 rule instead.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("java.nio.charset.Charset", true),
					new UsesType<>("java.nio.file.Files", true),
					new UsesType<>("java.nio.file.Path", true),
					new UsesType<>("org.assertj.core.api.AbstractStringAssert", true),
					new UsesMethod<>("java.nio.file.Files readString(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }

  /**
   * Rewrites assertThat(Files.readString(path)) into
   * assertThat(path).content(StandardCharsets.UTF_8). UTF_8 is supplied because the one-argument
   * Files.readString decodes as UTF-8, so the replacement reads the file the same way.
   */
  @NullMarked
  public static class AssertThatContentUtf8Recipe extends Recipe {
    /** Instantiates a new instance. */
    public AssertThatContentUtf8Recipe() {}

    @Override
    public String getDisplayName() {
      return "Refaster template `AssertJStringRules.AssertThatContentUtf8`";
    }

    @Override
    public String getDescription() {
      return "Prefer `assertThat(path).content(UTF_8)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      @SuppressWarnings("unchecked")
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation tree, ExecutionContext ctx) {
          if (before == null) {
              // Only the one-argument readString matches this pattern. A call that passes a
              // charset has a different argument list and is handled by the previous rule.
              before = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(java.nio.file.Files.readString(#{actual:any(java.nio.file.Path)}))")
                	.bindType("org.assertj.core.api.AbstractStringAssert<?>")
                	.javaParser(JavaParser.fromJavaVersion()
                		.classpathFromResources(ctx, "assertj-core-3"))
                	.build();
          }
          JavaTemplate.Matcher matcher;
          if ((matcher = before.matcher(getCursor())).find()) {
            // The import of Files is removed only if nothing else in the file uses it.
            maybeRemoveImport("java.nio.file.Files");
            if (after == null) {
              after = 
              JavaTemplate.builder( "org.assertj.core.api.Assertions.assertThat(#{actual:any(java.nio.file.Path)}).content(java.nio.charset.StandardCharsets.UTF_8)")
                .bindType("org.assertj.core.api.AbstractStringAssert<?>")
                .javaParser(JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "assertj-core-3"))
                .build();
            }
            // Only the Path is captured. The charset in the replacement is the fixed
            // StandardCharsets.UTF_8 reference, which SHORTEN_NAMES can shorten with an import.
            return embed(
                  after.apply(
                    getCursor(),
                    tree.getCoordinates().replace(),
                    matcher.parameter(0)
                  ),
                  getCursor(),
                  ctx,
                  EmbeddingOption.SHORTEN_NAMES,
                  EmbeddingOption.STATIC_IMPORT_ALWAYS);
          }
          return super.visitMethodInvocation(tree, ctx);
            }
            JavaTemplate before;
            JavaTemplate after;
          };
      // Unlike the charset-taking rule, Charset is not required here because the original call
      // names no charset.
      return Preconditions.check(
        Preconditions.and(
          new UsesType<>("java.nio.file.Files", true),
					new UsesType<>("java.nio.file.Path", true),
					new UsesType<>("org.assertj.core.api.AbstractStringAssert", true),
					new UsesMethod<>("java.nio.file.Files readString(..)", true),
					new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
					Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
					Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
				),
        visitor);
    }
  }
}
