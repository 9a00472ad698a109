/*
 * Groups eight OpenRewrite recipes that rewrite roundabout Map expressions into the direct Map
 * call, and exposes them together as one composite recipe through getRecipeList. Each nested
 * recipe builds a fresh visitor. Its visitMethodInvocation compiles a before JavaTemplate on first
 * use and tests it at the current cursor. On a match it applies an after template, compiled on
 * first use, to the captured arguments and embeds the result with name shortening. When no shape
 * matches, the visit continues into the invocation's children through the superclass. Every
 * visitor is wrapped in Preconditions.check, so it runs only on source files that reference Map
 * and the methods its shapes contain, and never on files that use Refaster's BeforeTemplate
 * annotation or OpenRewrite's Semantics type.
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

/**
 * Refaster templates related to expressions dealing with {@link java.util.Map} instances.
 */
public class MapRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`MapRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to expressions dealing with `Map` instances.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/MapRules).";
  }

  /**
   * Running this composite recipe runs each child listed here, and each child keeps its own
   * preconditions.
   */
  @Override
  public List<Recipe> getRecipeList() {
    // Arrays.asList returns a fixed-size list, so adding or removing a child recipe means editing
    // this call.
    return Arrays.asList(
        new MapGetRecipe(),
        new MapGetOrDefaultRecipe(),
        new MapIsEmptyRecipe(),
        new MapSizeRecipe(),
        new MapContainsKeyRecipe(),
        new MapContainsValueRecipe(),
        new MapKeySetStreamRecipe(),
        new MapValuesStreamRecipe());
  }

  /** Refaster template `MapRules.MapGet`. */
  @NullMarked
  public static class MapGetRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MapRules.MapGet`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Map#get(Object)` over more verbose alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // A new visitor, with its own empty template fields, is created on every getVisitor call, so
      // the cached templates below live only as long as that visitor.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Compiled lazily on the first visited invocation and reused for every later one; null
            // means not yet built.
            JavaTemplate before;
            // Built only after the first successful match, so a file with no match never compiles
            // it.
            JavaTemplate after;

            // Called for every method invocation in the file; it returns either the rewritten
            // expression or the result of the normal descent.
            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext context) {
              if (before == null) {
                // Matches map.getOrDefault(key, null) for any map and key expression.
                // bindType("V") gives the matched expression the map's value type, and the key is
                // typed by its own variable T rather than K, as getOrDefault takes an Object key.
                before =
                    JavaTemplate.builder(
                        "#{map:any(java.util.Map<K, V>)}.getOrDefault(#{key:any(T)}, null)")
                        .bindType("V")
                        .genericTypes("K", "V", "T")
                        .build();
              }
              // The matcher is built from the cursor that currently points at methodInvocation, so
              // find() tests the template against this node.
              JavaTemplate.Matcher matcher = before.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  // Uses the same placeholder names and types as the before template, so the
                  // captured map and key slot straight into map.get(key).
                  after =
                      JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.get(#{key:any(T)})")
                          .bindType("V")
                          .genericTypes("K", "V", "T")
                          .build();
                }
                // Parameters come back in placeholder order, so parameter(0) is the map and
                // parameter(1) the key: cache.getOrDefault(id, null) becomes cache.get(id). The
                // replacement takes the place of the whole invocation, and SHORTEN_NAMES lets
                // embed turn the template's fully qualified names into simple ones. Returning here
                // skips the descent into the replaced node.
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // No match, so keep walking; nested invocations, such as one inside an argument, are
              // still visited.
              return super.visitMethodInvocation(methodInvocation, context);
            }
          };
      // The visitor runs only on files that reference java.util.Map and call Map.getOrDefault.
      // Files that use the BeforeTemplate annotation or the Semantics type are excluded, so
      // template definitions themselves are left as written.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Map", true),
              new UsesMethod<>("java.util.Map getOrDefault(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template `MapRules.MapGetOrDefault`. */
  @NullMarked
  public static class MapGetOrDefaultRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Prefer `Map#getOrDefault(Object, Object)` over more contrived alternatives";
    }

    @Override
    public String getDescription() {
      return "<strong>Warning:</strong> this rewrite changes behavior if `defaultValue` is `null`: "
          + "`java.util.Objects#requireNonNullElse` throws a `NullPointerException` in\n that case, "
          + "while `Map#getOrDefault(Object, Object)` does not.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // As in the other recipes, each getVisitor call gets its own visitor and its own lazily
      // filled template fields.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext context) {
              if (before == null) {
                // Matches Objects.requireNonNullElse(map.get(key), defaultValue). The default
                // placeholder is typed V, so it must fit the map's value type, while the key again
                // has its own type T.
                before =
                    JavaTemplate.builder(
                        "java.util.Objects.requireNonNullElse("
                            + "#{map:any(java.util.Map<K, V>)}.get(#{key:any(T)}), "
                            + "#{defaultValue:any(V)})")
                        .bindType("V")
                        .genericTypes("K", "V", "T")
                        .build();
              }
              JavaTemplate.Matcher matcher = before.matcher(getCursor());
              if (matcher.find()) {
                // Import removal is requested before the rewrite. It drops the Objects import or
                // the static requireNonNullElse import only if nothing in the file still refers to
                // it once the visit ends.
                maybeRemoveImport("java.util.Objects");
                maybeRemoveImport("java.util.Objects.requireNonNullElse");
                if (after == null) {
                  // Declares three placeholders in the same order as the before template, so map,
                  // key and defaultValue line up with parameters 0, 1 and 2.
                  after =
                      JavaTemplate.builder(
                              "#{map:any(java.util.Map<K, V>)}"
                                  + ".getOrDefault(#{key:any(T)}, #{defaultValue:any(V)})")
                          .bindType("V")
                          .genericTypes("K", "V", "T")
                          .build();
                }
                // For Objects.requireNonNullElse(counts.get(word), 0) this yields
                // counts.getOrDefault(word, 0).
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1),
                        matcher.parameter(2)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Reached when the call is not the requireNonNullElse shape; the normal descent
              // still visits nested map.get calls.
              return super.visitMethodInvocation(methodInvocation, context);
            }
          };
      // Besides Map and Map.get, the file must call Objects.requireNonNullElse, since every
      // matched shape contains that call; the same exclusions for template-defining files apply.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Map", true),
              new UsesMethod<>("java.util.Map get(..)", true),
              new UsesMethod<>("java.util.Objects requireNonNullElse(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template `MapRules.MapIsEmpty`. */
  @NullMarked
  public static class MapIsEmptyRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MapRules.MapIsEmpty`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Map#isEmpty()` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // One before template per map view, each compiled lazily the first time the visit
            // reaches its check.
            JavaTemplate keySetIsEmpty;
            JavaTemplate valuesIsEmpty;
            JavaTemplate entrySetIsEmpty;
            // A single after template is shared by all three branches. Whichever branch matches
            // first builds it and the others reuse it, since each produces map.isEmpty().
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext context) {
              if (keySetIsEmpty == null) {
                // No bindType is set here, unlike the Map.get templates, and with no argument
                // placeholder only K and V are declared.
                keySetIsEmpty =
                    JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.keySet().isEmpty()")
                        .genericTypes("K", "V")
                        .build();
              }
              // The keySet view is tried first. The three shapes cannot match the same node, so
              // the order only decides which templates get compiled before a match is found.
              JavaTemplate.Matcher matcher = keySetIsEmpty.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.isEmpty()")
                          .genericTypes("K", "V")
                          .build();
                }
                // Besides shortening names, embed is asked to simplify boolean expressions around
                // the result, since map.isEmpty() is a boolean that may sit inside a negation or
                // comparison.
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (valuesIsEmpty == null) {
                valuesIsEmpty =
                    JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.values().isEmpty()")
                        .genericTypes("K", "V")
                        .build();
              }
              // The matcher local is reassigned inside the condition and reused. For
              // scores.values().isEmpty(), parameter(0) is scores and the result is
              // scores.isEmpty().
              if ((matcher = valuesIsEmpty.matcher(getCursor())).find()) {
                // The guard is repeated because this branch may be the first in this visitor to
                // match.
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.isEmpty()")
                          .genericTypes("K", "V")
                          .build();
                }
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              if (entrySetIsEmpty == null) {
                entrySetIsEmpty =
                    JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.entrySet().isEmpty()")
                        .genericTypes("K", "V")
                        .build();
              }
              // entrySet().isEmpty() is the last shape tried; m.entrySet().isEmpty() becomes
              // m.isEmpty().
              if ((matcher = entrySetIsEmpty.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.isEmpty()")
                          .genericTypes("K", "V")
                          .build();
                }
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              // None of the three views matched, so fall back to the normal descent.
              return super.visitMethodInvocation(methodInvocation, context);
            }
          };
      // Requires Map and Collection.isEmpty in the file, plus at least one of entrySet, keySet or
      // values. The or-group lets a file that uses only one of the views qualify.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Map", true),
              new UsesMethod<>("java.util.Collection isEmpty(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("java.util.Map entrySet(..)", true),
                  new UsesMethod<>("java.util.Map keySet(..)", true),
                  new UsesMethod<>("java.util.Map values(..)", true))),
          visitor);
    }
  }

  /** Refaster template `MapRules.MapSize`. */
  @NullMarked
  public static class MapSizeRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MapRules.MapSize`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Map#size()` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Lazily compiled templates for keySet().size(), values().size() and
            // entrySet().size(), plus one after template shared by all three branches.
            JavaTemplate keySetSize;
            JavaTemplate valuesSize;
            JavaTemplate entrySetSize;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext context) {
              if (keySetSize == null) {
                // Matches map.keySet().size(). A map's key set, values and entry set each have the
                // map's size, so rewriting to map.size() keeps the same int result.
                keySetSize =
                    JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.keySet().size()")
                        .genericTypes("K", "V")
                        .build();
              }
              JavaTemplate.Matcher matcher = keySetSize.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.size()")
                          .genericTypes("K", "V")
                          .build();
                }
                // For index.keySet().size(), parameter(0) is index and the result is index.size().
                // No boolean simplification is requested here, as the result is an int.
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              if (valuesSize == null) {
                valuesSize =
                    JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.values().size()")
                        .genericTypes("K", "V")
                        .build();
              }
              // Checked only after the keySet shape failed, reusing the same matcher local.
              if ((matcher = valuesSize.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.size()")
                          .genericTypes("K", "V")
                          .build();
                }
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              if (entrySetSize == null) {
                entrySetSize =
                    JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.entrySet().size()")
                        .genericTypes("K", "V")
                        .build();
              }
              // The last shape tried; m.entrySet().size() becomes m.size().
              if ((matcher = entrySetSize.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{map:any(java.util.Map<K, V>)}.size()")
                          .genericTypes("K", "V")
                          .build();
                }
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // No size shape matched, so the normal descent continues into the children.
              return super.visitMethodInvocation(methodInvocation, context);
            }
          };
      // Same gating as the isEmpty recipe, with Collection.size in place of Collection.isEmpty.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Map", true),
              new UsesMethod<>("java.util.Collection size(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("java.util.Map entrySet(..)", true),
                  new UsesMethod<>("java.util.Map keySet(..)", true),
                  new UsesMethod<>("java.util.Map values(..)", true))),
          visitor);
    }
  }

  /** Refaster template `MapRules.MapContainsKey`. */
  @NullMarked
  public static class MapContainsKeyRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MapRules.MapContainsKey`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Map#containsKey(Object)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext context) {
              if (before == null) {
                // Matches map.keySet().contains(key). The key placeholder has its own type T, so a
                // key of any type matches, as Set.contains takes an Object.
                before =
                    JavaTemplate.builder(
                            "#{map:any(java.util.Map<K, V>)}.keySet().contains(#{key:any(T)})")
                        .genericTypes("K", "V", "T")
                        .build();
              }
              JavaTemplate.Matcher matcher = before.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{map:any(java.util.Map<K, V>)}.containsKey(#{key:any(T)})")
                          .genericTypes("K", "V", "T")
                          .build();
                }
                // parameter(0) is the map and parameter(1) the key, so
                // users.keySet().contains(name) becomes users.containsKey(name), with boolean
                // simplification around the result.
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              return super.visitMethodInvocation(methodInvocation, context);
            }
          };
      // The file must call both Map.keySet and Set.contains, the two calls in the matched shape.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Map", true),
              new UsesMethod<>("java.util.Map keySet(..)", true),
              new UsesMethod<>("java.util.Set contains(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template `MapRules.MapContainsValue`. */
  @NullMarked
  public static class MapContainsValueRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MapRules.MapContainsValue`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Map#containsValue(Object)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext context) {
              if (before == null) {
                // Mirrors the containsKey rule on the values view. The placeholder is named value
                // and typed T, independent of V.
                before =
                    JavaTemplate.builder(
                            "#{map:any(java.util.Map<K, V>)}.values().contains(#{value:any(T)})")
                        .genericTypes("K", "V", "T")
                        .build();
              }
              JavaTemplate.Matcher matcher = before.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{map:any(java.util.Map<K, V>)}.containsValue(#{value:any(T)})")
                          .genericTypes("K", "V", "T")
                          .build();
                }
                // For prices.values().contains(limit) the result is prices.containsValue(limit),
                // and boolean simplification is applied around it.
                return embed(
                    after.apply(
                        getCursor(),
                        methodInvocation.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              return super.visitMethodInvocation(methodInvocation, context);
            }
          };
      // Gated on Collection.contains rather than Set.contains, because values() returns a
      // Collection.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Map", true),
              new UsesMethod<>("java.util.Collection contains(..)", true),
              new UsesMethod<>("java.util.Map values(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template `MapRules.MapKeySetStream`. */
  @NullMarked
  public static class MapKeySetStreamRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MapRules.MapKeySetStream`";
    }

    @Override
    public String getDescription() {
      return "Prefer `map.keySet().stream()` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext context) {
              if (before == null) {
                // Matches map.entrySet().stream().map(Map.Entry::getKey). bindType declares the
                // result as Stream<K>, matching the element type of keySet().stream().
                before =
                    JavaTemplate.builder(
                            "#{map:any(java.util.Map<K, V>)}.entrySet().stream()"
                                + ".map(java.util.Map.Entry::getKey)")
                        .bindType("java.util.stream.Stream<K>")
                        .genericTypes("K", "V")
                        .build();
              }
              JavaTemplate.Matcher matcher = before.matcher(getCursor());
              // Only the map is captured. The method reference is fixed text in the template, so a
              // stream mapped by any other function does not match.
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{map:any(java.util.Map<K, V>)}.keySet().stream()")
                          .bindType("java.util.stream.Stream<K>")
                          .genericTypes("K", "V")
                          .build();
                }
                // For m.entrySet().stream().map(Map.Entry::getKey) the result is
                // m.keySet().stream().
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(methodInvocation, context);
            }
          };
      // The file must use Stream and call Collection.stream, Map.entrySet and Stream.map, all of
      // which occur in the matched shape.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Map", true),
              new UsesType<>("java.util.stream.Stream", true),
              new UsesMethod<>("java.util.Collection stream(..)", true),
              new UsesMethod<>("java.util.Map entrySet(..)", true),
              new UsesMethod<>("java.util.stream.Stream map(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Refaster template `MapRules.MapValuesStream`. */
  @NullMarked
  public static class MapValuesStreamRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `MapRules.MapValuesStream`";
    }

    @Override
    public String getDescription() {
      return "Prefer `map.values().stream()` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Two before templates, one for each way of reaching the values, and one shared after
            // template for values().stream().
            JavaTemplate keySetStreamMap;
            JavaTemplate entrySetStreamMap;
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(
                J.MethodInvocation methodInvocation, ExecutionContext context) {
              if (keySetStreamMap == null) {
                // The bare #{map} refers back to the first placeholder, so this matches
                // map.keySet().stream().map(map::get) only when both occurrences are the same map
                // expression; a.keySet().stream().map(b::get) is left alone.
                keySetStreamMap =
                    JavaTemplate.builder(
                            "#{map:any(java.util.Map<K, V>)}.keySet().stream()"
                                + ".map(#{map}::get)")
                        .bindType("java.util.stream.Stream<V>")
                        .genericTypes("K", "V")
                        .build();
              }
              JavaTemplate.Matcher matcher = keySetStreamMap.matcher(getCursor());
              if (matcher.find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{map:any(java.util.Map<K, V>)}.values().stream()")
                          .bindType("java.util.stream.Stream<V>")
                          .genericTypes("K", "V")
                          .build();
                }
                // For m.keySet().stream().map(m::get) the result is m.values().stream(), typed
                // Stream<V> as bound above.
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              if (entrySetStreamMap == null) {
                entrySetStreamMap =
                    JavaTemplate.builder(
                            "#{map:any(java.util.Map<K, V>)}.entrySet().stream()"
                                + ".map(java.util.Map.Entry::getValue)")
                        .bindType("java.util.stream.Stream<V>")
                        .genericTypes("K", "V")
                        .build();
              }
              // Tried only when the keySet shape failed; matches
              // map.entrySet().stream().map(Map.Entry::getValue).
              if ((matcher = entrySetStreamMap.matcher(getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{map:any(java.util.Map<K, V>)}.values().stream()")
                          .bindType("java.util.stream.Stream<V>")
                          .genericTypes("K", "V")
                          .build();
                }
                return embed(
                    after.apply(getCursor(), methodInvocation.getCoordinates().replace(), matcher.parameter(0)),
                    getCursor(),
                    context,
                    AbstractRefasterJavaVisitor.EmbeddingOption.SHORTEN_NAMES);
              }
              // Neither stream shape matched, so visiting continues into the children.
              return super.visitMethodInvocation(methodInvocation, context);
            }
          };
      // Alongside Stream, Collection.stream and Stream.map, the or-group accepts a file that uses
      // either entrySet or keySet, one for each of the two shapes.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Map", true),
              new UsesType<>("java.util.stream.Stream", true),
              new UsesMethod<>("java.util.Collection stream(..)", true),
              new UsesMethod<>("java.util.stream.Stream map(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(
                  new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("java.util.Map entrySet(..)", true),
                  new UsesMethod<>("java.util.Map keySet(..)", true))),
          visitor);
    }
  }
}
