/*
 * Rewrites Guava ImmutableSet.of and ImmutableList.of calls that take one to five Micrometer Tag
 * arguments into the matching Tags.of call. The outer recipe only groups five sub-recipes, one per
 * argument count, and each sub-recipe pairs a file-level precondition with a visitor. The
 * precondition filters out files that cannot hold a match. The visitor then checks each method
 * invocation's target type, tries the ImmutableSet template before the ImmutableList template, and
 * replaces the first match. Templates are compiled lazily into fields of each visitor instance and
 * reused for later nodes; the replacement template is shared by both branches, so whichever branch
 * matches first builds it.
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

/** OpenRewrite recipe that applies the `MicrometerRules` Refaster rules. */
public class MicrometerRulesRecipes extends Recipe {
  /**
   * Name shown for the composite recipe; each sub-recipe carries its own name naming the template
   * it mirrors.
   */
  @Override
  public String getDisplayName() {
    return "`MicrometerRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // Markdown text made of two lines joined by a newline: a one-line summary of the rule set,
    // then a link to its documentation page.
    return "Refaster rules related to expressions dealing with Micrometer.\n[Source](https://docs.example/refasterrules/MicrometerRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // Composite of five sub-recipes, one for each argument count from one to five, so running this
    // recipe runs all of them. A call with six or more tags matches none of them, because every
    // template has a fixed number of placeholders. Arrays.asList returns a fixed-size list, so
    // callers cannot add or remove entries.
    return Arrays.asList(
        new TagsOf1Recipe(),
        new TagsOf2Recipe(),
        new TagsOf3Recipe(),
        new TagsOf4Recipe(),
        new TagsOf5Recipe());
  }

  /** Prefer `Tags#of(Tag...)` over less idiomatic alternatives. */
  @SuppressWarnings("deprecation")
  @NullMarked
  public static class TagsOf1Recipe extends Recipe {
    /**
     * Display name for the single-argument rule, built from the template name TagsOf1.
     */
    @Override
    public String getDisplayName() {
      return "Refaster template `MicrometerRules.TagsOf1`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Tags#of(Tag...)` over less idiomatic alternatives.";
    }

    /**
     * Builds a new visitor on each call, so the lazily compiled templates below are cached per
     * visitor instance rather than shared across calls. The visitor is then wrapped in the
     * precondition check.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Template for ImmutableSet.of with one Tag argument; null until the first invocation
            // that passes the Tags target-type guard.
            JavaTemplate before$0;
            // Template for ImmutableList.of with one Tag argument; built only once the set
            // template has failed to match an invocation.
            JavaTemplate before$1;
            // Replacement template Tags.of(e1), shared by both branches and built on the first
            // successful match.
            JavaTemplate after;

            // Called for every method invocation in a file that passed the precondition. It
            // returns either the replacement tree or the result of normal traversal, which also
            // visits the call's receiver and arguments.
            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // The inherited check is given the Tags type name and judges the position where the
              // current expression is used. If a Tags value could not stand there, the rewrite
              // would not type-check, so the node is left as is. For example, an argument whose
              // parameter type is Iterable<Tag> can take Tags, because Tags implements
              // Iterable<Tag>.
              if (!isAssignableToTargetType("io.micrometer.core.instrument.Tags")) {
                // Falling through to super still descends into children, so nested calls get their
                // own chance to match.
                return super.visitMethodInvocation(elem, ctx);
              }
              // Lazy build: parsing a template against the resource classpath is costly, so it
              // happens once per visitor and only when a node reaches this point.
              if (before$0 == null) {
                // Placeholder e1 captures any expression of type Tag. bindType sets the type the
                // whole template expression is treated as, ImmutableCollection<Tag>. The parser
                // loads Guava and Micrometer type information from named classpath resources so
                // the template can be type-attributed.
                before$0 =
                    JavaTemplate.builder(
                            "com.google.common.collect.ImmutableSet.of(#{e1:any(io.micrometer.core.instrument.Tag)})")
                        .bindType(
                            "com.google.common.collect.ImmutableCollection<io.micrometer.core.instrument.Tag>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx, "guava-33", "micrometer-core-1"))
                        .build();
              }
              // Holds the result of whichever template was tried last; it is reassigned before
              // each test.
              JavaTemplate.Matcher matcher;
              // Matches the tree at the cursor, which is this invocation, against the set
              // template; on success the matcher holds the captured argument.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                // Each import is dropped only if nothing in the file still refers to it after the
                // edit, so other uses of ImmutableSet keep their import.
                maybeRemoveImport("com.google.common.collect.ImmutableSet");
                maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                // Built here rather than up front, so files with no match never compile the
                // replacement template.
                if (after == null) {
                  // Needs only the Micrometer resource, since the replacement names no Guava type.
                  after =
                      JavaTemplate.builder(
                              "io.micrometer.core.instrument.Tags.of(#{e1:any(io.micrometer.core.instrument.Tag)})")
                          .bindType("io.micrometer.core.instrument.Tags")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "micrometer-core-1"))
                          .build();
                }
                // Replaces this invocation in place, filling placeholder e1 with capture 0; embed
                // applies the given option, and SHORTEN_NAMES turns the fully qualified Tags into
                // a simple name with an import. Example: ImmutableSet.of(tag) becomes
                // Tags.of(tag). The children of a replaced node are not visited again in this
                // call.
                return embed(
                    after.apply(
                        getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Reached only when the set template did not match, so each call is tried as
              // ImmutableSet.of first and as ImmutableList.of second.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "com.google.common.collect.ImmutableList.of(#{e1:any(io.micrometer.core.instrument.Tag)})")
                        .bindType(
                            "com.google.common.collect.ImmutableCollection<io.micrometer.core.instrument.Tag>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx, "guava-33", "micrometer-core-1"))
                        .build();
              }
              // Same flow as the set branch, except that the ImmutableList import is the one
              // offered for removal.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                maybeRemoveImport("com.google.common.collect.ImmutableList");
                maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                // If the set branch already matched an earlier node handled by this visitor, the
                // replacement template built there is reused here unchanged.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "io.micrometer.core.instrument.Tags.of(#{e1:any(io.micrometer.core.instrument.Tag)})")
                          .bindType("io.micrometer.core.instrument.Tags")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "micrometer-core-1"))
                          .build();
                }
                // Example: ImmutableList.of(tag) becomes Tags.of(tag), with capture 0 filling e1
                // just as in the set branch.
                return embed(
                    after.apply(
                        getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Neither shape matched, for instance ImmutableList.of(a, b) in this one-argument
              // rule, so normal traversal continues.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Evaluated per source file before the visitor runs, and every part must hold. The file uses
      // ImmutableCollection and Tag, uses neither Refaster's BeforeTemplate annotation nor
      // OpenRewrite's Semantics type, and calls ImmutableList.of or ImmutableSet.of. A file that
      // fails is returned without being visited.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("com.google.common.collect.ImmutableCollection", true),
              new UsesType<>("io.micrometer.core.instrument.Tag", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesType<>("com.google.common.collect.ImmutableList", true),
                      new UsesMethod<>("com.google.common.collect.ImmutableList of(..)", true)),
                  Preconditions.and(
                      new UsesType<>("com.google.common.collect.ImmutableSet", true),
                      new UsesMethod<>("com.google.common.collect.ImmutableSet of(..)", true)))),
          visitor);
    }
  }

  /** Prefer `Tags#of(Tag...)` over less idiomatic alternatives. */
  @SuppressWarnings("deprecation")
  @NullMarked
  public static class TagsOf2Recipe extends Recipe {
    @Override
    public String getDisplayName() {
      // Display name for the two-argument rule, built from the template name TagsOf2.
      return "Refaster template `MicrometerRules.TagsOf2`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Tags#of(Tag...)` over less idiomatic alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Same lazy, per-visitor template cache as the one-argument rule; only the number of
      // placeholders differs.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before$0;
            JavaTemplate before$1;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // The target-type guard runs before any template work, so calls in positions that
              // cannot take Tags cost no template compilation.
              if (!isAssignableToTargetType("io.micrometer.core.instrument.Tags")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before$0 == null) {
                // Two placeholders, e1 and e2, each matching any Tag expression; a call with one
                // or three arguments fails to match here.
                before$0 =
                    JavaTemplate.builder(
                            "com.google.common.collect.ImmutableSet.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)})")
                        .bindType(
                            "com.google.common.collect.ImmutableCollection<io.micrometer.core.instrument.Tag>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx, "guava-33", "micrometer-core-1"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // On success the matcher holds two captures in placeholder order.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                maybeRemoveImport("com.google.common.collect.ImmutableSet");
                maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "io.micrometer.core.instrument.Tags.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)})")
                          .bindType("io.micrometer.core.instrument.Tags")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "micrometer-core-1"))
                          .build();
                }
                // Captures are passed by position: parameter(0) fills e1 and parameter(1) fills
                // e2, so ImmutableSet.of(a, b) becomes Tags.of(a, b) with the argument order kept.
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
              // Tried only after the set shape has failed; for example, ImmutableList.of(a, b)
              // reaches here.
              if (before$1 == null) {
                before$1 =
                    JavaTemplate.builder(
                            "com.google.common.collect.ImmutableList.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)})")
                        .bindType(
                            "com.google.common.collect.ImmutableCollection<io.micrometer.core.instrument.Tag>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx, "guava-33", "micrometer-core-1"))
                        .build();
              }
              if ((matcher = before$1.matcher(getCursor())).find()) {
                maybeRemoveImport("com.google.common.collect.ImmutableList");
                maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "io.micrometer.core.instrument.Tags.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)})")
                          .bindType("io.micrometer.core.instrument.Tags")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "micrometer-core-1"))
                          .build();
                }
                // Same positional mapping as the set branch: ImmutableList.of(x, y) becomes
                // Tags.of(x, y).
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
              // No two-argument shape matched; traversal continues into the receiver and
              // arguments.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Same filter as the other rules. It does not look at argument counts, so a file can pass it
      // yet hold no two-argument call, in which case the visitor changes nothing.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("com.google.common.collect.ImmutableCollection", true),
              new UsesType<>("io.micrometer.core.instrument.Tag", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesType<>("com.google.common.collect.ImmutableList", true),
                      new UsesMethod<>("com.google.common.collect.ImmutableList of(..)", true)),
                  Preconditions.and(
                      new UsesType<>("com.google.common.collect.ImmutableSet", true),
                      new UsesMethod<>("com.google.common.collect.ImmutableSet of(..)", true)))),
          visitor);
    }
  }

  /** Prefer `Tags#of(Tag...)` over less idiomatic alternatives. */
  @SuppressWarnings("deprecation")
  @NullMarked
  public static class TagsOf3Recipe extends Recipe {
    @Override
    public String getDisplayName() {
      // Display name for the three-argument rule, built from the template name TagsOf3.
      return "Refaster template `MicrometerRules.TagsOf3`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Tags#of(Tag...)` over less idiomatic alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // A separate visitor class from the other rules, so its three cached templates are
      // independent of theirs.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before$0;
            JavaTemplate before$1;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // Skips positions where a Tags value is not acceptable before any template is
              // compiled.
              if (!isAssignableToTargetType("io.micrometer.core.instrument.Tags")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before$0 == null) {
                // Three Tag placeholders, e1 to e3; a call must have exactly three arguments to
                // match.
                before$0 =
                    JavaTemplate.builder(
                            "com.google.common.collect.ImmutableSet.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)})")
                        .bindType(
                            "com.google.common.collect.ImmutableCollection<io.micrometer.core.instrument.Tag>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx, "guava-33", "micrometer-core-1"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // A failed match leaves the set branch untouched, so only the list template below
              // can still rewrite this node.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                maybeRemoveImport("com.google.common.collect.ImmutableSet");
                maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "io.micrometer.core.instrument.Tags.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)})")
                          .bindType("io.micrometer.core.instrument.Tags")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "micrometer-core-1"))
                          .build();
                }
                // parameter(0), (1) and (2) fill e1, e2 and e3 in that order: ImmutableSet.of(a,
                // b, c) becomes Tags.of(a, b, c).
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
              if (before$1 == null) {
                // Lazily built the first time a call passes the guard but is not a three-argument
                // ImmutableSet.of.
                before$1 =
                    JavaTemplate.builder(
                            "com.google.common.collect.ImmutableList.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)})")
                        .bindType(
                            "com.google.common.collect.ImmutableCollection<io.micrometer.core.instrument.Tag>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx, "guava-33", "micrometer-core-1"))
                        .build();
              }
              // Offers ImmutableList and ImmutableCollection for removal; each goes only if no
              // remaining code in the file refers to it.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                maybeRemoveImport("com.google.common.collect.ImmutableList");
                maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "io.micrometer.core.instrument.Tags.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)})")
                          .bindType("io.micrometer.core.instrument.Tags")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "micrometer-core-1"))
                          .build();
                }
                // ImmutableList.of(a, b, c) becomes Tags.of(a, b, c); SHORTEN_NAMES leaves a
                // simple Tags reference with an import.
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
              // No three-argument shape matched, so the call is left for the other arity rules and
              // normal traversal continues.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Same file-level filter as the other rules; each rule evaluates it separately because every
      // sub-recipe returns its own checked visitor.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("com.google.common.collect.ImmutableCollection", true),
              new UsesType<>("io.micrometer.core.instrument.Tag", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesType<>("com.google.common.collect.ImmutableList", true),
                      new UsesMethod<>("com.google.common.collect.ImmutableList of(..)", true)),
                  Preconditions.and(
                      new UsesType<>("com.google.common.collect.ImmutableSet", true),
                      new UsesMethod<>("com.google.common.collect.ImmutableSet of(..)", true)))),
          visitor);
    }
  }

  /** Prefer `Tags#of(Tag...)` over less idiomatic alternatives. */
  @SuppressWarnings("deprecation")
  @NullMarked
  public static class TagsOf4Recipe extends Recipe {
    @Override
    public String getDisplayName() {
      // Display name for the four-argument rule, built from the template name TagsOf4.
      return "Refaster template `MicrometerRules.TagsOf4`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Tags#of(Tag...)` over less idiomatic alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // The three template fields start null and are filled on demand, as in the smaller rules.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before$0;
            JavaTemplate before$1;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // Same Tags target-type guard; it is checked for every invocation before matching.
              if (!isAssignableToTargetType("io.micrometer.core.instrument.Tags")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before$0 == null) {
                // Four Tag placeholders, e1 to e4; three or five arguments do not match.
                before$0 =
                    JavaTemplate.builder(
                            "com.google.common.collect.ImmutableSet.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)}, #{e4:any(io.micrometer.core.instrument.Tag)})")
                        .bindType(
                            "com.google.common.collect.ImmutableCollection<io.micrometer.core.instrument.Tag>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx, "guava-33", "micrometer-core-1"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // The cursor points at this invocation, so the match covers the whole call and not a
              // sub-expression.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                maybeRemoveImport("com.google.common.collect.ImmutableSet");
                maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "io.micrometer.core.instrument.Tags.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)}, #{e4:any(io.micrometer.core.instrument.Tag)})")
                          .bindType("io.micrometer.core.instrument.Tags")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "micrometer-core-1"))
                          .build();
                }
                // Four captures map by index to e1 through e4: ImmutableSet.of(a, b, c, d) becomes
                // Tags.of(a, b, c, d).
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
              if (before$1 == null) {
                // List template with the same four placeholders and the same bound type as the set
                // template.
                before$1 =
                    JavaTemplate.builder(
                            "com.google.common.collect.ImmutableList.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)}, #{e4:any(io.micrometer.core.instrument.Tag)})")
                        .bindType(
                            "com.google.common.collect.ImmutableCollection<io.micrometer.core.instrument.Tag>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx, "guava-33", "micrometer-core-1"))
                        .build();
              }
              if ((matcher = before$1.matcher(getCursor())).find()) {
                maybeRemoveImport("com.google.common.collect.ImmutableList");
                maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                // Built here only if no earlier four-argument match, set or list, has built it
                // already.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "io.micrometer.core.instrument.Tags.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)}, #{e4:any(io.micrometer.core.instrument.Tag)})")
                          .bindType("io.micrometer.core.instrument.Tags")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "micrometer-core-1"))
                          .build();
                }
                // parameter(0) through parameter(3) fill e1 through e4, so ImmutableList.of(a, b,
                // c, d) becomes Tags.of(a, b, c, d).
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
              // Neither four-argument shape matched; traversal continues unchanged.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Same precondition as the smaller rules; it only filters files and does not select nodes.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("com.google.common.collect.ImmutableCollection", true),
              new UsesType<>("io.micrometer.core.instrument.Tag", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesType<>("com.google.common.collect.ImmutableList", true),
                      new UsesMethod<>("com.google.common.collect.ImmutableList of(..)", true)),
                  Preconditions.and(
                      new UsesType<>("com.google.common.collect.ImmutableSet", true),
                      new UsesMethod<>("com.google.common.collect.ImmutableSet of(..)", true)))),
          visitor);
    }
  }

  /** Prefer `Tags#of(Tag...)` over less idiomatic alternatives. */
  @SuppressWarnings("deprecation")
  @NullMarked
  public static class TagsOf5Recipe extends Recipe {
    @Override
    public String getDisplayName() {
      // Display name for the five-argument rule, the largest arity handled, built from the
      // template name TagsOf5.
      return "Refaster template `MicrometerRules.TagsOf5`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Tags#of(Tag...)` over less idiomatic alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // Five-argument visitor; it caches its templates the same way the smaller rules do.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before$0;
            JavaTemplate before$1;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation elem, ExecutionContext ctx) {
              // Without this guard, a call used where Tags cannot fit would be rewritten into code
              // that does not type-check.
              if (!isAssignableToTargetType("io.micrometer.core.instrument.Tags")) {
                return super.visitMethodInvocation(elem, ctx);
              }
              if (before$0 == null) {
                // Five Tag placeholders, e1 to e5; a sixth argument puts the call out of reach of
                // every rule here.
                before$0 =
                    JavaTemplate.builder(
                            "com.google.common.collect.ImmutableSet.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)}, #{e4:any(io.micrometer.core.instrument.Tag)}, #{e5:any(io.micrometer.core.instrument.Tag)})")
                        .bindType(
                            "com.google.common.collect.ImmutableCollection<io.micrometer.core.instrument.Tag>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx, "guava-33", "micrometer-core-1"))
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Set shape first; on success the matcher holds five captures in order.
              if ((matcher = before$0.matcher(getCursor())).find()) {
                maybeRemoveImport("com.google.common.collect.ImmutableSet");
                maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "io.micrometer.core.instrument.Tags.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)}, #{e4:any(io.micrometer.core.instrument.Tag)}, #{e5:any(io.micrometer.core.instrument.Tag)})")
                          .bindType("io.micrometer.core.instrument.Tags")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "micrometer-core-1"))
                          .build();
                }
                // Five captures map by index to e1 through e5: ImmutableSet.of(a, b, c, d, e)
                // becomes Tags.of(a, b, c, d, e).
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1),
                        matcher.parameter(2),
                        matcher.parameter(3),
                        matcher.parameter(4)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              if (before$1 == null) {
                // List template tried only after the five-argument set template has failed on this
                // node.
                before$1 =
                    JavaTemplate.builder(
                            "com.google.common.collect.ImmutableList.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)}, #{e4:any(io.micrometer.core.instrument.Tag)}, #{e5:any(io.micrometer.core.instrument.Tag)})")
                        .bindType(
                            "com.google.common.collect.ImmutableCollection<io.micrometer.core.instrument.Tag>")
                        .javaParser(
                            JavaParser.fromJavaVersion()
                                .classpathFromResources(
                                    ctx, "guava-33", "micrometer-core-1"))
                        .build();
              }
              // Matching here also offers ImmutableList and ImmutableCollection for removal once
              // the edit is done.
              if ((matcher = before$1.matcher(getCursor())).find()) {
                maybeRemoveImport("com.google.common.collect.ImmutableList");
                maybeRemoveImport("com.google.common.collect.ImmutableCollection");
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "io.micrometer.core.instrument.Tags.of(#{e1:any(io.micrometer.core.instrument.Tag)}, #{e2:any(io.micrometer.core.instrument.Tag)}, #{e3:any(io.micrometer.core.instrument.Tag)}, #{e4:any(io.micrometer.core.instrument.Tag)}, #{e5:any(io.micrometer.core.instrument.Tag)})")
                          .bindType("io.micrometer.core.instrument.Tags")
                          .javaParser(
                              JavaParser.fromJavaVersion()
                                  .classpathFromResources(ctx, "micrometer-core-1"))
                          .build();
                }
                // ImmutableList.of(a, b, c, d, e) becomes Tags.of(a, b, c, d, e) with argument
                // order kept.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1),
                        matcher.parameter(2),
                        matcher.parameter(3),
                        matcher.parameter(4)),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Last fallback of the last rule: the node stays as it is and its children are
              // visited.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Same all-of precondition as the other four rules, with ImmutableList.of or ImmutableSet.of
      // required as the final part.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("com.google.common.collect.ImmutableCollection", true),
              new UsesType<>("io.micrometer.core.instrument.Tag", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesType<>("com.google.common.collect.ImmutableList", true),
                      new UsesMethod<>("com.google.common.collect.ImmutableList of(..)", true)),
                  Preconditions.and(
                      new UsesType<>("com.google.common.collect.ImmutableSet", true),
                      new UsesMethod<>("com.google.common.collect.ImmutableSet of(..)", true)))),
          visitor);
    }
  }
}
