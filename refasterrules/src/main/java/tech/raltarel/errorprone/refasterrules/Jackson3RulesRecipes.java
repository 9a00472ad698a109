/*
 * Bundles six OpenRewrite rewrites that replace roundabout Jackson calls with one direct call. Two
 * of them cover JsonNode lookups wrapped in Optional, and four cover ObjectMapper round trips
 * through bytes or a String, which become valueToTree or convertValue. The outer recipe only hands
 * out the nested recipes from getRecipeList. Each nested recipe's visitor tries its "before"
 * templates in a fixed order on every method call and, on the first match, substitutes the
 * captured arguments into a single "after" template and shortens qualified names. Templates are
 * built lazily during the first visit because their parser needs the ExecutionContext to load the
 * Jackson classpath resources, and Preconditions.check decides which source files the visitor runs
 * on.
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
 * OpenRewrite recipes created from the {@link Jackson3Rules} Refaster rule collection.
 */
public class Jackson3RulesRecipes extends Recipe {
  /** Instantiates a new instance. */
  public Jackson3RulesRecipes() {}

  @Override
  public String getDisplayName() {
    // The label applies to the group as a whole; each nested recipe reports its own per-template
    // name.
    return "`Jackson3Rules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    // The embedded \n splits the text into a summary sentence and a second line holding a Markdown
    // link to the rule collection.
    return "Refaster rules related to Jackson 3.x expressions and statements.\n[Source](https://error-prone.raltarel.tech/refasterrules/Jackson3Rules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // Builds new instances on every call, so no two runs share the template caches held by the
    // nested visitors; OpenRewrite runs the listed recipes in this order.
    return Arrays.asList(
        new JsonNodeOptionalIntRecipe(),
        new JsonNodeOptionalStringRecipe(),
        new ObjectMapperValueToTreeRecipe(),
        new ObjectMapperConvertValueClassRecipe(),
        new ObjectMapperConvertValueJavaTypeRecipe(),
        new ObjectMapperConvertValueTypeReferenceRecipe());
  }

  /**
   * Refaster template {@link Jackson3Rules.JsonNodeOptionalInt} as an OpenRewrite recipe.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class JsonNodeOptionalIntRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `Jackson3Rules.JsonNodeOptionalInt`";
    }

    @Override
    public String getDescription() {
      return "Prefer `JsonNode#optional(int)` over more contrived alternatives.";
    }

    /**
     * Creates a new visitor on each call, so the cached templates below live only as long as that
     * visitor; the visitor is returned wrapped in the file-level filter built at the end.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
    // Match templates for the four source forms, tried before0 through before3; each stays null
    // until a visit first reaches its check.
    JavaTemplate before0;
    JavaTemplate before1;
    JavaTemplate before2;
    JavaTemplate before3;
    // Single replacement template shared by all four branches; whichever branch matches first
    // builds it, and later matches reuse the same instance.
    JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem,
                ExecutionContext ctx) {
            // Built here rather than in a field initialiser because classpathFromResources needs
            // ctx, which only exists during a visit. bindType gives the template expression the
            // type Optional<JsonNode>, and the two placeholders capture parameter 0 (jsonNode) and
            // parameter 1 (index).
            if (before0 == null) {
                before0 = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.get(#{index:any(int)}).asOptional()")
                        .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // One matcher variable is reassigned by each check below; a branch reads parameters
            // only from the matcher whose find() just succeeded.
            JavaTemplate.Matcher matcher;
            // Example: node.get(2).asOptional() matches with jsonNode = node and index = 2, and is
            // rewritten to node.optional(2).
            if ((matcher = before0.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.optional(#{index:any(int)})")
                            .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                // Replaces the whole matched invocation, passing parameters 0 and 1 in the order
                // the after template declares jsonNode and index. SHORTEN_NAMES turns fully
                // qualified names into imports. Returning here skips the remaining templates and
                // the super call, so the replacement's children are not visited by this call.
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            // Reached only when before0 did not match; path(...) needs its own template because it
            // is a different method from get(...), even though both end in asOptional().
            if (before1 == null) {
                before1 = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.path(#{index:any(int)}).asOptional()")
                        .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // Example: json.path(i).asOptional() becomes json.optional(i), with the index
            // expression i carried over as written.
            if ((matcher = before1.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.optional(#{index:any(int)})")
                            .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            // Third form: Optional.of wrapped around get(...). The template spells
            // java.util.Optional in full so its parser can resolve it without any import.
            if (before2 == null) {
                before2 = JavaTemplate.builder("java.util.Optional.of(#{jsonNode:any(tools.jackson.databind.JsonNode)}.get(#{index:any(int)}))")
                        .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // Example: Optional.of(node.get(0)) becomes node.optional(0).
            if ((matcher = before2.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.optional(#{index:any(int)})")
                            .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            if (before3 == null) {
                // Last form: the same get(...) wrapped in Optional.ofNullable instead of
                // Optional.of.
                before3 = JavaTemplate.builder("java.util.Optional.ofNullable(#{jsonNode:any(tools.jackson.databind.JsonNode)}.get(#{index:any(int)}))")
                        .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // Example: Optional.ofNullable(node.get(k)) becomes node.optional(k); the order of
            // these four checks only matters if one call could match two templates.
            if ((matcher = before3.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.optional(#{index:any(int)})")
                            .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            // No template matched this call, so the default traversal continues into its receiver
            // and arguments. A matching call nested inside, such as foo(node.get(1).asOptional()),
            // is still reached.
            return super.visitMethodInvocation(elem, ctx);
        }
    };
      // A file is visited only if every condition holds: it uses Optional and JsonNode, it does
      // not use Refaster's BeforeTemplate or OpenRewrite's Semantics (so files that declare
      // templates are left alone), and it calls at least one method pair. There is one pair per
      // template, for example asOptional with path for before1. A file that calls path but never
      // asOptional is skipped without running the visitor.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Optional", true),
              new UsesType<>("tools.jackson.databind.JsonNode", true),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesMethod<>("java.util.Optional of(..)", true),
                      new UsesMethod<>("tools.jackson.databind.JsonNode get(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("java.util.Optional ofNullable(..)", true),
                      new UsesMethod<>("tools.jackson.databind.JsonNode get(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("tools.jackson.databind.JsonNode asOptional(..)", true),
                      new UsesMethod<>("tools.jackson.databind.JsonNode get(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("tools.jackson.databind.JsonNode asOptional(..)", true),
                      new UsesMethod<>("tools.jackson.databind.JsonNode path(..)", true)))),
          visitor);
    }
  }

  /**
   * Refaster template {@link Jackson3Rules.JsonNodeOptionalString} as an OpenRewrite recipe.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class JsonNodeOptionalStringRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `Jackson3Rules.JsonNodeOptionalString`";
    }

    @Override
    public String getDescription() {
      return "Prefer `JsonNode#optional(String)` over more contrived alternatives.";
    }

    /**
     * Same flow as the int variant, except that the second placeholder captures a String property
     * name; because the argument types differ, a get(int) call is never matched here.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
    JavaTemplate before0;
    JavaTemplate before1;
    JavaTemplate before2;
    JavaTemplate before3;
    // Shared replacement template, built by whichever of the four branches matches first and
    // reused afterwards.
    JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem,
                ExecutionContext ctx) {
            if (before0 == null) {
                // Parameter 0 is jsonNode and parameter 1 is propertyName; the java.lang.String
                // type on the placeholder restricts matches to the String overload of get.
                before0 = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.get(#{propertyName:any(java.lang.String)}).asOptional()")
                        .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            JavaTemplate.Matcher matcher;
            // Example: node.get("id").asOptional() matches and becomes node.optional("id").
            if ((matcher = before0.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.optional(#{propertyName:any(java.lang.String)})")
                            .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                // Captured arguments are re-inserted as trees, so a property name expression such
                // as prefix + "id" keeps its original form in the result.
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            if (before1 == null) {
                before1 = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.path(#{propertyName:any(java.lang.String)}).asOptional()")
                        .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // Example: root.path("name").asOptional() becomes root.optional("name").
            if ((matcher = before1.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.optional(#{propertyName:any(java.lang.String)})")
                            .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            if (before2 == null) {
                before2 = JavaTemplate.builder("java.util.Optional.of(#{jsonNode:any(tools.jackson.databind.JsonNode)}.get(#{propertyName:any(java.lang.String)}))")
                        .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // Example: Optional.of(node.get(key)) becomes node.optional(key).
            if ((matcher = before2.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.optional(#{propertyName:any(java.lang.String)})")
                            .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            if (before3 == null) {
                before3 = JavaTemplate.builder("java.util.Optional.ofNullable(#{jsonNode:any(tools.jackson.databind.JsonNode)}.get(#{propertyName:any(java.lang.String)}))")
                        .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // Example: Optional.ofNullable(node.get("a")) becomes node.optional("a").
            if ((matcher = before3.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{jsonNode:any(tools.jackson.databind.JsonNode)}.optional(#{propertyName:any(java.lang.String)})")
                            .bindType("java.util.Optional<tools.jackson.databind.JsonNode>")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            // Falls back to the normal descent so that calls nested in arguments or receivers
            // still get their own visit.
            return super.visitMethodInvocation(elem, ctx);
        }
    };
      // Same gating as the int recipe: the filter sees only types and method names, and the
      // argument type is checked later by the templates themselves.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Optional", true),
              new UsesType<>("tools.jackson.databind.JsonNode", true),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  Preconditions.and(
                      new UsesMethod<>("java.util.Optional of(..)", true),
                      new UsesMethod<>("tools.jackson.databind.JsonNode get(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("java.util.Optional ofNullable(..)", true),
                      new UsesMethod<>("tools.jackson.databind.JsonNode get(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("tools.jackson.databind.JsonNode asOptional(..)", true),
                      new UsesMethod<>("tools.jackson.databind.JsonNode get(..)", true)),
                  Preconditions.and(
                      new UsesMethod<>("tools.jackson.databind.JsonNode asOptional(..)", true),
                      new UsesMethod<>("tools.jackson.databind.JsonNode path(..)", true)))),
          visitor);
    }
  }

  /**
   * Refaster template {@link Jackson3Rules.ObjectMapperValueToTree} as an OpenRewrite recipe.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class ObjectMapperValueToTreeRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `Jackson3Rules.ObjectMapperValueToTree`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectMapper#valueToTree(Object)` over less efficient alternatives.";
    }

    /**
     * Two source forms, a byte round trip and a String round trip; each is rewritten to a single
     * valueToTree call.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
    JavaTemplate before0;
    JavaTemplate before1;
    // Replacement shared by both branches and built on first use.
    JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem,
                ExecutionContext ctx) {
            if (before0 == null) {
                // The second #{objectMapper} carries no type, so it refers back to the first
                // placeholder, and the serialising mapper must be the same expression as the
                // parsing one. mapper.readTree(mapper.writeValueAsBytes(dto)) matches, while
                // a.readTree(b.writeValueAsBytes(dto)) does not. Only two values are captured:
                // parameter 0 is the mapper and parameter 1 is fromValue.
                before0 = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.readTree(#{objectMapper}.writeValueAsBytes(#{fromValue:any(java.lang.Object)}))")
                        .bindType("tools.jackson.databind.JsonNode")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            JavaTemplate.Matcher matcher;
            // Example: mapper.readTree(mapper.writeValueAsBytes(dto)) becomes
            // mapper.valueToTree(dto); the JsonNode binding keeps the result type unchanged.
            if ((matcher = before0.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.valueToTree(#{fromValue:any(java.lang.Object)})")
                            .bindType("tools.jackson.databind.JsonNode")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                // The mapper expression appears once in the result, so a receiver written twice in
                // the source, such as getMapper(), appears only once after the rewrite.
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            if (before1 == null) {
                // String round trip, tried only after the byte form has failed to match.
                before1 = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.readTree(#{objectMapper}.writeValueAsString(#{fromValue:any(java.lang.Object)}))")
                        .bindType("tools.jackson.databind.JsonNode")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // Example: mapper.readTree(mapper.writeValueAsString(x)) becomes
            // mapper.valueToTree(x).
            if ((matcher = before1.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.valueToTree(#{fromValue:any(java.lang.Object)})")
                            .bindType("tools.jackson.databind.JsonNode")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            // Neither form matched; the traversal descends, so a round trip nested inside another
            // call is still found.
            return super.visitMethodInvocation(elem, ctx);
        }
    };
      // Requires JsonNode, ObjectMapper and a readTree call. readTree sits outside the or because
      // both templates use it, while the or accepts either writer, so a file that calls readTree
      // on a literal String without any write call is skipped.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("tools.jackson.databind.JsonNode", true),
              new UsesType<>("tools.jackson.databind.ObjectMapper", true),
              new UsesMethod<>("tools.jackson.databind.ObjectMapper readTree(..)", true),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("tools.jackson.databind.ObjectMapper writeValueAsBytes(..)", true),
                  new UsesMethod<>("tools.jackson.databind.ObjectMapper writeValueAsString(..)", true))),
          visitor);
    }
  }

  /**
   * Refaster template {@link Jackson3Rules.ObjectMapperConvertValueClass} as an OpenRewrite recipe.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class ObjectMapperConvertValueClassRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `Jackson3Rules.ObjectMapperConvertValueClass`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectMapper#convertValue(Object, Class)` over less efficient alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
    JavaTemplate before0;
    JavaTemplate before1;
    JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem,
                ExecutionContext ctx) {
            if (before0 == null) {
                // genericTypes("T") declares T as a template type variable, and bindType("T")
                // gives the whole expression that type, so the Class<T> argument ties the result
                // type to the class passed in. Three values are captured: the mapper (0),
                // fromValue (1) and toValueType (2). The repeated #{objectMapper} again requires
                // the same mapper on both sides.
                before0 = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.readValue(#{objectMapper}.writeValueAsBytes(#{fromValue:any(java.lang.Object)}), #{toValueType:any(java.lang.Class<T>)})")
                        .bindType("T").genericTypes("T")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            JavaTemplate.Matcher matcher;
            // Example: mapper.readValue(mapper.writeValueAsBytes(src), Target.class) becomes
            // mapper.convertValue(src, Target.class).
            if ((matcher = before0.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.convertValue(#{fromValue:any(java.lang.Object)}, #{toValueType:any(java.lang.Class<T>)})")
                            .bindType("T").genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                // All three captures are passed through in declaration order; the target argument
                // keeps its original expression, so a Class variable stays a variable.
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            if (before1 == null) {
                // String-based variant of before0, with the same three placeholders in the same
                // positions.
                before1 = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.readValue(#{objectMapper}.writeValueAsString(#{fromValue:any(java.lang.Object)}), #{toValueType:any(java.lang.Class<T>)})")
                        .bindType("T").genericTypes("T")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // Example: m.readValue(m.writeValueAsString(user), Dto.class) becomes
            // m.convertValue(user, Dto.class).
            if ((matcher = before1.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.convertValue(#{fromValue:any(java.lang.Object)}, #{toValueType:any(java.lang.Class<T>)})")
                            .bindType("T").genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            // Unmatched calls fall through to the default visit of their children.
            return super.visitMethodInvocation(elem, ctx);
        }
    };
      // Only ObjectMapper is required by type here, since the Class argument adds no type
      // condition; a readValue call plus either writer must also be present.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("tools.jackson.databind.ObjectMapper", true),
              new UsesMethod<>("tools.jackson.databind.ObjectMapper readValue(..)", true),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("tools.jackson.databind.ObjectMapper writeValueAsBytes(..)", true),
                  new UsesMethod<>("tools.jackson.databind.ObjectMapper writeValueAsString(..)", true))),
          visitor);
    }
  }

  /**
   * Refaster template {@link Jackson3Rules.ObjectMapperConvertValueJavaType} as an OpenRewrite
   * recipe.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class ObjectMapperConvertValueJavaTypeRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `Jackson3Rules.ObjectMapperConvertValueJavaType`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectMapper#convertValue(Object, JavaType)` over less efficient alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
    JavaTemplate before0;
    JavaTemplate before1;
    JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem,
                ExecutionContext ctx) {
            if (before0 == null) {
                // Same shape as the Class recipe, but the target placeholder is a JavaType, and no
                // placeholder mentions T, so bindType("T") is not tied to any argument.
                before0 = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.readValue(#{objectMapper}.writeValueAsBytes(#{fromValue:any(java.lang.Object)}), #{toValueType:any(tools.jackson.databind.JavaType)})")
                        .bindType("T").genericTypes("T")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            JavaTemplate.Matcher matcher;
            // Example: mapper.readValue(mapper.writeValueAsBytes(src), type) becomes
            // mapper.convertValue(src, type), where type is a JavaType expression.
            if ((matcher = before0.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.convertValue(#{fromValue:any(java.lang.Object)}, #{toValueType:any(tools.jackson.databind.JavaType)})")
                            .bindType("T").genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                // Parameter order 0, 1, 2 matches objectMapper, fromValue and toValueType in the
                // after template; swapping them would put the source value where the type belongs.
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            if (before1 == null) {
                before1 = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.readValue(#{objectMapper}.writeValueAsString(#{fromValue:any(java.lang.Object)}), #{toValueType:any(tools.jackson.databind.JavaType)})")
                        .bindType("T").genericTypes("T")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // Example: mapper.readValue(mapper.writeValueAsString(src), javaType) becomes
            // mapper.convertValue(src, javaType).
            if ((matcher = before1.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.convertValue(#{fromValue:any(java.lang.Object)}, #{toValueType:any(tools.jackson.databind.JavaType)})")
                            .bindType("T").genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            // No match: continue into receiver and arguments.
            return super.visitMethodInvocation(elem, ctx);
        }
    };
      // Adds a JavaType type requirement on top of ObjectMapper and readValue, so files that only
      // use the Class or TypeReference overloads are not visited by this recipe.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("tools.jackson.databind.JavaType", true),
              new UsesType<>("tools.jackson.databind.ObjectMapper", true),
              new UsesMethod<>("tools.jackson.databind.ObjectMapper readValue(..)", true),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("tools.jackson.databind.ObjectMapper writeValueAsBytes(..)", true),
                  new UsesMethod<>("tools.jackson.databind.ObjectMapper writeValueAsString(..)", true))),
          visitor);
    }
  }

  /**
   * Refaster template {@link Jackson3Rules.ObjectMapperConvertValueTypeReference} as an OpenRewrite
   * recipe.
   */
  @SuppressWarnings("all")
  @NullMarked
  public static class ObjectMapperConvertValueTypeReferenceRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `Jackson3Rules.ObjectMapperConvertValueTypeReference`";
    }

    @Override
    public String getDescription() {
      return "Prefer `ObjectMapper#convertValue(Object, TypeReference)` over less efficient alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
    JavaTemplate before0;
    JavaTemplate before1;
    JavaTemplate after;

        @Override
        public J visitMethodInvocation(J.MethodInvocation elem,
                ExecutionContext ctx) {
            if (before0 == null) {
                // TypeReference<T> links T to the reference's type argument; in a call passing new
                // TypeReference<List<Foo>>() {}, T stands for List<Foo> and the expression keeps
                // that type.
                before0 = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.readValue(#{objectMapper}.writeValueAsBytes(#{fromValue:any(java.lang.Object)}), #{toValueTypeRef:any(tools.jackson.core.type.TypeReference<T>)})")
                        .bindType("T").genericTypes("T")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            JavaTemplate.Matcher matcher;
            // Example: mapper.readValue(mapper.writeValueAsBytes(src), ref) becomes
            // mapper.convertValue(src, ref) for a TypeReference ref.
            if ((matcher = before0.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.convertValue(#{fromValue:any(java.lang.Object)}, #{toValueTypeRef:any(tools.jackson.core.type.TypeReference<T>)})")
                            .bindType("T").genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                // An anonymous TypeReference subclass passed as the argument is carried over as a
                // whole tree, body and type argument included.
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            if (before1 == null) {
                // String round trip with a TypeReference target, checked only when the byte form
                // has not matched.
                before1 = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.readValue(#{objectMapper}.writeValueAsString(#{fromValue:any(java.lang.Object)}), #{toValueTypeRef:any(tools.jackson.core.type.TypeReference<T>)})")
                        .bindType("T").genericTypes("T")
                        .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                        .build();
            }
            // Example: m.readValue(m.writeValueAsString(v), new TypeReference<Map<String, Foo>>()
            // {}) becomes m.convertValue(v, new TypeReference<Map<String, Foo>>() {}).
            if ((matcher = before1.matcher(getCursor())).find()) {
                if (after == null) {
                    after = JavaTemplate.builder("#{objectMapper:any(tools.jackson.databind.ObjectMapper)}.convertValue(#{fromValue:any(java.lang.Object)}, #{toValueTypeRef:any(tools.jackson.core.type.TypeReference<T>)})")
                            .bindType("T").genericTypes("T")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jackson-core-3","jackson-databind-3"))
                            .build();
                }
                return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)),
                        getCursor(),
                        ctx,
                        AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
            }
            // Neither template matched; the default traversal continues into the call's parts.
            return super.visitMethodInvocation(elem, ctx);
        }
    };
      // Requires TypeReference and ObjectMapper types, a readValue call and either writer. Files
      // declaring Refaster or OpenRewrite templates are excluded, as in the other five recipes.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("tools.jackson.core.type.TypeReference", true),
              new UsesType<>("tools.jackson.databind.ObjectMapper", true),
              new UsesMethod<>("tools.jackson.databind.ObjectMapper readValue(..)", true),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new org.openrewrite.java.search.UsesType<>(
                      "org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("tools.jackson.databind.ObjectMapper writeValueAsBytes(..)", true),
                  new UsesMethod<>("tools.jackson.databind.ObjectMapper writeValueAsString(..)", true))),
          visitor);
    }
  }
}
