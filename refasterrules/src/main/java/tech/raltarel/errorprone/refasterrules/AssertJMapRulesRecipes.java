/*
 * Rewrites roundabout AssertJ checks on maps into the direct map assertion, for example turning
 * assertThat(m.size()).isEqualTo(0L) into assertThat(m).isEmpty(). The outer recipe only lists ten
 * nested recipes. Each nested recipe creates a fresh visitor whose JavaTemplate fields start null
 * and are built on first use, because their parser classpath comes from resources read through the
 * ExecutionContext that only a visit supplies. On each method invocation a visitor tries its
 * before templates in a fixed order; on the first match it feeds the captured expressions into its
 * after template and returns the embedded result, and otherwise it descends into the call as
 * usual. Each visitor is wrapped in Preconditions.check, so it only walks source files that
 * reference the types and methods its patterns need and that reference neither the Refaster
 * BeforeTemplate annotation nor the Semantics type.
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
 * Composite recipe with no visitor of its own. Running it means running each recipe that
 * getRecipeList returns, so a new rule needs both a nested class below and an entry in that list.
 */
public class AssertJMapRulesRecipes extends Recipe {

    @Override
    public String getDisplayName() {
        return "`AssertJMapRules` Refaster recipes";
    }

    @Override
    public String getDescription() {
        return "Refaster rules related to AssertJ assertions over `Map`s.\n[Source](https://error-prone.raltarel.tech/refasterrules/AssertJMapRules).";
    }

    @Override
    public List<Recipe> getRecipeList() {
        // One entry per nested recipe class, ten in all, in the same order as the classes appear
        // below. Each call builds new recipe instances, and each of those later hands out its own
        // visitors.
        return Arrays.asList(
                new AssertThatIsEmptyRecipe(),
                new AbstractMapAssertContainsExactlyInAnyOrderEntriesOfRecipe(),
                new AbstractMapAssertContainsExactlyEntriesOfImmutableMapOfRecipe(),
                new AbstractMapAssertHasSameSizeAsRecipe(),
                new AssertThatContainsKeyRecipe(),
                new AssertThatDoesNotContainKeyRecipe(),
                new AssertThatContainsOnlyKeysObjectRecipe(),
                new AssertThatContainsOnlyKeysIterableRecipe(),
                new AssertThatContainsValueRecipe(),
                new AssertThatDoesNotContainValueRecipe()
        );
    }

    /**
     * Collapses seven ways of asserting that a map has no entries into assertThat(map).isEmpty():
     * hasSize(0); isEmpty() checked with isTrue(); size() compared with 0L or checked with
     * isNotPositive(); and emptiness asserted on keySet(), values() or entrySet().
     */
    @NullMarked
    public static class AssertThatIsEmptyRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJMapRules.AssertThatIsEmpty`";
        }

        @Override
        public String getDescription() {
            return "Prefer `assertThat(map).isEmpty()` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            // A new anonymous visitor is created on every getVisitor call, so the template fields
            // below are cached per visitor instance and are not shared across calls.
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {


                // One field per before pattern, each null until the visit that first reaches its
                // check. A field for a later pattern is only built once every earlier pattern has
                // failed to match some invocation.
                JavaTemplate beforeHasSizeZero;

                JavaTemplate beforeIsEmptyIsTrue;

                JavaTemplate beforeSizeIsEqualTo;

                JavaTemplate beforeSizeIsNotPositive;

                JavaTemplate beforeKeySetIsEmpty;

                JavaTemplate beforeValuesIsEmpty;

                JavaTemplate beforeEntrySetIsEmpty;

                
                // A single replacement is shared by all seven patterns, because each pattern
                // captures only the map expression and rewrites it to the same isEmpty() call.
                JavaTemplate after;

                
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                // Templates are built here rather than where the fields are declared because
                // classpathFromResources needs the ExecutionContext, which only arrives with a
                // visit. The null check makes each build happen once per visitor.
                if(beforeHasSizeZero==null) {
                    // The generic types K and V let the placeholder accept a Map of any key and
                    // value types. The assertj-core-3 classpath resource lets the template parser
                    // resolve the AssertJ types named in the pattern.
                    beforeHasSizeZero = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).hasSize(0);")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                // A single matcher variable is reused by every pattern below. Because each
                // condition assigns it, it holds the matcher of whichever pattern matched, so
                // parameter(0) refers to that pattern's capture.
                JavaTemplate.Matcher matcher;
                // Example: for assertThat(counts).hasSize(0); the matcher captures counts as
                // parameter 0, and the after template yields assertThat(counts).isEmpty(); with
                // that same expression.
                if((matcher = beforeHasSizeZero.matcher(getCursor())).find()) {
                    // The after template is shared with the other branches. Whichever branch
                    // matches first builds it, and later matches reuse it.
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).isEmpty();")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    // embed puts the new tree where the old call stood. SHORTEN_NAMES turns the
                    // fully qualified names from the template into imported short names, and
                    // STATIC_IMPORT_ALWAYS makes assertThat a static import. Returning here skips
                    // the remaining patterns and does not descend into the replaced call during
                    // this pass.
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // Reached only when the hasSize(0) pattern did not match. This pattern matches
                // assertThat(map.isEmpty()).isTrue(), where the map is the receiver of isEmpty()
                // and not the argument to assertThat.
                if(beforeIsEmptyIsTrue==null) {
                    beforeIsEmptyIsTrue = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.isEmpty()).isTrue();")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                // For assertThat(cache.isEmpty()).isTrue(); parameter 0 is cache, and the shared
                // after template produces assertThat(cache).isEmpty(); in its place.
                if((matcher = beforeIsEmptyIsTrue.matcher(getCursor())).find()) {
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).isEmpty();")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // The pattern compares size() with the long literal 0L. For
                // assertThat(m.size()).isEqualTo(0L); parameter 0 is m and the result is
                // assertThat(m).isEmpty();.
                if(beforeSizeIsEqualTo==null) {
                    beforeSizeIsEqualTo = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.size()).isEqualTo(0L);")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                if((matcher = beforeSizeIsEqualTo.matcher(getCursor())).find()) {
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).isEmpty();")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // isNotPositive on a size passes for 0 and fails for any count of 1 or more. Since
                // Map.size() is never negative, on a map this asserts the same thing as isEmpty().
                if(beforeSizeIsNotPositive==null) {
                    beforeSizeIsNotPositive = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.size()).isNotPositive();")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                if((matcher = beforeSizeIsNotPositive.matcher(getCursor())).find()) {
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).isEmpty();")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // A map's keySet() is empty exactly when the map is empty. This pattern and the
                // two that follow change only which view of the map the emptiness check is applied
                // to.
                if(beforeKeySetIsEmpty==null) {
                    beforeKeySetIsEmpty = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.keySet()).isEmpty();")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                if((matcher = beforeKeySetIsEmpty.matcher(getCursor())).find()) {
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).isEmpty();")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // values() has one element per entry, so asserting that it is empty is equivalent
                // to asserting that the map is empty.
                if(beforeValuesIsEmpty==null) {
                    beforeValuesIsEmpty = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.values()).isEmpty();")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                if((matcher = beforeValuesIsEmpty.matcher(getCursor())).find()) {
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).isEmpty();")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // This is the last emptiness pattern; entrySet() is empty exactly when the map has
                // no entries. If it fails too, control falls through to the default visit below.
                if(beforeEntrySetIsEmpty==null) {
                    beforeEntrySetIsEmpty = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.entrySet()).isEmpty();")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                if((matcher = beforeEntrySetIsEmpty.matcher(getCursor())).find()) {
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).isEmpty();")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // No pattern matched. The default visit continues into the receiver and the
                // arguments, so a matching assertion nested inside them is still found.
                return super.visitMethodInvocation(elem, ctx);
            }
        };

            // The combined condition is checked once per source file, and the visitor runs only
            // where it holds. The or-group has one alternative per before pattern, seven in all.
            // The check is file-wide, so a file that passes can still have no matching call; the
            // templates decide that per invocation.
            return Preconditions.check(
                Preconditions.and(
                
                        new UsesType<>("java.util.Map", true),
                        new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                        
                        Preconditions.or(
                                new UsesMethod<>("org.assertj.core.api.AbstractMapAssert hasSize(..)", true),
                        Preconditions.and(new UsesMethod<>("java.util.Map entrySet(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isEmpty(..)", true)),
                        Preconditions.and(new UsesMethod<>("java.util.Map isEmpty(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true)),
                        Preconditions.and(new UsesMethod<>("java.util.Map keySet(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isEmpty(..)", true)),
                        Preconditions.and(new UsesMethod<>("java.util.Map size(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isEqualTo(..)", true)),
                        Preconditions.and(new UsesMethod<>("java.util.Map size(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractIntegerAssert isNotPositive(..)", true)),
                        Preconditions.and(new UsesMethod<>("java.util.Map values(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert isEmpty(..)", true))
                        )
                ),
                visitor
            );
        }

    }

    /**
     * Rewrites isEqualTo(map) on a map assertion into containsExactlyInAnyOrderEntriesOf(map). Map
     * equality ignores entry order, and the new call names that explicitly while still requiring
     * the same entries and no others.
     */
    @NullMarked
    public static class AbstractMapAssertContainsExactlyInAnyOrderEntriesOfRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJMapRules.AbstractMapAssertContainsExactlyInAnyOrderEntriesOf`";
        }

        @Override
        public String getDescription() {
            return "Prefer `AbstractMapAssert#containsExactlyInAnyOrderEntriesOf(Map)` over less explicit alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {


                // Captures the receiver as parameter 0, whatever expression produces it, as long
                // as its type is an AbstractMapAssert over K and V. The expected map is captured
                // as parameter 1.
                JavaTemplate before;

                
                JavaTemplate after;

                
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                if(before==null) {
                    // The bounds M extends K and N extends V restrict matches to expected maps
                    // whose key and value types fit those of the asserted map. The bindType line
                    // states the type of the whole expression, which is the map assertion itself.
                    before = JavaTemplate.builder("#{mapAssert:any(org.assertj.core.api.AbstractMapAssert<?, ?, K, V>)}.isEqualTo(#{map:any(java.util.Map<M, N>)})")
                        .bindType("org.assertj.core.api.AbstractMapAssert<?, ?, K, V>")
                        .genericTypes("K", "V", "M extends K", "N extends V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                JavaTemplate.Matcher matcher;
                if((matcher = before.matcher(getCursor())).find()) {
                    if(after==null) {
                        // Same placeholders, bounds and binding as the before pattern, so every
                        // capture from a match can be handed over unchanged.
                        after = JavaTemplate.builder("#{mapAssert:any(org.assertj.core.api.AbstractMapAssert<?, ?, K, V>)}.containsExactlyInAnyOrderEntriesOf(#{map:any(java.util.Map<M, N>)})")
                            .bindType("org.assertj.core.api.AbstractMapAssert<?, ?, K, V>")
                            .genericTypes("K", "V", "M extends K", "N extends V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    // Both captures go back in their original order: the assertion, then the
                    // expected map. No static-import option is passed because this template adds
                    // no static call; the receiver expression is reused as written.
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES
                    );
                }
                // Falls back to the ordinary traversal so that invocations inside the receiver
                // chain or the arguments are still visited.
                return super.visitMethodInvocation(elem, ctx);
            }
        };

            // Visits only files that use Map, AbstractMapAssert and that class's isEqualTo, and
            // that do not reference the two template-definition types.
            return Preconditions.check(
                Preconditions.and(
                
                        new UsesType<>("java.util.Map", true),
                        new UsesType<>("org.assertj.core.api.AbstractMapAssert", true),
                        new UsesMethod<>("org.assertj.core.api.AbstractMapAssert isEqualTo(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
                ),
                visitor
            );
        }

    }

    /**
     * Changes containsExactlyInAnyOrderEntriesOf into containsExactlyEntriesOf when the expected
     * map is a one-entry ImmutableMap.of(k1, v1). A single entry has only one possible order, so
     * the two checks accept exactly the same maps.
     */
    @NullMarked
    public static class AbstractMapAssertContainsExactlyEntriesOfImmutableMapOfRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJMapRules.AbstractMapAssertContainsExactlyEntriesOfImmutableMapOf`";
        }

        @Override
        public String getDescription() {
            return "Prefer `AbstractMapAssert#containsExactlyEntriesOf(Map)` over less explicit alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {


                JavaTemplate before;

                
                JavaTemplate after;

                
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                if(before==null) {
                    // Only the two-argument ImmutableMap.of form matches. Maps with more entries
                    // are left alone, because for them the ordered and unordered checks are no
                    // longer equivalent. The guava-33 resource is added to the classpath so that
                    // ImmutableMap resolves.
                    before = JavaTemplate.builder("#{mapAssert:any(org.assertj.core.api.AbstractMapAssert<?, ?, K, V>)}.containsExactlyInAnyOrderEntriesOf(com.google.common.collect.ImmutableMap.of(#{k1:any(K)}, #{v1:any(V)}))")
                        .bindType("org.assertj.core.api.AbstractMapAssert<?, ?, K, V>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3", "guava-33"))
                        .build();
                }
                JavaTemplate.Matcher matcher;
                if((matcher = before.matcher(getCursor())).find()) {
                    if(after==null) {
                        // The ImmutableMap.of call is rebuilt from the captured key and value, so
                        // the expected map's own expression survives the rewrite unchanged.
                        after = JavaTemplate.builder("#{mapAssert:any(org.assertj.core.api.AbstractMapAssert<?, ?, K, V>)}.containsExactlyEntriesOf(com.google.common.collect.ImmutableMap.of(#{k1:any(K)}, #{v1:any(V)}))")
                            .bindType("org.assertj.core.api.AbstractMapAssert<?, ?, K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3", "guava-33"))
                            .build();
                    }

                    // There are three captures: parameter 0 is the assertion, 1 the key and 2 the
                    // value. For
                    // assertThat(m).containsExactlyInAnyOrderEntriesOf(ImmutableMap.of("a", 1))
                    // the result is assertThat(m).containsExactlyEntriesOf(ImmutableMap.of("a",
                    // 1)).
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES
                    );
                }
                return super.visitMethodInvocation(elem, ctx);
            }
        };

            // Requires both ImmutableMap.of and containsExactlyInAnyOrderEntriesOf to appear in
            // the file before the visitor runs, since the pattern nests one call inside the other.
            return Preconditions.check(
                Preconditions.and(
                
                        new UsesType<>("com.google.common.collect.ImmutableMap", true),
                        new UsesType<>("org.assertj.core.api.AbstractMapAssert", true),
                        new UsesMethod<>("com.google.common.collect.ImmutableMap of(..)", true),
                        new UsesMethod<>("org.assertj.core.api.AbstractMapAssert containsExactlyInAnyOrderEntriesOf(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
                ),
                visitor
            );
        }

    }

    /**
     * Replaces hasSize(other.size()) on a map assertion with hasSameSizeAs(other), which drops the
     * explicit size() call on the other map.
     */
    @NullMarked
    public static class AbstractMapAssertHasSameSizeAsRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJMapRules.AbstractMapAssertHasSameSizeAs`";
        }

        @Override
        public String getDescription() {
            return "Prefer `AbstractMapAssert#hasSameSizeAs(Map)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {


                JavaTemplate before;

                
                JavaTemplate after;

                
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                if(before==null) {
                    // The other map is typed Map<?, ?>, so its key and value types need not relate
                    // to those of the asserted map; only the receiver is tied to K and V.
                    before = JavaTemplate.builder("#{mapAssert:any(org.assertj.core.api.AbstractMapAssert<?, ?, K, V>)}.hasSize(#{other:any(java.util.Map<?, ?>)}.size())")
                        .bindType("org.assertj.core.api.AbstractMapAssert<?, ?, K, V>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                JavaTemplate.Matcher matcher;
                if((matcher = before.matcher(getCursor())).find()) {
                    if(after==null) {
                        after = JavaTemplate.builder("#{mapAssert:any(org.assertj.core.api.AbstractMapAssert<?, ?, K, V>)}.hasSameSizeAs(#{other:any(java.util.Map<?, ?>)})")
                            .bindType("org.assertj.core.api.AbstractMapAssert<?, ?, K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    // Example: assertThat(a).hasSize(b.size()) captures assertThat(a) as parameter
                    // 0 and b as parameter 1, and becomes assertThat(a).hasSameSizeAs(b).
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES
                    );
                }
                return super.visitMethodInvocation(elem, ctx);
            }
        };

            // All four uses must be present: Map, AbstractMapAssert, Map.size() and
            // AbstractMapAssert.hasSize. Template-definition files are excluded, as for the other
            // recipes.
            return Preconditions.check(
                Preconditions.and(
                
                        new UsesType<>("java.util.Map", true),
                        new UsesType<>("org.assertj.core.api.AbstractMapAssert", true),
                        new UsesMethod<>("java.util.Map size(..)", true),
                        new UsesMethod<>("org.assertj.core.api.AbstractMapAssert hasSize(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
                ),
                visitor
            );
        }

    }

    /**
     * Turns either assertThat(map.containsKey(key)).isTrue() or
     * assertThat(map.keySet()).contains(key) into assertThat(map).containsKey(key). Both patterns
     * capture the map as parameter 0 and the key as parameter 1, in that order, so they can share
     * one after template.
     */
    @NullMarked
    public static class AssertThatContainsKeyRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJMapRules.AssertThatContainsKey`";
        }

        @Override
        public String getDescription() {
            return "Prefer `assertThat(map).containsKey(Object)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {


                JavaTemplate beforeContainsKeyIsTrue;

                JavaTemplate beforeKeySetContains;

                
                JavaTemplate after;

                
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                if(beforeContainsKeyIsTrue==null) {
                    // bindType sets the type of the whole template expression. Here the before
                    // side uses AbstractAssert<?, ?> and the after side uses MapAssert<K, V>.
                    beforeContainsKeyIsTrue = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.containsKey(#{key:any(K)})).isTrue()")
                        .bindType("org.assertj.core.api.AbstractAssert<?, ?>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                JavaTemplate.Matcher matcher;
                if((matcher = beforeContainsKeyIsTrue.matcher(getCursor())).find()) {
                    // maybeRemoveImport only drops an import of AbstractAssert when nothing in the
                    // file still refers to it after the rewrite. The cleanup runs after this
                    // visit, so calling it before the replacement is built works.
                    maybeRemoveImport("org.assertj.core.api.AbstractAssert");
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).containsKey(#{key:any(K)})")
                            .bindType("org.assertj.core.api.MapAssert<K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    // Example: assertThat(roles.containsKey("admin")).isTrue() becomes
                    // assertThat(roles).containsKey("admin"), with assertThat statically imported.
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // Tried only after the containsKey pattern has failed. A map's keySet contains a
                // key exactly when containsKey returns true for it, so both forms assert the same
                // thing.
                if(beforeKeySetContains==null) {
                    beforeKeySetContains = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.keySet()).contains(#{key:any(K)})")
                        .bindType("org.assertj.core.api.AbstractAssert<?, ?>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                if((matcher = beforeKeySetContains.matcher(getCursor())).find()) {
                    maybeRemoveImport("org.assertj.core.api.AbstractAssert");
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).containsKey(#{key:any(K)})")
                            .bindType("org.assertj.core.api.MapAssert<K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    // For assertThat(roles.keySet()).contains("admin") the captures are roles and
                    // "admin", and the same containsKey call is produced as in the first branch.
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                return super.visitMethodInvocation(elem, ctx);
            }
        };

            // The two alternatives in the or-group each pair a Map method with the AssertJ check
            // applied to its result, one alternative per before pattern.
            return Preconditions.check(
                Preconditions.and(
                
                        new UsesType<>("java.util.Map", true),
                        new UsesType<>("org.assertj.core.api.AbstractAssert", true),
                        new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                        
                        Preconditions.or(
                                Preconditions.and(new UsesMethod<>("java.util.Map containsKey(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true)),
                        Preconditions.and(new UsesMethod<>("java.util.Map keySet(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert contains(..)", true))
                        )
                ),
                visitor
            );
        }

    }

    /**
     * The negated counterpart of the containsKey recipe. It turns containsKey(key) checked with
     * isFalse(), or keySet() checked with doesNotContain(key), into
     * assertThat(map).doesNotContainKey(key).
     */
    @NullMarked
    public static class AssertThatDoesNotContainKeyRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJMapRules.AssertThatDoesNotContainKey`";
        }

        @Override
        public String getDescription() {
            return "Prefer `assertThat(map).doesNotContainKey(Object)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {


                JavaTemplate beforeContainsKeyIsFalse;

                JavaTemplate beforeKeySetDoesNotContain;

                
                JavaTemplate after;

                
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                if(beforeContainsKeyIsFalse==null) {
                    // Matches assertThat(map.containsKey(key)).isFalse(); the map is captured as
                    // parameter 0 and the key as parameter 1.
                    beforeContainsKeyIsFalse = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.containsKey(#{key:any(K)})).isFalse()")
                        .bindType("org.assertj.core.api.AbstractAssert<?, ?>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                JavaTemplate.Matcher matcher;
                if((matcher = beforeContainsKeyIsFalse.matcher(getCursor())).find()) {
                    // The import of AbstractAssert is removed only if the rewritten file no longer
                    // uses it anywhere.
                    maybeRemoveImport("org.assertj.core.api.AbstractAssert");
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).doesNotContainKey(#{key:any(K)})")
                            .bindType("org.assertj.core.api.MapAssert<K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    // Example: assertThat(env.containsKey("DEBUG")).isFalse() becomes
                    // assertThat(env).doesNotContainKey("DEBUG").
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // A key is absent from keySet() exactly when containsKey returns false for it, so
                // this second form maps to the same replacement.
                if(beforeKeySetDoesNotContain==null) {
                    beforeKeySetDoesNotContain = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.keySet()).doesNotContain(#{key:any(K)})")
                        .bindType("org.assertj.core.api.AbstractAssert<?, ?>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                if((matcher = beforeKeySetDoesNotContain.matcher(getCursor())).find()) {
                    maybeRemoveImport("org.assertj.core.api.AbstractAssert");
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).doesNotContainKey(#{key:any(K)})")
                            .bindType("org.assertj.core.api.MapAssert<K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                return super.visitMethodInvocation(elem, ctx);
            }
        };

            // The file must use Map, AbstractAssert and Assertions.assertThat, plus one of the two
            // method pairs that the before patterns rely on.
            return Preconditions.check(
                Preconditions.and(
                
                        new UsesType<>("java.util.Map", true),
                        new UsesType<>("org.assertj.core.api.AbstractAssert", true),
                        new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                        
                        Preconditions.or(
                                Preconditions.and(new UsesMethod<>("java.util.Map containsKey(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true)),
                        Preconditions.and(new UsesMethod<>("java.util.Map keySet(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert doesNotContain(..)", true))
                        )
                ),
                visitor
            );
        }

    }

    /**
     * Rewrites assertThat(map.keySet()).containsExactly(key) into
     * assertThat(map).containsOnlyKeys(key). With one expected key, both the exact check on the
     * key set and the only-keys check require that key and nothing else.
     */
    @NullMarked
    public static class AssertThatContainsOnlyKeysObjectRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJMapRules.AssertThatContainsOnlyKeysObject`";
        }

        @Override
        public String getDescription() {
            return "Prefer `assertThat(map).containsOnlyKeys(Object)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {


                JavaTemplate before;

                
                JavaTemplate after;

                
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                // The base visitor's isAssignableToTargetType is checked first, against MapAssert,
                // which is the type the replacement declares. When the check fails, the invocation
                // is visited unchanged and no template is built.
                if(!isAssignableToTargetType("org.assertj.core.api.MapAssert")) {
                    return super.visitMethodInvocation(elem, ctx);
                }
                if(before==null) {
                    // The bound type spells out the collection assertion over the keySet,
                    // including its ObjectAssert element type. These are the same types the
                    // preconditions require the file to use.
                    before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.keySet()).containsExactly(#{key:any(K)})")
                        .bindType("org.assertj.core.api.AbstractCollectionAssert<?, java.util.Collection<? extends K>, K, org.assertj.core.api.ObjectAssert<K>>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                JavaTemplate.Matcher matcher;
                if((matcher = before.matcher(getCursor())).find()) {
                    // The three types named in the before binding are removed from the imports if
                    // nothing in the file uses them after the rewrite.
                    maybeRemoveImport("org.assertj.core.api.AbstractCollectionAssert");
                    maybeRemoveImport("java.util.Collection");
                    maybeRemoveImport("org.assertj.core.api.ObjectAssert");
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).containsOnlyKeys(#{key:any(K)})")
                            .bindType("org.assertj.core.api.MapAssert<K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    // Example: assertThat(headers.keySet()).containsExactly("Host") becomes
                    // assertThat(headers).containsOnlyKeys("Host"), with parameter 0 the map and
                    // parameter 1 the key.
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                return super.visitMethodInvocation(elem, ctx);
            }
        };

            // No or-group here because there is a single pattern. Every listed type and method
            // must appear in the file for the visitor to run.
            return Preconditions.check(
                Preconditions.and(
                
                        new UsesType<>("java.util.Collection", true),
                        new UsesType<>("java.util.Map", true),
                        new UsesType<>("org.assertj.core.api.AbstractCollectionAssert", true),
                        new UsesType<>("org.assertj.core.api.ObjectAssert", true),
                        new UsesMethod<>("java.util.Map keySet(..)", true),
                        new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert containsExactly(..)", true),
                        new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
                ),
                visitor
            );
        }

    }

    /**
     * The Iterable form of the only-keys rule: assertThat(map.keySet()).hasSameElementsAs(keys)
     * becomes assertThat(map).containsOnlyKeys(keys).
     */
    @NullMarked
    public static class AssertThatContainsOnlyKeysIterableRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJMapRules.AssertThatContainsOnlyKeysIterable`";
        }

        @Override
        public String getDescription() {
            return "Prefer `assertThat(map).containsOnlyKeys(Iterable)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {


                JavaTemplate before;

                
                JavaTemplate after;

                
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                // Same target-type guard as the single-key recipe. Nothing is tried unless a
                // MapAssert is accepted where the expression sits.
                if(!isAssignableToTargetType("org.assertj.core.api.MapAssert")) {
                    return super.visitMethodInvocation(elem, ctx);
                }
                if(before==null) {
                    // T extends K ties the element type of the iterable to the map's key type, so
                    // only key collections whose elements can be keys of the map match.
                    before = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.keySet()).hasSameElementsAs(#{keys:any(java.lang.Iterable<T>)})")
                        .bindType("org.assertj.core.api.AbstractCollectionAssert<?, java.util.Collection<? extends K>, K, org.assertj.core.api.ObjectAssert<K>>")
                        .genericTypes("K", "V", "T extends K")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                JavaTemplate.Matcher matcher;
                if((matcher = before.matcher(getCursor())).find()) {
                    maybeRemoveImport("org.assertj.core.api.AbstractCollectionAssert");
                    maybeRemoveImport("java.util.Collection");
                    maybeRemoveImport("org.assertj.core.api.ObjectAssert");
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).containsOnlyKeys(#{keys:any(java.lang.Iterable<T>)})")
                            .bindType("org.assertj.core.api.MapAssert<K, V>")
                            .genericTypes("K", "V", "T extends K")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    // Example: assertThat(m.keySet()).hasSameElementsAs(expectedKeys) becomes
                    // assertThat(m).containsOnlyKeys(expectedKeys), and the iterable expression is
                    // passed on as written.
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                return super.visitMethodInvocation(elem, ctx);
            }
        };

            // The file must use every listed type, Map.keySet, hasSameElementsAs and assertThat;
            // files that lack any one of them are never visited.
            return Preconditions.check(
                Preconditions.and(
                
                        new UsesType<>("java.util.Collection", true),
                        new UsesType<>("java.util.Map", true),
                        new UsesType<>("org.assertj.core.api.AbstractCollectionAssert", true),
                        new UsesType<>("org.assertj.core.api.ObjectAssert", true),
                        new UsesMethod<>("java.util.Map keySet(..)", true),
                        new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert hasSameElementsAs(..)", true),
                        new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))
                ),
                visitor
            );
        }

    }

    /**
     * Turns assertThat(map.containsValue(value)).isTrue() or
     * assertThat(map.values()).contains(value) into assertThat(map).containsValue(value). Both
     * patterns capture the map at 0 and the value at 1.
     */
    @NullMarked
    public static class AssertThatContainsValueRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJMapRules.AssertThatContainsValue`";
        }

        @Override
        public String getDescription() {
            return "Prefer `assertThat(map).containsValue(Object)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {


                JavaTemplate beforeContainsValueIsTrue;

                JavaTemplate beforeValuesContains;

                
                JavaTemplate after;

                
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                if(beforeContainsValueIsTrue==null) {
                    // The before binding here uses the nested AbstractAssert form shown, not the
                    // plain AbstractAssert<?, ?> used by the key recipes. The after side still
                    // binds MapAssert<K, V>.
                    beforeContainsValueIsTrue = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.containsValue(#{value:any(V)})).isTrue()")
                        .bindType("org.assertj.core.api.AbstractAssert<? extends org.assertj.core.api.AbstractAssert<?, ?>, ? extends java.lang.Object>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                JavaTemplate.Matcher matcher;
                if((matcher = beforeContainsValueIsTrue.matcher(getCursor())).find()) {
                    maybeRemoveImport("org.assertj.core.api.AbstractAssert");
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).containsValue(#{value:any(V)})")
                            .bindType("org.assertj.core.api.MapAssert<K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    // Example: assertThat(prices.containsValue(10)).isTrue() becomes
                    // assertThat(prices).containsValue(10).
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // values() contains a value exactly when containsValue returns true for it, so
                // this second form is rewritten to the same call.
                if(beforeValuesContains==null) {
                    beforeValuesContains = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.values()).contains(#{value:any(V)})")
                        .bindType("org.assertj.core.api.AbstractAssert<? extends org.assertj.core.api.AbstractAssert<?, ?>, ? extends java.lang.Object>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                if((matcher = beforeValuesContains.matcher(getCursor())).find()) {
                    maybeRemoveImport("org.assertj.core.api.AbstractAssert");
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).containsValue(#{value:any(V)})")
                            .bindType("org.assertj.core.api.MapAssert<K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                return super.visitMethodInvocation(elem, ctx);
            }
        };

            // One alternative per before pattern: containsValue with isTrue, or values with
            // contains.
            return Preconditions.check(
                Preconditions.and(
                
                        new UsesType<>("java.util.Map", true),
                        new UsesType<>("org.assertj.core.api.AbstractAssert", true),
                        new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                        
                        Preconditions.or(
                                Preconditions.and(new UsesMethod<>("java.util.Map containsValue(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isTrue(..)", true)),
                        Preconditions.and(new UsesMethod<>("java.util.Map values(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert contains(..)", true))
                        )
                ),
                visitor
            );
        }

    }

    /**
     * The negated counterpart of the containsValue recipe. It turns containsValue(value) checked
     * with isFalse(), or values() checked with doesNotContain(value), into
     * assertThat(map).doesNotContainValue(value).
     */
    @NullMarked
    public static class AssertThatDoesNotContainValueRecipe extends Recipe {
        @Override
        public String getDisplayName() {
            return "Refaster template `AssertJMapRules.AssertThatDoesNotContainValue`";
        }

        @Override
        public String getDescription() {
            return "Prefer `assertThat(map).doesNotContainValue(Object)` over more contrived alternatives.";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {


                JavaTemplate beforeContainsValueIsFalse;

                JavaTemplate beforeValuesDoesNotContain;

                
                JavaTemplate after;

                
                @Override
                public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                if(beforeContainsValueIsFalse==null) {
                    // Matches assertThat(map.containsValue(value)).isFalse(); parameter 0 is the
                    // map and parameter 1 the value.
                    beforeContainsValueIsFalse = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.containsValue(#{value:any(V)})).isFalse()")
                        .bindType("org.assertj.core.api.AbstractAssert<?, ?>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                JavaTemplate.Matcher matcher;
                if((matcher = beforeContainsValueIsFalse.matcher(getCursor())).find()) {
                    maybeRemoveImport("org.assertj.core.api.AbstractAssert");
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).doesNotContainValue(#{value:any(V)})")
                            .bindType("org.assertj.core.api.MapAssert<K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    // Example: assertThat(prices.containsValue(0)).isFalse() becomes
                    // assertThat(prices).doesNotContainValue(0).
                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // A value is absent from values() exactly when containsValue returns false for it,
                // so this form shares the after template of the first branch.
                if(beforeValuesDoesNotContain==null) {
                    beforeValuesDoesNotContain = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}.values()).doesNotContain(#{value:any(V)})")
                        .bindType("org.assertj.core.api.AbstractAssert<?, ?>")
                        .genericTypes("K", "V")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                        .build();
                }
                if((matcher = beforeValuesDoesNotContain.matcher(getCursor())).find()) {
                    maybeRemoveImport("org.assertj.core.api.AbstractAssert");
                    if(after==null) {
                        after = JavaTemplate.builder("org.assertj.core.api.Assertions.assertThat(#{actual:any(java.util.Map<K, V>)}).doesNotContainValue(#{value:any(V)})")
                            .bindType("org.assertj.core.api.MapAssert<K, V>")
                            .genericTypes("K", "V")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "assertj-core-3"))
                            .build();
                    }

                    return embed(
                        after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1)),
                                getCursor(),
                                ctx, EmbeddingOption.SHORTEN_NAMES, EmbeddingOption.STATIC_IMPORT_ALWAYS
                    );
                }
                // Neither pattern matched, so the traversal continues into the receiver and the
                // arguments of this call.
                return super.visitMethodInvocation(elem, ctx);
            }
        };

            // The file must use Map, AbstractAssert and assertThat, plus either containsValue with
            // isFalse or values with doesNotContain.
            return Preconditions.check(
                Preconditions.and(
                
                        new UsesType<>("java.util.Map", true),
                        new UsesType<>("org.assertj.core.api.AbstractAssert", true),
                        new UsesMethod<>("org.assertj.core.api.Assertions assertThat(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
                        
                        Preconditions.or(
                                Preconditions.and(new UsesMethod<>("java.util.Map containsValue(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractBooleanAssert isFalse(..)", true)),
                        Preconditions.and(new UsesMethod<>("java.util.Map values(..)", true), new UsesMethod<>("org.assertj.core.api.AbstractIterableAssert doesNotContain(..)", true))
                        )
                ),
                visitor
            );
        }

    }

}
